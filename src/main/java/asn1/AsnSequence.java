package asn1;

import j7.d_2;
import j7.e_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ASN.1 SEQUENCE value that keeps its elements in list order. encoded caches the content bytes,
 * filled either by parsing or by the first measure.
 */
public class AsnSequence extends n7.b_2 implements Iterable<n7.b_2> {
    private byte[] encoded;
    private final List<n7.b_2> elements;

    public static class SequenceEncoder extends e_2 {
        public SequenceEncoder(k7.b_2 entry) {
            super(entry);
        }

        /**
         * Encodes each element into a buffer and caches the result, so a later writeTo reuses
         * those bytes.
         */
        private void serialize(AsnSequence value) throws IOException {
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
            writeTo((AsnSequence) object, encoder);
        }

        @Override
        public int b(n7.b_2 object) throws IOException {
            return measure((AsnSequence) object);
        }

        public void writeTo(AsnSequence value, j7.b_2 encoder) throws IOException {
            // Cached bytes are written as they are, so a parsed sequence writes back exactly the
            // bytes it was read from.
            if (value.encoded != null) {
                encoder.write(value.encoded);
                return;
            }
            // Without a cache, the elements are encoded directly in list order.
            Iterator<n7.b_2> it = value.iterator();
            while (it.hasNext()) {
                encoder.c(it.next());
            }
        }

        /**
         * The first call fills the cache, and its length is the content length.
         */
        public int measure(AsnSequence value) throws IOException {
            if (value.encoded == null) {
                serialize(value);
            }
            return value.encoded.length;
        }
    }

    public static class SequenceParser extends d_2 {
        public SequenceParser(k7.a_2 entry) {
            super(entry);
        }

        @Override
        public AsnSequence a(n7.c_2 tag, byte[] content) {
            ArrayList arrayList = new ArrayList();
            try {
                j7.a_2 reader = new j7.a_2(this.a, content);
                // The reader is closed on both paths. If close fails after an error, that failure
                // is added to the error as suppressed.
                try {
                    Iterator<n7.b_2> it = reader.iterator();
                    while (it.hasNext()) {
                        arrayList.add(it.next());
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
                // Keeps the raw content so re-encoding reproduces the input.
                return new AsnSequence(arrayList, content);
            } catch (IOException e) {
                // The method declares no checked exceptions, so the IOException is wrapped in
                // j7.c_2, which must be unchecked.
                throw new j7.c_2(e, "Unable to parse the ASN.1 SEQUENCE contents.");
            }
        }
    }

    /**
     * No cached bytes yet; the list is stored without copying.
     */
    public AsnSequence(List<n7.b_2> elements) {
        super(n7.c_2.n);
        this.elements = elements;
    }

    /**
     * Reads the stored list directly; an index outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public n7.b_2 getElement(int index) {
        return elements.get(index);
    }

    /**
     * Returns a copy, so changing the result leaves this sequence unchanged.
     */
    @Override
    public List<n7.b_2> getValue() {
        return new ArrayList(this.elements);
    }

    @Override
    public Iterator<n7.b_2> iterator() {
        return new ArrayList(this.elements).iterator();
    }

    private AsnSequence(List<n7.b_2> elements, byte[] encoded) {
        super(n7.c_2.n);
        this.elements = elements;
        this.encoded = encoded;
    }
}
