package encoding;

/**
 * Names of the text encodings the reader tries first for each app language
 * (AppUtils.getCharsetForLocale and getCharsetCandidates), and the one it writes.
 */
public abstract class Charsets {
    public static final String KOREAN = "EUC-KR";
    public static final String JAPANESE = "Shift_JIS";
    public static final String CHINESE_SIMPLIFIED = "GB2312";
    public static final String CHINESE_TRADITIONAL = "Big5";
    public static final String WESTERN = "WINDOWS-1252";
    public static final String CYRILLIC = "WINDOWS-1251";
    /** Encoding of the text files the editor writes. */
    public static final String DEFAULT = "UTF-8";
}
