/*
 * ASN.1 SET type for the hierynomus ASN.1 library, with a nested serializer and parser. Its only
 * constructor is private and takes both the element set and the parsed content bytes, so the
 * parser creates the instances shown here and each keeps its input bytes as a cache. writeTo
 * prefers that cache over re-encoding, and measure encodes the elements into memory only when no
 * cache is held. Elements sit in a HashSet, so their order is that of the hash set.
 */
package asn1;

import com.hierynomus.asn1.ASN1InputStream;
import com.hierynomus.asn1.ASN1OutputStream;
import com.hierynomus.asn1.ASN1ParseException;
import com.hierynomus.asn1.ASN1Parser;
import com.hierynomus.asn1.ASN1Serializer;
import com.hierynomus.asn1.encodingrules.ASN1Decoder;
import com.hierynomus.asn1.encodingrules.ASN1Encoder;
import com.hierynomus.asn1.types.ASN1Object;
import com.hierynomus.asn1.types.ASN1Tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AsnSet extends ASN1Object<Set<ASN1Object>> implements Iterable<ASN1Object> {
    /**
     * Encoded element contents without the set's own tag and length; when present, writeTo writes
     * it instead of encoding the elements.
     */
    private byte[] encoded;
    private final Set<ASN1Object> elements;

    public static class SetEncoder extends ASN1Serializer {
        public SetEncoder(ASN1Encoder entry) {
            super(entry);
        }

        /**
         * Encodes each element, in hash-set order, into a memory buffer and stores the bytes as
         * the cache.
         */
        private void serialize(AsnSet value) throws IOException {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ASN1OutputStream elementEncoder = new ASN1OutputStream(this.encoder, byteArrayOutputStream);
            Iterator<ASN1Object> it = value.iterator();
            while (it.hasNext()) {
                elementEncoder.writeObject(it.next());
            }
            value.encoded = byteArrayOutputStream.toByteArray();
        }

        @Override
        public void serialize(ASN1Object object, ASN1OutputStream encoder) throws IOException {
            writeTo((AsnSet) object, encoder);
        }

        @Override
        public int serializedLength(ASN1Object object) throws IOException {
            return measure((AsnSet) object);
        }

        /**
         * With a cache this writes the original bytes, keeping the input order of elements.
         */
        public void writeTo(AsnSet value, ASN1OutputStream encoder) throws IOException {
            if (value.encoded != null) {
                encoder.write(value.encoded);
                return;
            }
            Iterator<ASN1Object> it = value.iterator();
            while (it.hasNext()) {
                encoder.writeObject(it.next());
            }
        }

        /**
         * Reports the cache length; an empty cache gives 0.
         */
        public int measure(AsnSet value) throws IOException {
            if (value.encoded == null) {
                serialize(value);
            }
            return value.encoded.length;
        }
    }

    public static class SetParser extends ASN1Parser {
        public SetParser(ASN1Decoder entry) {
            super(entry);
        }

        @Override
        public AsnSet parse(ASN1Tag tag, byte[] content) {
            // A HashSet collapses elements that compare equal, so a SET holding two equal elements
            // keeps one entry here.
            HashSet elements = new HashSet();
            try {
                ASN1InputStream reader = new ASN1InputStream(this.decoder, content);
                try {
                    Iterator<ASN1Object> it = reader.iterator();
                    while (it.hasNext()) {
                        elements.add(it.next());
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
                // The kept content still holds every original element, so writing reproduces
                // duplicates the held set has dropped.
                return new AsnSet(elements, content);
            } catch (IOException e) {
                // The method declares no checked exceptions, so the IOException is wrapped in
                // ASN1ParseException, which must be unchecked.
                throw new ASN1ParseException(e, "Could not parse ASN.1 SET contents.");
            }
        }
    }

    private AsnSet(Set<ASN1Object> elements, byte[] encoded) {
        super(ASN1Tag.SET);
        this.elements = elements;
        this.encoded = encoded;
    }

    @Override
    public Set<ASN1Object> getValue() {
        // Returns a copy, so changes to the result do not reach this set.
        return new HashSet(this.elements);
    }

    @Override
    public Iterator<ASN1Object> iterator() {
        return new HashSet(this.elements).iterator();
    }
}
