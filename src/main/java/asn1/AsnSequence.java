/*
 * ASN.1 SEQUENCE type for the hierynomus ASN.1 library, with a nested serializer and parser. The
 * parser decodes each element from the content bytes and keeps those bytes as a cache, so writing
 * a parsed sequence replays the input exactly. A sequence built from a list starts without a
 * cache; measure encodes the elements once into memory and stores the bytes, after which writeTo
 * writes that cache. Element order is the list order.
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AsnSequence extends ASN1Object<List<ASN1Object>> implements Iterable<ASN1Object> {
    /**
     * Encoded contents of the elements only, without this sequence's own tag and length; set by
     * parse or by measure, and preferred by writeTo whenever present.
     */
    private byte[] encoded;
    private final List<ASN1Object> elements;

    public static class SequenceEncoder extends ASN1Serializer {
        public SequenceEncoder(ASN1Encoder entry) {
            super(entry);
        }

        /**
         * Encodes every element into a memory buffer with this serializer's encoder and stores the
         * bytes as the cache; nothing goes to an output stream here.
         */
        private void serialize(AsnSequence value) throws IOException {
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
            // The cast throws ClassCastException if given any other ASN1Object subtype.
            writeTo((AsnSequence) object, encoder);
        }

        @Override
        public int serializedLength(ASN1Object object) throws IOException {
            return measure((AsnSequence) object);
        }

        public void writeTo(AsnSequence value, ASN1OutputStream encoder) throws IOException {
            // A set cache is written as is, so parsed input is echoed byte for byte.
            if (value.encoded != null) {
                encoder.write(value.encoded);
                return;
            }
            // Without a cache, elements are written straight to the stream and no cache is filled.
            Iterator<ASN1Object> it = value.iterator();
            while (it.hasNext()) {
                encoder.writeObject(it.next());
            }
        }

        public int measure(AsnSequence value) throws IOException {
            // First call encodes and caches; later calls reuse it. An empty sequence caches a
            // zero-length array, so this returns 0.
            if (value.encoded == null) {
                serialize(value);
            }
            return value.encoded.length;
        }
    }

    public static class SequenceParser extends ASN1Parser {
        public SequenceParser(ASN1Decoder entry) {
            super(entry);
        }

        @Override
        public AsnSequence parse(ASN1Tag tag, byte[] content) {
            // Decodes elements in order until the reader is exhausted, closing the reader on
            // success and on failure, where a close error is attached as suppressed.
            ArrayList elements = new ArrayList();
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
                return new AsnSequence(elements, content);
            } catch (IOException e) {
                // The method declares no checked exceptions, so the IOException is wrapped in
                // ASN1ParseException, which must be unchecked.
                throw new ASN1ParseException(e, "Unable to parse the ASN.1 SEQUENCE contents.");
            }
        }
    }

    /**
     * Keeps the given list by reference and leaves the cache null, so the first measure or writeTo
     * encodes the elements.
     */
    public AsnSequence(List<ASN1Object> elements) {
        super(ASN1Tag.SEQUENCE);
        this.elements = elements;
    }

    /**
     * Reads the held list directly; an index outside 0 to size minus 1 throws
     * IndexOutOfBoundsException.
     */
    public ASN1Object getElement(int index) {
        return elements.get(index);
    }

    @Override
    public List<ASN1Object> getValue() {
        // Returns a copy, so changes to the result never reach this sequence.
        return new ArrayList(this.elements);
    }

    @Override
    public Iterator<ASN1Object> iterator() {
        // Iterates a snapshot, so the serializer loops walk a fixed copy of the elements.
        return new ArrayList(this.elements).iterator();
    }

    private AsnSequence(List<ASN1Object> elements, byte[] encoded) {
        super(ASN1Tag.SEQUENCE);
        this.elements = elements;
        this.encoded = encoded;
    }
}
