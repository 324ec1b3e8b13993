/*
 * Holds int ids under attribute names as public static fields, listed in ascending value order
 * with the names in ASCII order. The fields are not final, so they are not compile-time constants:
 * readers see the current value at run time, and none can serve as a case label in a switch. Names
 * sharing a prefix sit on consecutive values, but there are gaps between groups, so an id cannot
 * be derived from one in another group.
 */
package my.download;

public abstract class AttrIds {
    /**
     * The smallest value in the class, 2130968576, lies 118 below the first fab_ entry,
     * 2130968694, and no other field falls between them.
     */
    public static int abstractWheelViewStyle = 2130968576;
    /**
     * The sixteen fab_ fields run without a break from 2130968694 to 2130968709, so within this
     * group each id is the first plus the field's position: fab_icon, at position 9, is 2130968694
     * + 9 = 2130968703.
     */
    public static int fab_addButtonColorNormal = 2130968694;
    public static int fab_addButtonColorPressed = 2130968695;
    public static int fab_addButtonPlusIconColor = 2130968696;
    public static int fab_addButtonSize = 2130968697;
    public static int fab_addButtonStrokeVisible = 2130968698;
    public static int fab_colorDisabled = 2130968699;
    public static int fab_colorNormal = 2130968700;
    public static int fab_colorPressed = 2130968701;
    public static int fab_expandDirection = 2130968702;
    public static int fab_icon = 2130968703;
    public static int fab_labelStyle = 2130968704;
    public static int fab_labelsPosition = 2130968705;
    public static int fab_plusIconColor = 2130968706;
    public static int fab_size = 2130968707;
    public static int fab_stroke_visible = 2130968708;
    public static int fab_title = 2130968709;
    public static int helpurl = 2130968731;
    public static int helpurl2 = 2130968732;
    /**
     * From here to itemsPadding the values skip some integers (2130968747 and 2130968749 belong to
     * no field), so these five entries can't be reached by an offset.
     */
    public static int isAllVisible = 2130968745;
    public static int isCyclic = 2130968746;
    public static int itemOffsetPercent = 2130968748;
    public static int itemsDimmedAlpha = 2130968750;
    public static int itemsPadding = 2130968751;
    public static int leftright = 2130968763;
    /**
     * The 29 met_ fields are consecutive from 2130968780 to 2130968808: met_clearButton, fifth, is
     * 2130968780 + 4 = 2130968784.
     */
    public static int met_accentTypeface = 2130968780;
    public static int met_autoValidate = 2130968781;
    public static int met_baseColor = 2130968782;
    public static int met_bottomTextSize = 2130968783;
    public static int met_clearButton = 2130968784;
    public static int met_errorColor = 2130968785;
    public static int met_floatingLabel = 2130968786;
    public static int met_floatingLabelAlwaysShown = 2130968787;
    public static int met_floatingLabelAnimating = 2130968788;
    public static int met_floatingLabelPadding = 2130968789;
    public static int met_floatingLabelText = 2130968790;
    public static int met_floatingLabelTextColor = 2130968791;
    public static int met_floatingLabelTextSize = 2130968792;
    public static int met_helperText = 2130968793;
    public static int met_helperTextAlwaysShown = 2130968794;
    public static int met_helperTextColor = 2130968795;
    public static int met_hideUnderline = 2130968796;
    public static int met_iconLeft = 2130968797;
    public static int met_iconPadding = 2130968798;
    public static int met_iconRight = 2130968799;
    public static int met_maxCharacters = 2130968800;
    public static int met_minBottomTextLines = 2130968801;
    public static int met_minCharacters = 2130968802;
    public static int met_primaryColor = 2130968803;
    public static int met_singleLineEllipsis = 2130968804;
    public static int met_textColor = 2130968805;
    public static int met_textColorHint = 2130968806;
    public static int met_typeface = 2130968807;
    public static int met_underlineColor = 2130968808;
    /**
     * The 66 fields prefixed my run consecutively from 2130968810 to 2130968875; 2130968809,
     * between met_underlineColor and myAddIcon, belongs to no field.
     */
    public static int myAddIcon = 2130968810;
    public static int myBGColor = 2130968811;
    public static int myBackBtn = 2130968812;
    public static int myBackground = 2130968813;
    public static int myBackupIcon = 2130968814;
    public static int myBaseBorder = 2130968815;
    public static int myBaseBorder2 = 2130968816;
    public static int myBaseColor = 2130968817;
    public static int myBaseColor2 = 2130968818;
    public static int myBaseColor3 = 2130968819;
    public static int myBaseColor4 = 2130968820;
    public static int myBaseColor5 = 2130968821;
    public static int myBaseText = 2130968822;
    public static int myBaseText2 = 2130968823;
    public static int myBaseText3 = 2130968824;
    public static int myBaseText4 = 2130968825;
    public static int myBookmarkIcon = 2130968826;
    public static int myBorderIcon = 2130968827;
    public static int myButtonBase = 2130968828;
    public static int myButtonBase2 = 2130968829;
    public static int myCacheIcon = 2130968830;
    public static int myCloseIcon = 2130968831;
    public static int myColorIcon = 2130968832;
    public static int myCursor = 2130968833;
    public static int myEditText = 2130968834;
    public static int myEncodingIcon = 2130968835;
    public static int myFaqIcon = 2130968836;
    public static int myFontIcon = 2130968837;
    public static int myHelpIcon = 2130968838;
    public static int myImageButton = 2130968839;
    public static int myImageButton2 = 2130968840;
    public static int myLightBorder = 2130968841;
    public static int myLightBorder2 = 2130968842;
    public static int myListSelector = 2130968843;
    public static int myMainColor = 2130968844;
    public static int myMenu = 2130968845;
    public static int myMenuButton = 2130968846;
    public static int myMenuLabelsStyle = 2130968847;
    public static int myMoreIcon = 2130968848;
    public static int myNumberProgressBar = 2130968849;
    public static int myOrientIcon = 2130968850;
    public static int myPasteBtn = 2130968851;
    public static int myPauseIcon = 2130968852;
    public static int myProgressBar = 2130968853;
    public static int myReadAll = 2130968854;
    public static int myReadAllPress = 2130968855;
    public static int myReadPart = 2130968856;
    public static int myReadPartPress = 2130968857;
    public static int myReadRecent = 2130968858;
    public static int myReadRecentPress = 2130968859;
    public static int myScrollThumb = 2130968860;
    public static int mySearchIcon = 2130968861;
    public static int mySelection = 2130968862;
    public static int mySelectionTrans = 2130968863;
    public static int mySettingsIcon = 2130968864;
    public static int myShadow = 2130968865;
    public static int myShortcutIcon = 2130968866;
    public static int mySlideIcon = 2130968867;
    public static int mySortIcon = 2130968868;
    public static int myStorage = 2130968869;
    public static int myTextSearchIcon = 2130968870;
    public static int myThemeIcon = 2130968871;
    public static int myTransBase = 2130968872;
    public static int myTransBase2 = 2130968873;
    public static int myTransBase3 = 2130968874;
    public static int myTtsIcon = 2130968875;
    /**
     * numberProgressBarStyle and ok2 stand alone, each separated from its neighbours by skipped
     * values.
     */
    public static int numberProgressBarStyle = 2130968880;
    public static int ok2 = 2130968882;
    /**
     * The ten progress_ fields are consecutive from 2130968897 to 2130968906: progress_text_size,
     * seventh, is 2130968897 + 6 = 2130968903.
     */
    public static int progress_current = 2130968897;
    public static int progress_max = 2130968898;
    public static int progress_reached_bar_height = 2130968899;
    public static int progress_reached_color = 2130968900;
    public static int progress_text_color = 2130968901;
    public static int progress_text_offset = 2130968902;
    public static int progress_text_size = 2130968903;
    public static int progress_text_visibility = 2130968904;
    public static int progress_unreached_bar_height = 2130968905;
    public static int progress_unreached_color = 2130968906;
    /**
     * The five selectionDivider fields run from 2130968923 to 2130968927 without a break.
     */
    public static int selectionDivider = 2130968923;
    public static int selectionDividerActiveAlpha = 2130968924;
    public static int selectionDividerDimmedAlpha = 2130968925;
    public static int selectionDividerHeight = 2130968926;
    public static int selectionDividerWidth = 2130968927;
    /**
     * visibleItems holds the largest value, 2130968995, so every id in the class lies between it
     * and 2130968576.
     */
    public static int visibleItems = 2130968995;

}
