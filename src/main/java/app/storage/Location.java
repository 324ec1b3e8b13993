/*
 * Gives an entry a numeric kind and a name: NamedLocation wraps a string with kind ZERO, while
 * UnknownLocation has kind NONE (-1) and a null name.
 */
package app.storage;

public interface Location {
    public static class NamedLocation implements Location {
        public NamedLocation(String s) {
            value = s;
        }
        String value;
        @Override
        public int type() {
            return StorageUris.ZERO;
        }
        @Override
        public String name() {
            return value;
        }
    }
    public static class UnknownLocation implements Location {
        @Override
        public int type() {
            return StorageUris.NONE;
        }
        @Override
        public String name() {
            return null;
        }
    }
    int type();
    String name();
}
