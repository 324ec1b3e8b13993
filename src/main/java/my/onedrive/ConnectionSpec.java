/*
 * Splits a remote location string into host, port, path, credentials and a type bit mask. The
 * scheme before "://" picks the branch. The rest of the string is cut on
 * StorageUris.RECORD_SEPARATOR into positional fields whose meaning differs by scheme. parse fills
 * a fresh instance and returns it, so no state is shared between calls. A string without a scheme
 * yields an instance with only path set, and an unknown scheme yields one with every field at its
 * default.
 */
package my.onedrive;

import app.storage.StorageUris;

/**
 * Connection fields parsed from a remote path.
 * */
public class ConnectionSpec {
    public String host;
    /**
     * For smb, ftp and ssh this is host or host:port followed by path; for the token-based schemes
     * it is the raw first field.
     */
    String hostAndPath;
    String hostPort;
    public String path;
    public String user;
    public String password;
    public int port;
    boolean passive;
    public boolean anonymous;
    String options;
    /**
     * Bit mask of StorageUris flags chosen by the scheme; 0 when no branch matches.
     */
    int type;
    int flags;

    /**
     * Returns a new spec; malformed input can throw unchecked exceptions, such as an array index
     * out of range when fields are missing.
     */
    public static final ConnectionSpec parse(String path) {
        ConnectionSpec spec = new ConnectionSpec();

        String prefix;
        // i must be above 0, so a string that starts with "://" is treated as a plain path.
        int i = path.indexOf("://");
        if (i > 0) {
            prefix = path.substring(0, i + 3);
        } else {
            spec.path = path;
            return spec;
        }
        if ("smb://".equals(prefix)) {
            spec.type = StorageUris.FLAG_V256;
            // Fields here are host[:port]/path, user and password; "-" in both credential fields
            // means anonymous.
            String[] parts = path.substring(i + 3).split(StorageUris.RECORD_SEPARATOR);
            String[] hostAndPort = parts[0].split(":");
            // More than one ':' in the first field is rejected with an unchecked exception.
            if (hostAndPort.length > 2) throw new RuntimeException();
            if (hostAndPort.length == 2) {
                int p = hostAndPort[1].indexOf('/');
                // Example: "srv:139/share" gives port 139, host "srv" and path "/share"; a port
                // that fails to parse is swallowed and leaves port 0.
                try { spec.port = Integer.parseInt(hostAndPort[1].substring(0, p)); } catch (Exception ignored) {}
                spec.host = hostAndPort[0];
                spec.path = hostAndPort[1].substring(p);
                spec.hostPort = spec.host + ":" + spec.port;
            } else {
                // Without an explicit port the default 445 is used, and host is cut at the first
                // '/'.
                spec.port = 445;
                int p = hostAndPort[0].indexOf('/');
                spec.host = hostAndPort[0].substring(0, p);
                spec.path = hostAndPort[0].substring(p);
                spec.hostPort = spec.host;
            }
            spec.hostAndPath = spec.hostPort + spec.path;
            spec.anonymous = ("-".equals(parts[1]) && "-".equals(parts[2]));
            if (!spec.anonymous) {
                spec.user = parts[1];
                spec.password = parts[2];
            }
            return spec;
        }
        if ("ftp://".equals(prefix) || "ssh://".equals(prefix)) {
            if ("ssh://".equals(prefix)) {
                spec.type = StorageUris.FLAG_A8192;
                spec.port = 22;
            } else {
                spec.type = StorageUris.FLAG_W512;
                spec.port = 21;
            }
            // Fields are 0 host[:port][/...], 1 user, 2 password, 3 passive, 4 options and 5
            // remote path; path comes from field 5, not from text after the host.
            String[] parts = path.substring(i + 3).split(StorageUris.RECORD_SEPARATOR);
            String[] hostAndPort = parts[0].split(":");
            spec.path = parts[5];
            spec.host = hostAndPort[0];
            if (hostAndPort.length > 2) throw new RuntimeException();
            if (hostAndPort.length == 2) {
                try {
                    int p = hostAndPort[1].indexOf('/');
                    // Takes the text up to '/', or the whole piece when there is none; on a parse
                    // failure the default 22 or 21 set above stays.
                    spec.port = Integer.parseInt(p < 0 ? hostAndPort[1] : hostAndPort[1].substring(0, p));
                } catch (Exception ex) {}
                spec.hostPort = spec.host + ":" + spec.port;
            } else {
                int p = spec.host.indexOf('/');
                // p > 0 keeps a host that starts with '/' whole; otherwise anything from the first
                // '/' is dropped.
                if (p > 0) { spec.host = hostAndPort[0].substring(0, p); }
                spec.hostPort = spec.host;
            }
            spec.hostAndPath = spec.hostPort + spec.path;
            // Only the exact text "true" turns passive on.
            spec.passive = "true".equals(parts[3]);
            spec.anonymous = ("-".equals(parts[1]) && "-".equals(parts[2]));
            if (!spec.anonymous) {
                spec.user = parts[1];
                spec.password = parts[2];
            }
            spec.options = parts[4];
            return spec;
        }
        if ("dbx://".equals(prefix) || "db2://".equals(prefix) || "db3://".equals(prefix)) {
            if ("db2://".equals(prefix)) {
                spec.type = StorageUris.FLAG_X1024 | StorageUris.FLAG_F536870912;
            } else if ("db3://".equals(prefix)) {
                spec.type = StorageUris.FLAG_X1024 | StorageUris.FLAG_G1073741824;
            } else {
                spec.type = StorageUris.FLAG_X1024;
            }
            // Only three fields are read: field 1 goes to password and field 2 to user, the
            // reverse of the smb, ftp and ssh order.
            String[] parts = path.substring(i + 3).split(StorageUris.RECORD_SEPARATOR);
            spec.hostAndPath = parts[0];
            spec.user = parts[2];
            spec.password = parts[1];
            return spec;
        }
        if ("gdrv://".equals(prefix) || "gdr2://".equals(prefix) || "gdr3://".equals(prefix)) {
            if ("gdr2://".equals(prefix)) {
                spec.type = StorageUris.FLAG_Y2048 | StorageUris.FLAG_F536870912;
            } else if ("gdr3://".equals(prefix)) {
                spec.type = StorageUris.FLAG_Y2048 | StorageUris.FLAG_G1073741824;
            } else {
                spec.type = StorageUris.FLAG_Y2048;
            }
            // Same field order as the dbx branch.
            String[] parts = path.substring(i + 3).split(StorageUris.RECORD_SEPARATOR);
            spec.hostAndPath = parts[0];
            spec.user = parts[2];
            spec.password = parts[1];
            return spec;
        }
        if ("mso://".equals(prefix) || "ms2://".equals(prefix) || "ms3://".equals(prefix) || "ms5://".equals(prefix) || "ms6://".equals(prefix)) {
            if ("ms2://".equals(prefix)) {
                spec.type = StorageUris.FLAG_C32768 | StorageUris.FLAG_F536870912;
            } else if ("ms3://".equals(prefix)) {
                spec.type = StorageUris.FLAG_C32768 | StorageUris.FLAG_G1073741824;
            } else if ("ms5://".equals(prefix)) {
                spec.type = StorageUris.FLAG_C32768 | StorageUris.FLAG_D134217728;
            } else if ("ms6://".equals(prefix)) {
                spec.type = StorageUris.FLAG_C32768 | StorageUris.FLAG_E268435456;
            } else {
                spec.type = StorageUris.FLAG_C32768;
            }
            // Same field order as the dbx branch; the prefix only changes which extra flag is ORed
            // into type.
            String[] parts = path.substring(i + 3).split(StorageUris.RECORD_SEPARATOR);
            spec.hostAndPath = parts[0];
            spec.user = parts[2];
            spec.password = parts[1];
            return spec;
        }
        if ("dav://".equals(prefix)) {
            String[] parts = path.substring(i + 3).split(StorageUris.RECORD_SEPARATOR);
            spec.hostAndPath = spec.hostPort = spec.host = parts[0];
            // The fourth field must be an integer, or NumberFormatException escapes parse.
            spec.flags = Integer.parseInt(parts[3]);
            // user keeps the value "-" even when that value marks the spec anonymous.
            spec.anonymous = (spec.user = parts[1]).equals("-");
            spec.password = parts[2];
            spec.options = parts[4];
            spec.path = parts[5];
            return spec;
        }
        // Unknown schemes return the spec with every field at its default, path included.
        return spec;
    }

    @Override
    public String toString() {
        // The password is left out of this text.
        return host + ',' + path + ',' + user + ',' + options + ',' + anonymous + ',' + passive;
    }
}
