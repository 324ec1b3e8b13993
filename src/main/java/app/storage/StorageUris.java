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

    // Types of the StorageFile kinds, as their type() gives them: ONE a local file (SafFile),
    // FLAG_U32 a document of a granted tree or the USB volume (SafFile2), then SMB 256, FTP 512,
    // Dropbox 1024, Google Drive 2048, WebDAV 4096, SFTP 8192, virtual entries 16384 and OneDrive
    // 32768; the cloud kinds add FLAG_SHARED, FLAG_LINK, FLAG_GROUP or FLAG_TEAM. Everything above
    // FLAG_U32 is remote.
    public static int FILE = ONE;
    public static int LOCAL_FILE = ONE;
    public static int FLAG_LOCAL = ONE;
    public static int FILE_MAX = ONE;
    public static int TYPE_SAF = FLAG_U32;
    public static int SAF = FLAG_U32;
    public static int USB = FLAG_U32;
    public static int TYPE_DOCUMENT = FLAG_U32;
    public static int TYPE_LOCAL = FLAG_U32;
    public static int TYPE_LOCAL_MAX = FLAG_U32;
    public static int MAX_LOCAL_TYPE = FLAG_U32;
    public static int LAST_LOCAL_TYPE = FLAG_U32;
    public static int LOCAL_LIMIT = FLAG_U32;
    public static int DOCUMENT_LIMIT = FLAG_U32;
    public static int SMB = TYPE_SMB;
    public static int FTP = FLAG_W512;
    public static int DROPBOX = FLAG_X1024;
    public static int FLAG_DROPBOX = FLAG_X1024;
    public static int GDRIVE = TYPE_DRIVE;
    public static int WEBDAV = FLAG_Z4096;
    public static int REMOTE = FLAG_A8192;
    public static int VIRTUAL = FLAG_B16384;
    /** Virtual entries open like local files. */
    public static int TYPE_DIRECT = FLAG_B16384;
    public static int ONEDRIVE = FLAG_C32768;
    public static int TYPE_ONEDRIVE = FLAG_C32768;
    public static int FLAG_ACCOUNT = FLAG_C32768;
    public static int FLAG_CLOUD = FLAG_C32768;
    public static int TYPE_ONEDRIVE_GROUP = FLAG_GROUP;
    public static int TYPE_ONEDRIVE_SITE = FLAG_TEAM;
    public static int FLAG_ACCOUNT_PRIMARY = FLAG_GROUP;
    public static int FLAG_ACCOUNT_SECONDARY = FLAG_TEAM;
    public static int FLAG_CLOUD_FILE = FLAG_GROUP;
    public static int FLAG_CLOUD_FOLDER = FLAG_TEAM;
    // Kinds whose connection is shared by all files of a storage and closed once after a copy.
    public static int TYPE_SHARED_CONNECTION = FLAG_W512;
    public static int TYPE_SHARED_SESSION = FLAG_A8192;
    public static int TYPE_SHARED_CLIENT = TYPE_SMB;
    // Kinds that read ranges well enough for a download in parallel parts (StorageHelper2
    // .isSpecialType): WebDAV, the cloud drives and SMB.
    public static int STREAM_TYPE = FLAG_Z4096;
    public static int STREAM_FLAGS = FLAG_X1024 | FLAG_Y2048 | FLAG_C32768;
    public static int NETWORK_FLAGS = FLAG_V256;
    // getSize2 bits: size and time not fetched yet; the file is gone; the folder has no file.
    public static int FLAG_LAZY_INFO = FLAG_1073741824;
    public static int FLAG_NOT_FOUND = FLAG_2;
    public static int FLAG_NO_FILE = FLAG_4;
    // Kinds of the storage bar (MainActivity): an app shortcut is a NamedLocation; documents of a
    // granted tree or the USB volume open as documents (FLAG_CONTAINER); above LAST_LOCAL the
    // storage is remote, above LAST_OFFLINE it is reached over the internet rather than the LAN.
    public static int APP = ZERO;
    public static int INTERNAL_STORAGE = ONE;
    public static int USB_STORAGE = FLAG_U32;
    public static int SD_CARD = TYPE_SAF;
    public static int FLAG_CONTAINER = TYPE_DOCUMENT;
    public static int LAST_LOCAL = FLAG_U32;
    public static int LAST_OFFLINE = FTP;
    public static int NETWORK_SHARE = SMB;
    public static int NETWORK_FOLDER = VIRTUAL;
    public static int FILE_SERVER = FTP | REMOTE;
    public static int ONLINE_STORAGE = WEBDAV;
    public static int CLOUD_DRIVE = DROPBOX | GDRIVE | ONEDRIVE;
    public static String SEPARATOR = RECORD_SEPARATOR;

}
