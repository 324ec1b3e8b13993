package app.storage;

public abstract class StorageUris {
    /**
     * These are the ASCII record and unit separator control characters. Stored account records
     * split their fields on RECORD_SEPARATOR, so field text must not contain it.
     */
    public static final String RECORD_SEPARATOR = String.valueOf((char)0x1e);
    public static final String UNIT_SEPARATOR = String.valueOf((char)0x1f);
    /**
     * In each scheme check, the length guard avoids an out-of-range index. The character before
     * the colon is never compared, so any character there matches.
     */
    public static boolean isGoogleDriveUri(char[] u) {
        if (u.length < 7) return false;
        return u[0] == 'g' && u[1] == 'd' && u[2] == 'r' && u[4] == ':' && u[5] == '/' && u[6] == '/';
    }
    public static boolean isMediaStoreUri(char[] u) {
        if (u.length < 6) return false;
        return u[0] == 'm' && u[1] == 's' && u[3] == ':' && u[4] == '/' && u[5] == '/';
    }
    public static boolean isDropboxUri(char[] u) {
        if (u.length < 6) return false;
        return u[0] == 'd' && u[1] == 'b' && u[3] == ':' && u[4] == '/' && u[5] == '/';
    }
    public static boolean isOneDriveUri(char[] u) {
        if (u.length < 7) return false;
        return u[0] == 'o' && u[1] == 'd' && u[2] == 'r' && u[4] == ':' && u[5] == '/' && u[6] == '/';
    }
    public static boolean isRemoteUri(char[] u) {
        return isGoogleDriveUri(u) || isMediaStoreUri(u) || isDropboxUri(u) || isOneDriveUri(u);
    }

    public static int FLAG_1 = 1 << 0;
    public static int FLAG_2 = 1 << 1;
    public static int FLAG_4 = 1 << 2;
    public static int FLAG_8 = 1 << 3;
    public static int FLAG_16 = 1 << 4;
    public static int FLAG_32 = 1 << 5;
    public static int FLAG_64 = 1 << 6;
    public static int FLAG_128 = 1 << 7;
    public static int FLAG_256 = 1 << 8;
    public static int FLAG_512 = 1 << 9;
    public static int FLAG_1024 = 1 << 10;
    public static int FLAG_2048 = 1 << 11;
    public static int FLAG_1073741824 = 1 << 30;
    /**
     * 1 << 31 overflows to Integer.MIN_VALUE, the only negative value among the shifted flags.
     */
    public static int FLAG_MIN_VALUE = 1 << 31;
    public static int NONE = -1;
    public static int ZERO = 0;
    public static int ONE = 1;
    /**
     * FLAG_T16 through FLAG_Y2048 share their values with the plain FLAG_ constants of the same
     * number. FLAG_G1073741824 likewise equals FLAG_1073741824.
     */
    public static int FLAG_T16 = 1 << 4;
    public static int FLAG_U32 = 1 << 5;
    public static int FLAG_V256 = 1 << 8;
    public static int FLAG_W512 = 1 << 9;
    public static int FLAG_X1024 = 1 << 10;
    public static int FLAG_Y2048 = 1 << 11;
    public static int FLAG_Z4096 = 1 << 12;
    public static int FLAG_A8192 = 1 << 13;
    public static int FLAG_B16384 = 1 << 14;
    public static int FLAG_C32768 = 1 << 15;
    public static int FLAG_D134217728 = 1 << 27;
    public static int FLAG_E268435456 = 1 << 28;
    public static int FLAG_F536870912 = 1 << 29;
    public static int FLAG_G1073741824 = 1 << 30;

    public static int TIMEOUT_SHORT = 3000;
    public static int TIMEOUT_LONG = 5000;
    public static int DELAY_SHORT = 300;
    public static int DELAY_LONG = 5000;
    /**
     * Returns true if bit 10, 11 or 15 is set. For example, 1024 or 2048 gives true and 512 gives
     * false.
     */
    public static boolean isFlagSet(int f) {
        return (f & FLAG_C32768) != 0 || (f & FLAG_X1024) != 0 || (f & FLAG_Y2048) != 0;
    }

    // Storage types and status bits of the network and cloud files (low 16 bits: what failed;
    // FLAG_MIN_VALUE: the server was reached; FLAG_1073741824: not checked yet).
    public static int TYPE_SMB = FLAG_V256;
    public static int TYPE_DRIVE = FLAG_Y2048;
    public static int FLAG_SHARED = FLAG_F536870912;
    public static int FLAG_PUBLIC = FLAG_G1073741824;
    public static int FLAG_LINK = FLAG_G1073741824;
    public static int FLAG_GROUP = FLAG_D134217728;
    public static int FLAG_TEAM = FLAG_E268435456;
    public static int FLAG_CUSTOM_ROOT = FLAG_D134217728;
    public static int REAUTH_DEFAULT = FLAG_C32768;
    public static int STATUS_NONE = FLAG_1073741824;
    public static int STATUS_INITIAL = FLAG_1073741824;
    public static int STATUS_UNCHECKED = FLAG_1073741824;
    public static int STATUS_CONNECTED = FLAG_MIN_VALUE;
    public static int STATUS_ONLINE = FLAG_MIN_VALUE;
    public static int STATUS_NOT_FOUND = FLAG_2;
    public static int STATUS_AUTH_ERROR = FLAG_8;
    public static int STATUS_LOGIN_FAILED = FLAG_16;
    public static int STATUS_CONNECT_FAILED = FLAG_32;
    public static int STATUS_NO_SERVICE = FLAG_32;
    public static int STATUS_IO_ERROR = FLAG_64;
    public static int STATUS_FAILED = FLAG_64;
    public static int ERR_ANONYMOUS = FLAG_16;
    public static int ERR_CONNECT = FLAG_32;
    public static int FLAG_DELETE_FAILED = FLAG_64;
    public static int ERROR_UNSPECIFIED = FLAG_MIN_VALUE;
    public static int ERROR_NOT_FOUND = FLAG_2;
    public static int ERROR_REQUIRED = FLAG_16;
    public static int ERROR_IO_EXCEPTION = FLAG_32;
    public static int ERROR_BAD_FORMAT = FLAG_64;
    public static int ERROR_NO_ACCOUNT = FLAG_256;

}
