/*
 * Holds named int resource ids as public static fields, which callers read as ResourceIds.name.
 * The names are listed in alphabetical order, and the values rise by one per line from 0x7f030000
 * to 0x7f030058.
 */
package my.download;

/**
 * The class is abstract, so it cannot be instantiated directly. Its fields are not final, so they
 * are not compile-time constants: other classes read the current value at run time, and any
 * assignment to a field changes it for every reader.
 */
public abstract class ResourceIds {
    /**
     * Most names come in pairs, a base name plus the same name with a Values suffix. The ids of a
     * pair need not be adjacent, as ani at 0x02 and aniValues at 0x05 show.
     */
    public static int ad = 0x7f030000;
    public static int adValues = 0x7f030001;
    public static int ani = 0x7f030002;
    public static int ani2 = 0x7f030003;
    public static int ani2Values = 0x7f030004;
    public static int aniValues = 0x7f030005;
    public static int anispeed = 0x7f030006;
    public static int backspace = 0x7f030007;
    public static int backspaceValues = 0x7f030008;
    public static int cache = 0x7f030009;
    public static int cacheValues = 0x7f03000a;
    public static int closebutton = 0x7f03000b;
    public static int closebuttonValues = 0x7f03000c;
    public static int doubletap = 0x7f03000d;
    public static int doubletapValues = 0x7f03000e;
    public static int editreplace = 0x7f03000f;
    public static int editreplaceValues = 0x7f030010;
    public static int embed = 0x7f030011;
    public static int embedValues = 0x7f030012;
    public static int epubfull = 0x7f030013;
    public static int epubfullValues = 0x7f030014;
    public static int epubimage = 0x7f030015;
    public static int epubimageValues = 0x7f030016;
    /**
     * file_ext, filecache, keeptts, lastopen2, menupos, menutype, searchopt and theme have no
     * Values partner.
     */
    public static int file_ext = 0x7f030017;
    public static int filecache = 0x7f030018;
    public static int fileopt2image = 0x7f030019;
    public static int fileopt2image_values = 0x7f03001a;
    public static int fstype2 = 0x7f03001b;
    public static int fstypeValues2 = 0x7f03001c;
    public static int fullscreen2 = 0x7f03001d;
    public static int fullscreen2Values = 0x7f03001e;
    public static int historycnt = 0x7f03001f;
    public static int historycntValues = 0x7f030020;
    public static int keeptts = 0x7f030021;
    public static int lastfile2 = 0x7f030022;
    public static int lastfile2Values = 0x7f030023;
    public static int lastopen2 = 0x7f030024;
    public static int lockbright = 0x7f030025;
    public static int lockbrightValues = 0x7f030026;
    public static int longclickM = 0x7f030027;
    public static int longclickMValues = 0x7f030028;
    public static int longclickT = 0x7f030029;
    public static int longclickTValues = 0x7f03002a;
    public static int menubutton = 0x7f03002b;
    public static int menubuttonValues = 0x7f03002c;
    public static int menupos = 0x7f03002d;
    public static int menutype = 0x7f03002e;
    public static int nextalg = 0x7f03002f;
    public static int nextalgValues = 0x7f030030;
    public static int office = 0x7f030031;
    /**
     * Partner naming is not uniform: officeValue has a singular suffix and fileopt2image_values
     * uses an underscore, so each name must be used exactly as written.
     */
    public static int officeValue = 0x7f030032;
    public static int orient = 0x7f030033;
    public static int orientValues = 0x7f030034;
    public static int paging1 = 0x7f030035;
    public static int paging1Values = 0x7f030036;
    public static int paging2 = 0x7f030037;
    public static int paging2Values = 0x7f030038;
    public static int paging3 = 0x7f030039;
    public static int paging3Values = 0x7f03003a;
    public static int preview = 0x7f03003b;
    public static int previewValues = 0x7f03003c;
    public static int reslvl = 0x7f03003d;
    public static int reslvlValues = 0x7f03003e;
    public static int searchopt = 0x7f03003f;
    public static int setminsize = 0x7f030040;
    public static int setminsizeValues = 0x7f030041;
    public static int sortviewer = 0x7f030042;
    public static int sortviewerValues = 0x7f030043;
    public static int statusbar = 0x7f030044;
    public static int statusbarValues = 0x7f030045;
    public static int textalign = 0x7f030046;
    public static int textalignValues = 0x7f030047;
    public static int textscroll = 0x7f030048;
    public static int textscrollValues = 0x7f030049;
    public static int textsearch = 0x7f03004a;
    public static int textsearchValues = 0x7f03004b;
    public static int theme = 0x7f03004c;
    public static int thumbnail = 0x7f03004d;
    public static int thumbnailValues = 0x7f03004e;
    public static int trimpart = 0x7f03004f;
    public static int trimpartValues = 0x7f030050;
    public static int twocolumn = 0x7f030051;
    public static int twocolumnValues = 0x7f030052;
    public static int viewer = 0x7f030053;
    public static int viewerValues = 0x7f030054;
    public static int winsort = 0x7f030055;
    public static int winsortValues = 0x7f030056;
    public static int zipstream = 0x7f030057;
    /**
     * This is the last and highest id, 88 above the first. Each field's value equals 0x7f030000
     * plus its position counted from zero, so ad is at 0 and lockbright at 37 (0x25).
     */
    public static int zipstreamValues = 0x7f030058;
}
