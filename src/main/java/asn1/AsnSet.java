package asn1;

import j7.d_2;
import j7.e_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * ASN.1 SET value whose elements sit in a HashSet, so iteration follows hash order rather than
 * input order.
 */
public class AsnSet extends n7.b_2 implements Iterable<n7.b_2> {
    private byte[] encoded;
    private final Set<n7.b_2> elements;

    public static class SetEncoder extends e_2 {
        public SetEncoder(k7.b_2 entry) {
            super(entry);
        }

        /**
         * Encodes the elements in HashSet iteration order and caches the bytes for later writeTo
         * calls.
         */
        private void serialize(AsnSet value) throws IOException {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            j7.b_2 elementEncoder = new j7.b_2(this.a, byteArrayOutputStream);
            Iterator<n7.b_2> it = value.iterator();
            while (it.hasNext()) {
                elementEncoder.c(it.next());
            }
            value.encoded = byteArrayOutputStream.toByteArray();
        }

        @Override
        public void a(n7.b_2 object, j7.b_2 encoder) throws IOException {
            writeTo((AsnSet) object, encoder);
        }

        @Override
        public int b(n7.b_2 object) throws IOException {
            return measure((AsnSet) object);
        }

        public void writeTo(AsnSet value, j7.b_2 encoder) throws IOException {
            // Cached bytes are written as they are, so a parsed set keeps its original element
            // order on output.
            if (value.encoded != null) {
                encoder.write(value.encoded);
                return;
            }
            Iterator<n7.b_2> it = value.iterator();
            while (it.hasNext()) {
                encoder.c(it.next());
            }
        }

        /**
         * The first call fills the cache, and its length is the content length.
         */
        public int measure(AsnSet value) throws IOException {
            if (value.encoded == null) {
                serialize(value);
            }
            return value.encoded.length;
        }
    }

    public static class SetParser extends d_2 {
        public SetParser(k7.a_2 entry) {
            super(entry);
        }

        @Override
        public AsnSet a(n7.c_2 tag, byte[] content) {
            // Elements that are equal under equals collapse into a single entry here, while the
            // cached content still holds all of them.
            HashSet hashSet = new HashSet();
            try {
                j7.a_2 reader = new j7.a_2(this.a, content);
                // The reader is closed on both paths. If close fails after an error, that failure
                // is added to the error as suppressed.
                try {
                    Iterator<n7.b_2> it = reader.iterator();
                    while (it.hasNext()) {
                        hashSet.add(it.next());
                    }
                } catch (Throwable th) {
                    try {
                        reader.close();
                    } catch (Throwable suppressed) {
                        th.addSuppressed(suppressed);
                    }
                    throw th;
                }
                reader.close();
                return new AsnSet(hashSet, content);
            } catch (IOException e) {
                // The method declares no checked exceptions, so the IOException is wrapped in
                // j7.c_2, which must be unchecked.
                throw new j7.c_2(e, "Could not parse ASN.1 SET contents.");
            }
        }
    }

    /**
     * The only constructor is private, so every instance comes from SetParser with cached bytes.
     */
    private AsnSet(Set<n7.b_2> elements, byte[] encoded) {
        super(n7.c_2.m);
        this.elements = elements;
        this.encoded = encoded;
    }

    @Override
    public Set<n7.b_2> getValue() {
        // Returns a copy, so changing the result leaves this set unchanged.
        return new HashSet(this.elements);
    }

    @Override
    public Iterator<n7.b_2> iterator() {
        return new HashSet(this.elements).iterator();
    }
}
