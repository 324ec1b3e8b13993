package app.storage;

/**
 * WebDAV record separator and the status bits that DavResource sets when a listing fails, as the
 * WebDAV Add screen reads them.
 */
public abstract class FileAttributes {
    public static final String RECORD_SEPARATOR = StorageUris.RECORD_SEPARATOR;
    // 401: the server refused the user
    public static final int FLAG_NETWORK_ERROR = 16;
    // no connection, or the start folder answered 404
    public static final int FLAG_CHROOT_ERROR = 32;
    // the certificate was refused or no pinned certificate is stored
    public static final int FLAG_SSL_ERROR = 512;
    // 403 or 405: the server does not take PROPFIND
    public static final int FLAG_UNSUPPORT_ERROR = 1024;
}
