/*
 * Holds layout resource ids in plain static int fields, each copied from the matching R.layout
 * constant when the class is first initialized. Code passes these fields to inflation calls
 * instead of naming R.layout directly. NameInputDialog3, for example, inflates mydialog_layout as
 * its outer frame and then renamedialog or renamedialog_w inside it. The fields are neither final
 * nor compile-time constants, so their values are read at run time. An assignment to any of them
 * would change what every later inflation that reads it gets.
 */
package my.download;

/**
 * The class is abstract, with no instance members and no constructor of its own, so all access
 * goes through the static fields. Being abstract only blocks direct instantiation; it does not
 * stop a subclass from being declared.
 */
public abstract class LayoutIds {
	/**
	 * The initializers run in declaration order during class initialization. Each one only copies
	 * a generated id, so their order does not matter. A name with no matching layout resource
	 * would stop the build, because R.layout only has fields for layouts that exist.
	 */
	public static int mainmenu = R.layout.mainmenu;
	public static int mainmenu_bottom = R.layout.mainmenu_bottom;
	public static int mainmenu_min = R.layout.mainmenu_min;
	public static int mainmenu_min_port = R.layout.mainmenu_min_port;
	public static int lockscreen_land = R.layout.lockscreen_land;
	public static int lockscreen_port = R.layout.lockscreen_port;
	public static int grey_background = R.layout.grey_background;
	public static int inline720 = R.layout.inline720;
	public static int lockscreen_min = R.layout.lockscreen_min;
	public static int colorsheme = R.layout.colorsheme;
	public static int colorsheme2 = R.layout.colorsheme2;
	public static int initsettings = R.layout.initsettings;
	public static int initsettings_mini = R.layout.initsettings_mini;
	public static int colorsheme_sw600dp = R.layout.colorsheme_sw600dp;
	public static int colorsheme_sw720dp = R.layout.colorsheme_sw720dp;
	public static int fastseekactivity_no = R.layout.fastseekactivity_no;
	public static int notitlelist = R.layout.notitlelist;
	public static int fastseekactivity2_no = R.layout.fastseekactivity2_no;
	/**
	 * Names that differ only by a digit or a suffix are separate resources with separate ids.
	 * Mixing two of them up still compiles and only shows as the wrong layout on screen.
	 */
	public static int simple_spinner = R.layout.simple_spinner;
	public static int simple_spinner2 = R.layout.simple_spinner2;
	public static int simple_spinner_dropdown = R.layout.simple_spinner_dropdown;
	public static int simple_spinner_dropdown2 = R.layout.simple_spinner_dropdown2;
	public static int fastseekactivity = R.layout.fastseekactivity;
	public static int myrow = R.layout.myrow;
	public static int recycle_row = R.layout.recycle_row;
	public static int file_row_se = R.layout.file_row_se;
	public static int file_row_se2 = R.layout.file_row_se2;
	public static int passworddialog = R.layout.passworddialog;
	public static int fastseekactivity2 = R.layout.fastseekactivity2;
	public static int myrow2 = R.layout.myrow2;
	public static int addbookactivity = R.layout.addbookactivity;

	/**
	 * Blank lines group the fields visually but carry no meaning. Every field is independent and
	 * can be moved without changing any value.
	 */
	public static int myrow3 = R.layout.myrow3;
	public static int mytrimsentence = R.layout.mytrimsentence;
	public static int brightness = R.layout.brightness;
	public static int searchactivity2 = R.layout.searchactivity2;
	public static int wheel_text = R.layout.wheel_text;
	public static int mainlayout = R.layout.mainlayout;

	public static int filesystem_fragment = R.layout.filesystem_fragment;
	public static int recentopen_fragment = R.layout.recentopen_fragment;
	public static int search_fragment = R.layout.search_fragment;
	public static int search_row = R.layout.search_row;
	public static int structure_row = R.layout.structure_row;
	public static int structure = R.layout.structure;
	public static int imageactivity = R.layout.imageactivity;
	public static int file_row4 = R.layout.file_row4;
	public static int file_row5 = R.layout.file_row5;
	public static int myrow5 = R.layout.myrow5;
	public static int myrow6 = R.layout.myrow6;

	public static int drive_row = R.layout.drive_row;
	public static int drive_row2 = R.layout.drive_row2;
	public static int drives = R.layout.drives;

	public static int cropviewactivity = R.layout.cropviewactivity;
	public static int cropviewactivity_min = R.layout.cropviewactivity_min;
	public static int fontactivity = R.layout.fontactivity;
	public static int remote_settings_ms = R.layout.remote_settings_ms;
	public static int nativead = R.layout.nativead;
	public static int slideshow_dialog = R.layout.slideshow_dialog;

	public static int setuplayout = R.layout.setuplayout;
	public static int file_row_ro = R.layout.file_row_ro;
	public static int textactivity = R.layout.textactivity;
	public static int textmenu = R.layout.textmenu;
	public static int textmenu_bottom = R.layout.textmenu_bottom;
	public static int textmenu_min = R.layout.textmenu_min;
	public static int textmenu_min_port = R.layout.textmenu_min_port;
	public static int myrow_min = R.layout.myrow_min;
	/**
	 * NameInputDialog3.InputDialog inflates this as its whole alert view. The layout has to
	 * provide titleDivider, alertTitle and customPanel, because the dialog colors the first two
	 * and adds its inner body into the third without null checks.
	 */
	public static int mydialog_layout = R.layout.mydialog_layout;

