/*
 * Keeps a flat table of named int values, each one a public static field of one abstract class
 * that has no methods, so callers can only read or write the fields directly by name. The names
 * run in character order, and the values rise with them, usually by one, from 2131230804 for the
 * first field to 2131231585 for the last. Nothing in the class checks, looks up or converts these
 * values, so whatever they mean comes from the code that reads them. The JVM assigns the fields
 * when it initializes the class, which happens on the first access to any of them.
 */
package my.download;

/**
 * Declared abstract although it has no abstract members, so new cannot create an instance and it
 * works only as a holder for static fields; a subclass could be declared, but its instances would
 * carry no state of their own from here because every field is static.
 */
public abstract class DrawableIds{
/**
 * None of the fields is final, so none is a compile-time constant. javac therefore does not inline
 * them into other classes, a reader always gets the value the field holds at that moment, and a
 * field cannot serve as a case label in a switch. Any code can reassign a field, and because none
 * is volatile, a write on one thread is not guaranteed to be seen on another without separate
 * synchronization.
 */
public static int ad_bg=2131230804;
public static int addbook=2131230805;
public static int addbook_black=2131230806;
/**
 * The values jump from 2131230806 for addbook_black to 2131230810 here, so no field in this class
 * holds 2131230807 through 2131230809. A check that only tests whether a number lies between the
 * first and last value would accept those unheld numbers.
 */
public static int advanced=2131230810;
public static int apps=2131230811;
public static int arrows=2131230812;
public static int arrows_press=2131230813;
/**
 * Names compare character by character, and an underscore sorts before any lowercase letter, so
 * back_r=2131230815 comes before backup=2131230816 even though back_r is the shorter name in
 * letters.
 */
public static int back=2131230814;
public static int back_r=2131230815;
public static int backup=2131230816;
public static int backup_black=2131230817;
public static int backx=2131230818;
public static int backx_r=2131230819;
/**
 * A bare name sorts before any longer name it prefixes, which gives basebutton=2131230820, then
 * basebutton_normal=2131230821, then basebutton_press=2131230822.
 */
public static int basebutton=2131230820;
public static int basebutton_normal=2131230821;
public static int basebutton_press=2131230822;
public static int basicb2=2131230823;
public static int battery_bad=2131230824;
public static int battery_base=2131230825;
public static int battery_bg=2131230826;
public static int battery_border=2131230827;
public static int battery_charge=2131230828;
public static int battery_charge2=2131230829;
public static int battery_full=2131230830;
public static int battery_good=2131230831;
/**
 * The comparison is not numeric, so the battery_n names follow one another as n0, n00, n1, n10,
 * n100, n2 and so on. For example, battery_n10=2131230835 is numbered below battery_n2=2131230837,
 * so the digits in a name cannot be used to work out its value or its place.
 */
public static int battery_n0=2131230832;
public static int battery_n00=2131230833;
public static int battery_n1=2131230834;
public static int battery_n10=2131230835;
public static int battery_n100=2131230836;
public static int battery_n2=2131230837;
public static int battery_n20=2131230838;
public static int battery_n3=2131230839;
public static int battery_n30=2131230840;
public static int battery_n4=2131230841;
public static int battery_n40=2131230842;
public static int battery_n5=2131230843;
public static int battery_n50=2131230844;
public static int battery_n6=2131230845;
public static int battery_n60=2131230846;
public static int battery_n7=2131230847;
public static int battery_n70=2131230848;
public static int battery_n8=2131230849;
public static int battery_n80=2131230850;
public static int battery_n9=2131230851;
public static int battery_n90=2131230852;
public static int battery_warn=2131230853;
/**
 * The bigtrans_ names hold the consecutive values 2131230854 through 2131230862 with no gap, in
 * the character order of their suffixes from comp to ukn.
 */
public static int bigtrans_comp=2131230854;
public static int bigtrans_epub=2131230855;
public static int bigtrans_folder=2131230856;
public static int bigtrans_img=2131230857;
public static int bigtrans_new=2131230858;
public static int bigtrans_office=2131230859;
public static int bigtrans_pdf=2131230860;
public static int bigtrans_txt=2131230861;
public static int bigtrans_ukn=2131230862;
public static int black_withborder=2131230863;
public static int blank_withborder=2131230864;
public static int blue_withborder=2131230865;
public static int blue_withborder_white=2131230866;
/**
 * A digit sorts before an underscore, so every bookmark2 name comes before every bookmark_ name.
 * bookmark2white_e=2131230870 sits directly below bookmark_act=2131230871.
 */
public static int bookmark2=2131230867;
public static int bookmark2_e=2131230868;
public static int bookmark2white=2131230869;
public static int bookmark2white_e=2131230870;
public static int bookmark_act=2131230871;
public static int bookmark_act_black=2131230872;
public static int bookmark_b=2131230873;
public static int bookmark_b_e=2131230874;
public static int bookmark_g=2131230875;
public static int bookmark_g_e=2131230876;
public static int bookmark_menu=2131230877;
public static int bookmark_menu_black=2131230878;
public static int bookmark_r=2131230879;
public static int bookmark_r_e=2131230880;
public static int bookmarkwhite_b=2131230881;
public static int bookmarkwhite_b_e=2131230882;
public static int bookmarkwhite_g=2131230883;
public static int bookmarkwhite_g_e=2131230884;
public static int bookmarkwhite_r=2131230885;
public static int bookmarkwhite_r_e=2131230886;
public static int border=2131230887;
public static int border_black=2131230888;
public static int cacheclean=2131230889;
public static int cacheclean_black=2131230890;
public static int chapter=2131230891;
public static int checkmark_40=2131230892;
public static int checkmark_40_black=2131230893;
public static int circle=2131230894;
/**
 * For the same reason circle=2131230894 is followed by circle2_m=2131230895 and
 * circle2_press=2131230896, and only then by circle_empty=2131230897.
 */
public static int circle2_m=2131230895;
public static int circle2_press=2131230896;
public static int circle_empty=2131230897;
public static int circle_r=2131230898;
public static int circle_r_empty=2131230899;
public static int circlex=2131230900;
public static int close=2131230901;
public static int close3=2131230902;
public static int close_press=2131230903;
public static int closeview=2131230904;
public static int closeview_black=2131230905;
public static int closex=2131230906;
public static int cloud_guide=2131230907;
public static int clover=2131230908;
public static int clover_m=2131230909;
public static int clover_press=2131230910;
public static int cloverx=2131230911;
/**
 * The cn names have four-digit numbers of equal length right after the prefix, so their character
 * order matches numeric order here: cn4011_ holds 2131230912 and cn4601_ holds 2131230926, each
 * one above the one before it.
 */
public static int cn4011_cactusclassical=2131230912;
public static int cn4021_huiwenmincho=2131230913;
public static int cn4031_lxgwmarkergothic=2131230914;
public static int cn4041_tsangeryuyang=2131230915;
public static int cn4051_zcoolxiaowei=2131230916;
public static int cn4511_azhupaopaoti=2131230917;
public static int cn4521_dymonshouxieti=2131230918;
public static int cn4531_huxiaobaosaobao=2131230919;
public static int cn4541_likejianjianti=2131230920;
public static int cn4551_lilyshow=2131230921;
public static int cn4561_liujianmaocao=2131230922;
public static int cn4571_maokenassortedsans=2131230923;
public static int cn4581_wdxllubrifontsc=2131230924;
public static int cn4591_yangrendongzhushit=2131230925;
public static int cn4601_yozai=2131230926;
public static int collaps2=2131230927;
public static int collaps2_blue=2131230928;
public static int collaps2_green=2131230929;
public static int collaps2_red=2131230930;
public static int collaps2_wh=2131230931;
/**
 * collaps2_wh=2131230931 comes before color=2131230932 because the fourth characters compare as l
 * against o.
 */
public static int color=2131230932;
public static int color_black=2131230933;
/**
 * Another gap: color_black holds 2131230933 and dav holds 2131230953, so the nineteen values
 * 2131230934 through 2131230952 belong to no field here.
 */
public static int dav=2131230953;
public static int dialog_list_selector=2131230954;
public static int dialog_list_selector_blue=2131230955;
public static int dialog_list_selector_candy=2131230956;
public static int dialog_list_selector_espr=2131230957;
public static int dialog_list_selector_grey=2131230958;
public static int dialog_list_selector_karki=2131230959;
public static int dialog_list_selector_mint=2131230960;
public static int dialog_list_selector_pink=2131230961;
public static int dialog_list_selector_w=2131230962;
public static int drive=2131230963;
public static int drive_black=2131230964;
public static int dropbox3=2131230965;
public static int edit=2131230966;
public static int edit_press=2131230967;
/**
 * The en numbers also all have four digits, so their order follows the number. Consecutive names
 * differ in value by exactly one even where the numbers skip, for example en3011_aladin=2131230968
 * and en3021_almendra=2131230969.
 */
public static int en3011_aladin=2131230968;
public static int en3021_almendra=2131230969;
public static int en3041_bubblegumsans=2131230970;
public static int en3061_carterone=2131230971;
public static int en3071_chicle=2131230972;
public static int en3081_combo=2131230973;
public static int en3091_concertone=2131230974;
public static int en3111_eaglelake=2131230975;
public static int en3121_exo=2131230976;
public static int en3141_federant=2131230977;
public static int en3151_fondamento=2131230978;
public static int en3161_fugazone=2131230979;
public static int en3181_genos=2131230980;
public static int en3191_glory=2131230981;
public static int en3201_gruppo=2131230982;
public static int en3241_italiana=2131230983;
public static int en3261_joan=2131230984;
public static int en3290_libertinussans=2131230985;
public static int en3301_lugrasimo=2131230986;
public static int en3321_manufacturingconsent=2131230987;
public static int en3331_michroma=2131230988;
public static int en3351_novacut=2131230989;
public static int en3391_poiretone=2131230990;
public static int en3401_protestriot=2131230991;
public static int en3471_tektur=2131230992;
public static int en3481_tenorsans=2131230993;
public static int en3511_aguafinascript=2131230994;
public static int en3516_alexbrush=2131230995;
public static int en3521_allison=2131230996;
public static int en3526_allura=2131230997;
public static int en3531_architectsdaughter=2131230998;
public static int en3536_arizonia=2131230999;
public static int en3546_babylonica=2131231000;
public static int en3551_ballet=2131231001;
public static int en3556_beaurivage=2131231002;
public static int en3561_bilbo=2131231003;
public static int en3566_birthstone=2131231004;
public static int en3571_bonheurroyale=2131231005;
public static int en3581_calligraffitti=2131231006;
public static int en3586_caramel=2131231007;
public static int en3591_carattere=2131231008;
public static int en3596_caveat=2131231009;
public static int en3601_cevicheone=2131231010;
public static int en3606_cherish=2131231011;
public static int en3611_comforterbrush=2131231012;
public static int en3616_condiment=2131231013;
public static int en3626_dancingscript=2131231014;
public static int en3631_diphylleia=2131231015;
public static int en3636_drsugiyama=2131231016;
public static int en3646_eduqldhand=2131231017;
public static int en3651_ephesis=2131231018;
public static int en3656_explora=2131231019;
public static int en3666_felipa=2131231020;
public static int en3671_fleurdeleah=2131231021;
public static int en3676_frederickathegreat=2131231022;
public static int en3681_fuggles=2131231023;
public static int en3686_fuzzybubbles=2131231024;
public static int en3696_greatvibes=2131231025;
public static int en3701_grechenfuemen=2131231026;
public static int en3706_greyqo=2131231027;
public static int en3716_herrvonmuellerhoff=2131231028;
public static int en3726_inspiration=2131231029;
public static int en3731_islandmoments=2131231030;
public static int en3736_italianno=2131231031;
public static int en3746_jimnightshade=2131231032;
public static int en3751_julee=2131231033;
public static int en3761_kings=2131231034;
public static int en3771_lovedbytheking=2131231035;
public static int en3776_lovelight=2131231036;
public static int en3781_luxuriousscript=2131231037;
public static int en3791_marckscript=2131231038;
public static int en3796_meiescript=2131231039;
public static int en3801_merienda=2131231040;
public static int en3806_mysoul=2131231041;
public static int en3816_nothingyoucoulddo=2131231042;
public static int en3821_novascript=2131231043;
public static int en3831_overtherainbow=2131231044;
public static int en3841_permanentmarker=2131231045;
public static int en3846_protestrevolution=2131231046;
public static int en3856_rubikdirt=2131231047;
public static int en3866_shadowsintolight=2131231048;
public static int en3871_sofadione=2131231049;
public static int en3876_splash=2131231050;
public static int en3886_tangerine=2131231051;
public static int en3906_vujahdayscript=2131231052;
public static int en3916_waitingforthesunrise=2131231053;
public static int en3921_waterbrush=2131231054;
public static int en3941_yellowtail=2131231055;
public static int encoding=2131231056;
public static int encoding_black=2131231057;
public static int epub=2131231058;
public static int epub_black=2131231059;
/**
 * expand2=2131231060 is followed by its suffixed forms _blue, _green, _red and _wh, which hold
 * 2131231061 through 2131231064 in that character order.
 */
public static int expand2=2131231060;
public static int expand2_blue=2131231061;
public static int expand2_green=2131231062;
public static int expand2_red=2131231063;
public static int expand2_wh=2131231064;
/**
 * The f numbers vary in length, so character order splits them up. f100_haramche=2131231065
 * through f109_himnaraneun=2131231074 come before f10_gibbeum=2131231075 because 0 sorts before an
 * underscore.
 */
public static int f100_haramche=2131231065;
public static int f101_hanyunche=2131231066;
public static int f102_halarbugieunanum=2131231067;
public static int f103_hanbokhandobi=2131231068;
public static int f104_hyukiche=2131231069;
public static int f105_haejunche=2131231070;
public static int f106_hyonamneul=2131231071;
public static int f107_heemangnuri=2131231072;
public static int f108_heenkkori=2131231073;
public static int f109_himnaraneun=2131231074;
public static int f10_gibbeum=2131231075;
public static int f11_gimyuice=2131231076;
public static int f12_ggodnaeeum=2131231077;
public static int f13_ggeutmery=2131231078;
public static int f14_naneunigeonenda=2131231079;
public static int f15_namujeongwon=2131231080;
public static int f16_naweearne=2131231081;
public static int f17_noryukhaneon=2131231082;
public static int f18_neuridneurid=2131231083;
public static int f19_dasisijakhae=2131231084;
/**
 * f1_garam=2131231085 follows f19_dasisijakhae=2131231084 for the same reason, since 9 also sorts
 * before an underscore. Names whose number starts with 1 therefore run 100 to 109, then 10 to 19,
 * then 1.
 */
public static int f1_garam=2131231085;
public static int f20_dasinche=2131231086;
public static int f21_dachasarang=2131231087;
public static int f22_dahang=2131231088;
public static int f23_daleugwedo=2131231089;
public static int f24_daekwangyuri=2131231090;
public static int f25_daehanminkookyulsa=2131231091;
public static int f27_doonggeuninyeon=2131231092;
public static int f28_ddaddeudhanjakbyol=2131231093;
public static int f29_ddarkdandan=2131231094;
/**
 * The same pattern repeats for 2: f29_ddarkdandan=2131231094 directly precedes
 * f2_garmat=2131231095. It repeats for the numbers starting with 3 through 9 as well, each run
 * ending with its single-digit name.
 */
public static int f2_garmat=2131231095;
public static int f30_todaughter=2131231096;
public static int f31_ddobakddobak=2131231097;
public static int f32_magoche=2131231098;
public static int f33_madikneunche=2131231099;
public static int f34_mongdol=2131231100;
public static int f35_mugungwha=2131231101;
public static int f36_mujinjangche=2131231102;
public static int f37_minison=2131231103;
public static int f38_miraenamu=2131231104;
public static int f39_bareunjungsin=2131231105;
public static int f3_gangbu=2131231106;
public static int f40_bareunhipi=2131231107;
public static int f41_banjjakbanjjak=2131231108;
public static int f42_baeeunhache=2131231109;
public static int f43_bakeueucheonsa=2131231110;
public static int f44_budnamu=2131231111;
public static int f45_beomsomche=2131231112;
public static int f46_bujannimnuchi=2131231113;
public static int f47_bukgeukseong=2131231114;
public static int f48_bisanche=2131231115;
public static int f49_bbanggunimom=2131231116;
public static int f4_gangin=2131231117;
public static int f50_saranhaeardel=2131231118;
public static int f51_sanhaechanmi=2131231119;
public static int f52_seongsilche=2131231120;
public static int f53_segaejukinhangeul=2131231121;
public static int f54_saearche=2131231122;
public static int f55_sewhache=2131231123;
public static int f56_somiche=2131231124;
public static int f57_sobankwaneukido=2131231125;
public static int f58_sonpyenjiche=2131231126;
public static int f59_sujubeundaehak=2131231127;
public static int f5_goding=2131231128;
public static int f60_siwoogwiyeuwu=2131231129;
public static int f61_sinhonbubu=2131231130;
public static int f62_argisaranche=2131231131;
public static int f63_areumdeurikkodnamu=2131231132;
public static int f64_arbbageulssi=2131231133;
public static int f65_arbbaeuyeoapyungi=2131231134;
public static int f66_ainmom=2131231135;
public static int f67_azummajayu=2131231136;
public static int f68_anssangche=2131231137;
public static int f69_amsterdam=2131231138;
public static int f6_goryeo=2131231139;
public static int f70_yageunhaneun=2131231140;
public static int f71_yachaejangsu=2131231141;
public static int f72_ummasarang=2131231142;
public static int f73_unggungkwi=2131231143;
public static int f74_summer=2131231144;
public static int f75_yeonjiche=2131231145;
public static int f76_yeulahopeubanjjakim=2131231146;
public static int f77_yeulilche=2131231147;
public static int f78_yeadang=2131231148;
public static int f79_yebbeunminkyung=2131231149;
public static int f7_gomsince=2131231150;
public static int f80_okbicheh=2131231151;
public static int f81_wild=2131231152;
public static int f82_wohalmerni=2131231153;
public static int f83_wonsonjabi=2131231154;
public static int f84_wooriddal=2131231155;
public static int f85_yuniddingddang=2131231156;
public static int f86_eumiidneunhangeul=2131231157;
public static int f87_jabusimjiu=2131231158;
public static int f88_jalhagoideu=2131231159;
public static int f89_rose=2131231160;
public static int f8_guridiary=2131231161;
public static int f90_jeumgolche=2131231162;
public static int f91_jeongeun=2131231163;
public static int f92_junghaksang=2131231164;
public static int f93_jinjupark=2131231165;
public static int f94_cheolpil=2131231166;
public static int f95_chodingheemang=2131231167;
public static int f96_kalguksu=2131231168;
public static int f97_kokoche=2131231169;
public static int f98_hanadeeu=2131231170;
/**
 * f9_geumen=2131231171 is the last of the digit-led f names, after f98_hanadeeu=2131231170. The
 * next name, fab_bg_mini=2131231172, comes after them all because digits sort before letters.
 */
public static int f9_geumen=2131231171;
public static int fab_bg_mini=2131231172;
public static int fab_bg_normal=2131231173;
public static int fab_label_background=2131231174;
public static int fab_label_background2=2131231175;
public static int faqx=2131231176;
public static int faqx_r=2131231177;
public static int fastskip=2131231178;
public static int foldersmall=2131231179;
public static int foldertiny=2131231180;
public static int fontsetup=2131231181;
public static int front2=2131231182;
public static int ftp3=2131231183;
public static int gdrive3=2131231184;
/**
 * gdrive3 holds 2131231184 and gpu holds 2131231187, so 2131231185 and 2131231186 are held by no
 * field.
 */
public static int gpu=2131231187;
public static int gpu_bg_sel=2131231188;
public static int gpu_bg_sel_black=2131231189;
public static int gpu_bg_sel_grey=2131231190;
public static int gpu_contrast=2131231191;
public static int gpu_darken=2131231192;
public static int gpu_gama=2131231193;
public static int gpu_grey=2131231194;
public static int gpu_invalid=2131231195;
public static int gpu_invert=2131231196;
public static int gpu_sepia=2131231197;
public static int gpu_sharpen=2131231198;
/**
 * green_withborder=2131231199 follows gpu_sharpen=2131231198 because the third characters compare
 * as p before r.
 */
public static int green_withborder=2131231199;
public static int green_withborder_white=2131231200;
public static int greyb2=2131231201;
public static int greyb2_w=2131231202;
public static int greyb3=2131231203;
public static int greyb3_w=2131231204;
public static int greyb5=2131231205;
public static int greyb5_w=2131231206;
public static int greyb6=2131231207;
public static int greyb6_w=2131231208;
public static int greyb7=2131231209;
public static int greyb7_w=2131231210;
public static int greybtn=2131231211;
/**
 * help_white=2131231220 precedes helpko_press=2131231221 because the underscore after help sorts
 * before k, so the helpko names come after every help_ name.
 */
public static int help=2131231212;
public static int help_black=2131231213;
public static int help_blank=2131231214;
public static int help_blank2=2131231215;
public static int help_image_ko=2131231216;
public static int help_main_ko=2131231217;
public static int help_press=2131231218;
public static int help_text_ko=2131231219;
public static int help_white=2131231220;
public static int helpko_press=2131231221;
public static int helpko_white=2131231222;
public static int home=2131231223;
/**
 * The largest gap so far: home holds 2131231223 and iconepub holds 2131231233, which leaves the
 * nine values 2131231224 through 2131231232 without a field.
 */
public static int iconepub=2131231233;
public static int iconfolder=2131231234;
/**
 * iconfolder=2131231234 precedes its underscore variants, iconfolder_epub through iconfolder_zip,
 * and iconfolders=2131231241 follows them, since s sorts after an underscore.
 */
public static int iconfolder_epub=2131231235;
public static int iconfolder_image=2131231236;
public static int iconfolder_office=2131231237;
public static int iconfolder_pdf=2131231238;
public static int iconfolder_txt=2131231239;
public static int iconfolder_zip=2131231240;
public static int iconfolders=2131231241;
public static int iconimage=2131231242;
public static int iconimage_c=2131231243;
public static int iconimage_r=2131231244;
public static int iconlock=2131231245;
public static int iconpdf=2131231246;
public static int icontext=2131231247;
public static int iconukn=2131231248;
public static int iconword=2131231249;
public static int iconzip=2131231250;
public static int imagebg1=2131231251;
public static int imagebg2=2131231252;
public static int imagebg3=2131231253;
/**
 * The ja numbers are all four digits, so they rise in step with the values, from ja2011_ at
 * 2131231254 to ja2611_ at 2131231273. Digits after the underscore, as in ja2501_851mkpop, only
 * take part in the ordinary character comparison.
 */
public static int ja2011_geneiantique=2131231254;
public static int ja2021_geneikoburimin=2131231255;
public static int ja2031_hannarimincho=2131231256;
public static int ja2041_hinamincho=2131231257;
public static int ja2051_kaiseiopti=2131231258;
public static int ja2061_mplusrounded=2131231259;
public static int ja2071_sawarabigothic=2131231260;
public static int ja2081_zenantique=2131231261;
public static int ja2091_newtegomin=2131231262;
public static int ja2501_851mkpop=2131231263;
public static int ja2511_hachimarupop=2131231264;
public static int ja2521_kouzanbrushfontsousyo=2131231265;
public static int ja2541_yujiboku=2131231266;
public static int ja2551_yujimai=2131231267;
public static int ja2561_falcon=2131231268;
public static int ja2571_gatasosyo=2131231269;
public static int ja2581_katyou=2131231270;
public static int ja2591_kouzanmouhitu=2131231271;
public static int ja2601_shunka2=2131231272;
public static int ja2611_yomogi=2131231273;
/**
 * ko0000_brush comes first among the ko names with 2131231274 because its number is the smallest.
 * The ko names then run to ko1963_humanjugin at 2131231341.
 */
public static int ko0000_brush=2131231274;
public static int ko1001_goeundotum=2131231275;
public static int ko1005_goeunbatang=2131231276;
public static int ko1021_nanumgothic=2131231277;
public static int ko1023_nanumpen=2131231278;
public static int ko1041_dongle=2131231279;
public static int ko1061_ridibatang=2131231280;
public static int ko1081_maruburi=2131231281;
public static int ko1141_gungsu=2131231282;
public static int ko1151_shinmyongjo=2131231283;
public static int ko1181_kakao=2131231284;
public static int ko1201_milkyway=2131231285;
public static int ko1221_hakgyo=2131231286;
public static int ko1241_sunflower=2131231287;
public static int ko1401_lineseed=2131231288;
public static int ko1411_mapogoldenpier=2131231289;
public static int ko1581_diphylleia=2131231290;
public static int ko1591_shimgyounha=2131231291;
public static int ko1618_iropkebatang=2131231292;
public static int ko1621_yuna=2131231293;
public static int ko1625_jeonhwasun=2131231294;
public static int ko1701_happygoheung=2131231295;
public static int ko1761_shiningstar=2131231296;
public static int ko1911_mapobackpacking=2131231297;
public static int ko1920_0907=2131231298;
public static int ko1921_gaoni=2131231299;
public static int ko1922_gahwa=2131231300;
public static int ko1923_gonigoni=2131231301;
public static int ko1924_kwakmingyoo=2131231302;
public static int ko1925_ggulgguri2=2131231303;
public static int ko1926_gyu2=2131231304;
public static int ko1927_minyoung=2131231305;
public static int ko1928_nangin=2131231306;
public static int ko1929_danno=2131231307;
public static int ko1930_matew=2131231308;
public static int ko1931_ming9=2131231309;
public static int ko1932_beomjun=2131231310;
public static int ko1933_baesangjin=2131231311;
public static int ko1934_baekpro=2131231312;
public static int ko1935_bongsem=2131231313;
public static int ko1936_binijjuri=2131231314;
public static int ko1937_songgwanggyu=2131231315;
public static int ko1938_sungwolhaekwang=2131231316;
public static int ko1939_eon=2131231317;
public static int ko1940_garosero=2131231318;
public static int ko1941_080=2131231319;
public static int ko1942_itissummer=2131231320;
public static int ko1943_nextto=2131231321;
public static int ko1944_yetnii=2131231322;
public static int ko1945_oongnice=2131231323;
public static int ko1946_oz=2131231324;
public static int ko1947_woolim=2131231325;
public static int ko1948_ongeulyoonwoo=2131231326;
public static int ko1949_fightingthisweek=2131231327;
public static int ko1950_jangmianpo=2131231328;
public static int ko1951_jungsangchae=2131231329;
public static int ko1952_joflower=2131231330;
public static int ko1953_juhong=2131231331;
public static int ko1954_chongchong=2131231332;
public static int ko1955_kornkorn=2131231333;
public static int ko1956_kundo=2131231334;
public static int ko1957_pyonseongjun=2131231335;
public static int ko1958_haenjung=2131231336;
public static int ko1959_haeddobyeol=2131231337;
public static int ko1960_hunwoo=2131231338;
public static int ko1961_hyundi=2131231339;
public static int ko1962_hubin=2131231340;
public static int ko1963_humanjugin=2131231341;
/**
 * last2=2131231342 directly follows the ko names because k sorts before l.
 */
public static int last2=2131231342;
public static int leaf=2131231343;
public static int leaf_m=2131231344;
public static int leaf_press=2131231345;
public static int leafx=2131231346;
public static int leftround=2131231347;
public static int linesetup=2131231348;
/**
 * list_selector=2131231349 comes first, then list_selector2 and list_selector3, and then the
 * underscore forms beginning with list_selector_black=2131231352, because digits sort before an
 * underscore.
 */
public static int list_selector=2131231349;
public static int list_selector2=2131231350;
public static int list_selector3=2131231351;
public static int list_selector_black=2131231352;
public static int list_selector_blue=2131231353;
public static int list_selector_candy=2131231354;
public static int list_selector_espr=2131231355;
public static int list_selector_grey=2131231356;
public static int list_selector_karky=2131231357;
public static int list_selector_mint=2131231358;
public static int list_selector_pink=2131231359;
public static int list_selector_readall=2131231360;
public static int list_selector_readall_w=2131231361;
public static int list_selector_readall_withborder=2131231362;
public static int list_selector_readall_withborder_white=2131231363;
public static int list_selector_readpart=2131231364;
public static int list_selector_readpart_w=2131231365;
public static int list_selector_readpart_withborder=2131231366;
public static int list_selector_readpart_withborder_white=2131231367;
public static int list_selector_readrecent=2131231368;
public static int list_selector_readrecent_w=2131231369;
public static int list_selector_readrecent_withborder=2131231370;
public static int list_selector_readrecent_withborder_white=2131231371;
public static int list_selector_trans=2131231372;
public static int list_selector_trans2=2131231373;
public static int list_selector_trans3=2131231374;
/**
 * list_selector_w=2131231375 sorts before list_selector_white=2131231376 because a name that is a
 * prefix of another comes first.
 */
public static int list_selector_w=2131231375;
public static int list_selector_white=2131231376;
public static int list_selector_white2=2131231377;
public static int list_selector_withborder=2131231378;
public static int list_selector_withborder_white=2131231379;
public static int mainbutton=2131231380;
public static int mainbutton_normal=2131231381;
public static int mainbutton_press=2131231382;
public static int mainstorage=2131231383;
public static int mainstorage_r=2131231384;
public static int maru=2131231385;
public static int maru_r=2131231386;
/**
 * Among the menu names the order is menu, menu2, menu2_press, menu_press and then menub. An
 * underscore sorts below b, so menu_press=2131231390 comes before menub=2131231391.
 */
public static int menu=2131231387;
public static int menu2=2131231388;
public static int menu2_press=2131231389;
public static int menu_press=2131231390;
public static int menub=2131231391;
public static int menubutton=2131231392;
public static int menubutton_w=2131231393;
public static int minus=2131231394;
public static int minus2=2131231395;
public static int minus3=2131231396;
public static int minus_press=2131231397;
public static int minusb=2131231398;
public static int mono=2131231399;
public static int mono_cn=2131231400;
public static int mono_ja=2131231401;
public static int more=2131231402;
public static int more_black=2131231403;
public static int myad5=2131231404;
public static int myad6=2131231405;
public static int newfile=2131231406;
public static int next3=2131231407;
public static int noborder=2131231408;
public static int noti=2131231409;
/**
 * noti holds 2131231409 and onedrive3 holds 2131231423, so the thirteen values 2131231410 through
 * 2131231422 belong to no field.
 */
public static int onedrive3=2131231423;
public static int orient_menu=2131231424;
public static int orient_menu_black=2131231425;
public static int pasteit=2131231426;
public static int pasteit2=2131231427;
public static int pastex=2131231428;
public static int pastex_r=2131231429;
public static int pattern=2131231430;
public static int pattern_r=2131231431;
public static int pause=2131231432;
public static int pause_black=2131231433;
public static int paustts=2131231434;
public static int pen=2131231435;
public static int pen_badscript=2131231436;
public static int pen_cwtexqfangsong=2131231437;
public static int pen_cwtexqkai=2131231438;
public static int pen_estonia=2131231439;
public static int pen_kaushanscript=2131231440;
public static int pen_klee=2131231441;
public static int pen_longcang=2131231442;
public static int pen_mashanzheng=2131231443;
public static int pen_moeli=2131231444;
public static int pen_shalimar=2131231445;
public static int pen_yujisyuku=2131231446;
public static int pen_zenkurenaido=2131231447;
public static int pen_zhimangxing=2131231448;
/**
 * perm_guide1=2131231449 follows pen_zhimangxing=2131231448 because the third characters compare
 * as n before r.
 */
public static int perm_guide1=2131231449;
public static int perm_guide2=2131231450;
public static int playtts=2131231451;
public static int plus=2131231452;
public static int plus2=2131231453;
public static int plus3=2131231454;
public static int plus_press=2131231455;
public static int plusb=2131231456;
public static int press=2131231457;
public static int prev2=2131231458;
public static int prev2_m=2131231459;
public static int prev2_press=2131231460;
public static int prev3=2131231461;
public static int prevx=2131231462;
/**
 * q_dark2_w=2131231467 sorts before q_dark_w=2131231468 because the 2 after q_dark precedes an
 * underscore. The same rule places q_grey2_w=2131231474 after q_grey2 and before q_grey3.
 */
public static int q_blue=2131231463;
public static int q_candy=2131231464;
public static int q_dark=2131231465;
public static int q_dark2=2131231466;
public static int q_dark2_w=2131231467;
public static int q_dark_w=2131231468;
public static int q_espr=2131231469;
public static int q_go=2131231470;
public static int q_go_w=2131231471;
public static int q_grey=2131231472;
public static int q_grey2=2131231473;
public static int q_grey2_w=2131231474;
public static int q_grey3=2131231475;
public static int q_grey4=2131231476;
public static int q_light=2131231477;
public static int q_mint=2131231478;
public static int q_orange=2131231479;
public static int q_pink=2131231480;
public static int q_white3=2131231481;
public static int red_withborder=2131231482;
public static int red_withborder_white=2131231483;
public static int rotate_l=2131231484;
public static int rotate_l_press=2131231485;
public static int rotate_left=2131231486;
public static int rotate_r=2131231487;
public static int rotate_r_press=2131231488;
public static int rotate_right=2131231489;
/**
 * In the ru names the value does not follow the number. ru5004_forum=2131231493 and
 * ru5006_monomakh=2131231494 differ by one in value although their numbers differ by two, so a
 * value cannot be computed from a name's number.
 */
public static int ru5001_cormorantgaramond=2131231490;
public static int ru5002_ebgaramond=2131231491;
public static int ru5003_exo2=2131231492;
public static int ru5004_forum=2131231493;
public static int ru5006_monomakh=2131231494;
public static int ru5008_play=2131231495;
public static int ru5010_ptsansnarrow=2131231496;
public static int ru5012_triodion=2131231497;
public static int ru5053_comforterbrush=2131231498;
public static int ru5055_lobster=2131231499;
public static int ru5056_lxgwwenkaitc=2131231500;
public static int ru5058_neucha=2131231501;
public static int ru5059_pacifico=2131231502;
public static int ru5060_playpensans=2131231503;
/**
 * scrollbar_black=2131231504 comes right after the last ru name, ru5060_playpensans=2131231503,
 * because u sorts before the c of scrollbar at the second character.
 */
public static int scrollbar_black=2131231504;
public static int scrollbar_white=2131231505;
public static int sdcard=2131231506;
public static int sdcard3=2131231507;
public static int search=2131231508;
public static int search_black=2131231509;
public static int searchx=2131231510;
public static int selector_myad5=2131231511;
public static int setting=2131231512;
public static int setting_black=2131231513;
public static int setup=2131231514;
public static int setup_black=2131231515;
public static int sftp3=2131231516;
public static int shareicon=2131231517;
public static int shareicon_black=2131231518;
public static int slideshow=2131231519;
public static int slideshow_press=2131231520;
public static int smb3=2131231521;
public static int sort=2131231522;
public static int sort_black=2131231523;
public static int square_m=2131231524;
public static int square_press=2131231525;
public static int squarex=2131231526;
public static int stoptts=2131231527;
public static int textsearch=2131231528;
public static int textsearch2=2131231529;
public static int textsearch2_press=2131231530;
public static int textsearch_press=2131231531;
public static int theme=2131231532;
public static int theme2=2131231533;
/**
 * theme2 holds 2131231533 and trans_selector holds 2131231536, so 2131231534 and 2131231535 have
 * no field.
 */
public static int trans_selector=2131231536;
public static int trans_selector2=2131231537;
public static int trans_selector2_w=2131231538;
public static int trianglebg_blue=2131231539;
public static int trianglebg_candy=2131231540;
public static int trianglebg_espr=2131231541;
public static int trianglebg_grey=2131231542;
public static int trianglebg_karki=2131231543;
public static int trianglebg_mint=2131231544;
public static int trianglebg_pink=2131231545;
public static int trianglebg_white=2131231546;
public static int trianglebg_white_press=2131231547;
/**
 * tts=2131231548 comes before every longer tts_ name because it is their prefix. Within those
 * names, tts_pause=2131231549 precedes tts_pause_r=2131231550 for the same reason.
 */
public static int tts=2131231548;
public static int tts_pause=2131231549;
public static int tts_pause_r=2131231550;
public static int tts_pausex=2131231551;
public static int tts_play2_m=2131231552;
public static int tts_play2_r=2131231553;
public static int tts_play_r=2131231554;
public static int tts_playx=2131231555;
public static int tts_press=2131231556;
public static int tts_setup2_m=2131231557;
public static int tts_setup2_r=2131231558;
public static int tts_setup_r=2131231559;
public static int tts_setupx=2131231560;
public static int tts_stop=2131231561;
public static int tts_stop_r=2131231562;
public static int tts_stopx=2131231563;
/**
 * underlinebox=2131231564 is followed by underlinebox1 through underlinebox4 at 2131231565 to
 * 2131231568. unknownapp=2131231569 comes next because the third characters compare as d before k.
 */
public static int underlinebox=2131231564;
public static int underlinebox1=2131231565;
public static int underlinebox2=2131231566;
public static int underlinebox3=2131231567;
public static int underlinebox4=2131231568;
public static int unknownapp=2131231569;
public static int vintage1=2131231570;
public static int vintage2=2131231571;
public static int vintage3=2131231572;
public static int vintage3_1=2131231573;
public static int white_withborder=2131231574;
public static int white_withline=2131231575;
public static int yellowb=2131231576;
public static int yellowb_w=2131231577;
/**
 * The zh names close the table. zh4831_wt071=2131231585 holds the highest value of any field, and
 * zh4311_cwtexqming=2131231578 sits right above yellowb_w=2131231577.
 */
public static int zh4311_cwtexqming=2131231578;
public static int zh4321_cwtexqyuan=2131231579;
public static int zh4331_lxgwwenkaitc=2131231580;
public static int zh4341_uoqmunthenkhung=2131231581;
public static int zh4351_wt006=2131231582;
public static int zh4811_wt021=2131231583;
public static int zh4821_wt064=2131231584;
public static int zh4831_wt071=2131231585;
}
