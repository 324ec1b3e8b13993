/*
 * Holds named int ids as public static fields of an abstract class, read with no instance. No
 * field is final, so none is a compile-time constant usable as a switch label, and an assignment
 * anywhere changes what all readers see. Each value is distinct, and the values rise with the
 * names sorted by character code, so a digit sorts before the underscore: maru_big2_text_size is
 * below maru_big_text_size.
 */
package my.download;

/**
 * Abstract so it cannot be instantiated directly.
 */
public abstract class DimenResources {
    /**
     * Declaration order carries no meaning for the values; maru_status_height comes first here but
     * its value lies inside the maru_ range, not at its start.
     */
    public static int maru_status_height = 2131165350;
    public static int maru_size_width = 2131165344;
    public static int maru_space1 = 2131165347;
    public static int maru_space2 = 2131165348;

    /**
     * maru_icon_height, maru_icon_size, maru_icon_text_size and maru_icon_width hold consecutive
     * values in that name order, not in the declared order.
     */
    public static int maru_icon_width = 2131165318;
    public static int maru_icon_height = 2131165315;
    public static int maru_icon_size = 2131165316;

    public static int maru_spinner_width = 2131165349;

    public static int maru_prefix_width = 2131165327;
    public static int maru_title_height = 2131165363;

    public static int maru_path_height = 2131165321;

    public static int maru_scrollbar_size = 2131165337;


    public static int maru_textview_fontsize = 2131165358;

    public static int maru_popup_dp = 2131165322;
    public static int maru_popup_dp2 = 2131165323;

    public static int maru_popup_dp3 = 2131165324;

    public static int maru_small_text_dp = 2131165345;
    public static int maru_tiny_text_dp = 2131165359;
    public static int maru_tiny_text_dp2 = 2131165360;

    public static int maru_small_text_size2 = 2131165346;
    public static int maru_tiny_text_size = 2131165361;
    public static int maru_tiny_text_sp = 2131165362;
    public static int maru_medium_text_size = 2131165319;

    public static int maru_big_text_size = 2131165312;
    public static int maru_big_text_size2 = 2131165313;
    public static int maru_big2_text_size = 2131165309;
    public static int maru_big3_text_size = 2131165311;

    public static int maru_big3_text_dp = 2131165310;


    public static int maru_popup_text = 2131165325;
    public static int maru_popup_text2 = 2131165326;

    public static int maru_icon_text_size = 2131165317;
    /**
     * The three row heights are consecutive, and the row icon and row text fields continue that
     * run in name order.
     */
    public static int maru_row_height = 2131165328;

    public static int maru_row_height2 = 2131165329;

    public static int maru_row_height3 = 2131165330;


    public static int maru_row_text_size = 2131165334;
    public static int maru_row_text_size2 = 2131165335;
    public static int maru_row_text_size3 = 2131165336;

    public static int maru_row_icon_width = 2131165333;
    public static int maru_row_icon_height = 2131165331;
    public static int maru_row_icon_narrow = 2131165332;

    public static int maru_tab_indicator_height = 2131165356;
    public static int maru_tab_indicator_pad = 2131165357;
    public static int floating_label_text_size = 2131165288;

    public static int maru_button_radius = 2131165314;


    public static int maru_settings_lwidth = 2131165342;
    public static int maru_settings_pwidth = 2131165343;

    public static int maru_wide_buttonh = 2131165367;
    public static int maru_wide_buttonw = 2131165368;
    public static int maru_wide_buttonw2 = 2131165369;

    /**
     * These sort as height, height2, width, so width holds the largest of the three.
     */
    public static int maru_search_condition_width = 2131165340;
    public static int maru_search_condition_height = 2131165338;
    public static int maru_search_condition_height2 = 2131165339;
    public static int maru_search_height = 2131165341;
    public static int maru_orient_width = 2131165320;

    /**
     * maru_storage_icon_space sorts between the _h and _w icon fields, so its value lies between
     * theirs as well.
     */
    public static int maru_storage_height = 2131165351;
    public static int maru_storage_height_2 = 2131165352;
    public static int maru_storage_icon_h = 2131165353;
    public static int maru_storage_icon_w = 2131165355;
    /**
     * Declared among the storage fields, but its value follows maru_wide_buttonw2 because its name
     * sorts after every maru_ name.
     */
    public static int mypadding = 2131165370;
    public static int maru_storage_icon_space = 2131165354;
    
    public static int radius_big = 2131165388;
    public static int maru_adbox_height = 2131165304;
    public static int maru_adbox_height_dialog = 2131165305;
    public static int maru_adbox_minwidth = 2131165306;
    public static int maru_adbox_minwidth_dialog = 2131165307;

    public static int maru_adbox_minwidth_dialog2 = 2131165308;

    public static int maru_tts_button = 2131165366;
    public static int maru_tops_height = 2131165364;
    public static int maru_tops_icon = 2131165365;
    public static int valuesize = 2131165397;

    public static int fastskip_height = 2131165286;
    public static int fastskip_width = 2131165287;

    public static int bottom_ellipsis_height = 2131165259;
    public static int bottom_text_size = 2131165260;


    public static int inner_components_spacing = 2131165300;
    /**
     * fab_actions_spacing sorts first among the fab_ names and so holds the smallest fab_ value.
     */
    public static int fab_size = 2131165279;

    public static int fab_size_mini = 2131165280;
    public static int fab_size_normal = 2131165281;
    public static int fab_icon_size = 2131165273;

    public static int fab_plus_icon_size = 2131165275;
    public static int fab_stroke_width = 2131165282;
    public static int fab_plus_icon_stroke = 2131165276;

    public static int fab_shadow_radius = 2131165278;
    public static int fab_shadow_offset = 2131165277;
    public static int fab_actions_spacing = 2131165272;

    public static int fab_labels_margin = 2131165274;

    /**
     * Declared before padding_max, yet padding_max holds the smaller value because max sorts
     * before unit.
     */
    public static int padding_unit = 2131165387;
    public static int padding_max = 2131165386;
}