	public static int simple_spinner3 = R.layout.simple_spinner3;
	public static int simple_spinner_dropdown3 = R.layout.simple_spinner_dropdown3;
	public static int simple_spinner_dropdown_w = R.layout.simple_spinner_dropdown_w;
	public static int simple_spinner_dropdown2_w = R.layout.simple_spinner_dropdown2_w;

	public static int searchactivity = R.layout.searchactivity;
	public static int newnamedialog = R.layout.newnamedialog;
	public static int myprogressdialog = R.layout.myprogressdialog;
	public static int edittext = R.layout.edittext;

	public static int file_row6 = R.layout.file_row6;
	public static int replacetextactivity =  R.layout.replacetextactivity;

	/**
	 * Thirteen questionactivity fields follow: an unnumbered one, numbers 1 to 10, and two _w
	 * variants. Each is a distinct id even where the name differs by one character.
	 */
	public static int questionactivity = R.layout.questionactivity;
	public static int questionactivity1 = R.layout.questionactivity1;
	public static int questionactivity2 = R.layout.questionactivity2;
	public static int questionactivity3 = R.layout.questionactivity3;
	public static int questionactivity4 = R.layout.questionactivity4;
	public static int questionactivity4_w = R.layout.questionactivity4_w;
	public static int questionactivity5 = R.layout.questionactivity5;
	public static int questionactivity6 = R.layout.questionactivity6;
	public static int questionactivity7 = R.layout.questionactivity7;
	public static int questionactivity8 = R.layout.questionactivity8;
	public static int questionactivity9 = R.layout.questionactivity9;
	public static int questionactivity10 = R.layout.questionactivity10;
	public static int questionactivity10_w = R.layout.questionactivity10_w;

	public static int myrow2_min = R.layout.myrow2_min;
	public static int myrow3_min = R.layout.myrow3_min;

	public static int newnamedialog_w = R.layout.newnamedialog_w;
	/**
	 * InputDialog picks between this and renamedialog_w: the _w variant when the orientation is
	 * locked and the activity is not in multi-window mode, this one otherwise. Both layouts must
	 * contain desc, newname, warntext, setname, txtbox, bg3, bg5, yes and detail5. They must also
	 * contain adbox when ads are shown, since each lookup is used without a null check.
	 */
	public static int renamedialog = R.layout.renamedialog;
	public static int renamedialog_w = R.layout.renamedialog_w;
	public static int waiting = R.layout.waiting;
	public static int file_row_fs = R.layout.file_row_fs;
	public static int file_row_fs2 = R.layout.file_row_fs2;
	public static int file_row2 = R.layout.file_row2;
	public static int file_row_tile = R.layout.file_row_tile;
	public static int search_row2 = R.layout.search_row2;
	public static int search_row3 = R.layout.search_row3;

	public static int tab_indicator = R.layout.tab_indicator;

    public static int dirlayout = R.layout.dirlayout;
	public static int ftp_settings = R.layout.ftp_settings;
	public static int sftp_settings = R.layout.sftp_settings;
	public static int dav_settings = R.layout.dav_settings;
	public static int smb_settings = R.layout.smb_settings;
	public static int textrecycleview = R.layout.textrecycleview;
	public static int imagerecycleview = R.layout.imagerecycleview;
	public static int imagemenu = R.layout.imagemenu;
	public static int imagemenu_bottom = R.layout.imagemenu_bottom;
	public static int imagemenu_min = R.layout.imagemenu_min;
	public static int imagemenu_min_port = R.layout.imagemenu_min_port;
	public static int cropviewactivity_crop = R.layout.cropviewactivity_crop;

	public static int deleting = R.layout.deleting;
	public static int recyclebinactivity = R.layout.recyclebinactivity;

	public static int imagerecycleview2 = R.layout.imagerecycleview2;
	public static int imagerecycleview3 = R.layout.imagerecycleview3;
	public static int textrecycle = R.layout.textrecycle;
	public static int textrecycle3 = R.layout.textrecycle3;
	public static int textrecycleview2 = R.layout.textrecycleview2;
	public static int textrecycleview3 = R.layout.textrecycleview3;
	public static int deleting2 = R.layout.deleting2;
	public static int launcher = R.layout.launcher;
	public static int remote_settings2 = R.layout.remote_settings2;
	public static int brightness_daynight = R.layout.brightness_daynight;

	public static int tts_dialog = R.layout.tts_dialog;
	public static int tts_dialog_min = R.layout.tts_dialog_min;

	public static int downloading = R.layout.downloading;
	public static int downloading_land = R.layout.downloading_land;

	public static int imagerecycle = R.layout.imagerecycle;
	public static int ttskey = R.layout.ttskey;

	public static int helpview = R.layout.helpview;

	public static int helpview2 = R.layout.helpview2;
}
