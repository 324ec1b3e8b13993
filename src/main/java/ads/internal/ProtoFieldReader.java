/*
 * Reads one protobuf field from a ProtoReader and stores its raw value in an UnknownFieldStore,
 * keyed by a tag rebuilt from field number and wire type. Groups (wire type 3) are read by
 * recursing until the matching end-group tag, with valueCount holding the current nesting depth.
 * Subclasses supply schema lookup, merging and message finishing.
 */
package ads.internal;

import ads_mobile_sdk.InvalidProtocolMessageException;
import ads_mobile_sdk.ProtoBytes;
import ads_mobile_sdk.ProtoReader;
import ads_mobile_sdk.UnknownFieldStore;

import java.io.IOException;

/** Reads proto fields into an unknown field store. */
public abstract class ProtoFieldReader {
  public abstract UnknownFieldStore getMessageSchema(Object obj);

  public abstract void mergeField(Object obj, Object obj2);

  public final boolean readField(int valueCount, Tag in, Object unknownFields) throws IOException {
    ProtoReader reader = (ProtoReader) in;
    int tag = reader.tag;
    // A tag packs the field number above three low bits of wire type; e.g. tag 42 is field 5, wire
    // type 2 (length-delimited).
    int fieldNumber = tag >>> 3;
    int wireType = tag & 7;
    switch (wireType) {
      case 0:
        reader.requireWireType(0);
        long uint64 = reader.input.readUInt64();
        ((UnknownFieldStore) unknownFields).storeField(fieldNumber << 3, Long.valueOf(uint64));
        return true;
      case 1:
        reader.requireWireType(1);
        long fixed64 = reader.input.readFixed64();
        ((UnknownFieldStore) unknownFields).storeField(fieldNumber << 3 | 1, Long.valueOf(fixed64));
        return true;
      case 2:
        reader.requireWireType(2);
        ProtoBytes bytes = reader.input.readBytes();
        ((UnknownFieldStore) unknownFields).storeField(fieldNumber << 3 | 2, bytes);
        return true;
      case 3:
        UnknownFieldStore subFields = UnknownFieldStore.newInstance();
        int endTag = (fieldNumber << 3) | 4;
        int subFieldDepth = valueCount + 1;
        // Nesting is capped below 100 levels, so deeply nested groups fail with an exception
        // instead of recursing without bound.
        if (subFieldDepth < 100) {
          // Reads sub-fields until nextFieldNumber reports Integer.MAX_VALUE or a recursive call
          // returns false on an end-group tag; reader.tag then holds the tag that stopped the
          // loop.
          while (reader.nextFieldNumber() != Integer.MAX_VALUE && readField(subFieldDepth, in, subFields)) {
          }
          if (endTag != reader.tag) {
            throw new InvalidProtocolMessageException("Protocol message end-group tag did not match expected tag.");
          } else if (subFields.mutable) {
            subFields.mutable = false;
          }
          ((UnknownFieldStore) unknownFields).storeField((fieldNumber << 3) | 3, subFields);
          return true;
        }
        throw new InvalidProtocolMessageException(
            "Protocol message had too many levels of nesting.  May be malicious.  Use setRecursionLimit() to increase the recursion depth limit.");
      case 4:
        // An end-group tag is legal only inside a group (depth above zero), where returning false
        // ends the caller's loop; at top level it throws.
        if (valueCount != 0) {
          return false;
        }
        throw new InvalidProtocolMessageException("Protocol message end-group tag did not match expected tag.");
      case 5:
        reader.requireWireType(5);
        int fixed32 = reader.input.readFixed32();
        ((UnknownFieldStore) unknownFields).storeField((fieldNumber << 3) | 5, Integer.valueOf(fixed32));
        return true;
      default:
        int errorCode = InvalidProtocolMessageException.ERROR_CODE;
        throw new UnsupportedWireTypeException();
    }
  }

  public abstract void finishMessage(Object obj);
}
