package com.elvinia.dragon;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099718;

    public static int iconBackground = 2131099829;

    public static int splashscreen_background = 2131100744;
  }

  public static final class drawable {
    private drawable() {}

    public static int _appc05groupkeymr_node_modules_exporouter_assets_arrow_down = 2131230760;

    public static int _appc05groupkeymr_node_modules_exporouter_assets_arrow_right = 2131230761;

    public static int _appc05groupkeymr_node_modules_exporouter_assets_checkmark = 2131230762;

    public static int _appc05groupkeymr_node_modules_exporouter_assets_error = 2131230763;

    public static int _appc05groupkeymr_node_modules_exporouter_assets_file = 2131230764;

    public static int _appc05groupkeymr_node_modules_exporouter_assets_forward = 2131230765;

    public static int _appc05groupkeymr_node_modules_exporouter_assets_pkg = 2131230766;

    public static int _appc05groupkeymr_node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131230767;

    public static int _appc05groupkeymr_node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131230768;

    public static int _appc05groupkeymr_node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131230769;

    public static int _appc05groupkeymr_node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131230770;

    public static int _appc05groupkeymr_node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131230771;

    public static int _appc05groupkeymr_node_modules_exporouter_assets_sitemap = 2131230772;

    public static int _appc05groupkeymr_node_modules_exporouter_assets_unmatched = 2131230773;

    public static int apps_mobile_assets_emoji_fluent_001 = 2131230853;

    public static int apps_mobile_assets_emoji_fluent_002 = 2131230854;

    public static int apps_mobile_assets_emoji_fluent_003 = 2131230855;

    public static int apps_mobile_assets_emoji_fluent_004 = 2131230856;

    public static int apps_mobile_assets_emoji_fluent_005 = 2131230857;

    public static int apps_mobile_assets_emoji_fluent_006 = 2131230858;

    public static int apps_mobile_assets_emoji_fluent_007 = 2131230859;

    public static int apps_mobile_assets_emoji_fluent_008 = 2131230860;

    public static int apps_mobile_assets_emoji_fluent_009 = 2131230861;

    public static int apps_mobile_assets_emoji_fluent_010 = 2131230862;

    public static int apps_mobile_assets_emoji_fluent_011 = 2131230863;

    public static int apps_mobile_assets_emoji_fluent_012 = 2131230864;

    public static int apps_mobile_assets_emoji_fluent_013 = 2131230865;

    public static int apps_mobile_assets_emoji_fluent_014 = 2131230866;

    public static int apps_mobile_assets_emoji_fluent_015 = 2131230867;

    public static int apps_mobile_assets_emoji_fluent_016 = 2131230868;

    public static int apps_mobile_assets_emoji_fluent_017 = 2131230869;

    public static int apps_mobile_assets_emoji_fluent_018 = 2131230870;

    public static int apps_mobile_assets_emoji_fluent_019 = 2131230871;

    public static int apps_mobile_assets_emoji_fluent_020 = 2131230872;

    public static int apps_mobile_assets_emoji_fluent_021 = 2131230873;

    public static int apps_mobile_assets_emoji_fluent_022 = 2131230874;

    public static int apps_mobile_assets_emoji_fluent_023 = 2131230875;

    public static int apps_mobile_assets_emoji_fluent_024 = 2131230876;

    public static int apps_mobile_assets_emoji_fluent_025 = 2131230877;

    public static int apps_mobile_assets_emoji_fluent_026 = 2131230878;

    public static int apps_mobile_assets_emoji_fluent_027 = 2131230879;

    public static int apps_mobile_assets_emoji_fluent_028 = 2131230880;

    public static int apps_mobile_assets_emoji_fluent_029 = 2131230881;

    public static int apps_mobile_assets_emoji_fluent_030 = 2131230882;

    public static int apps_mobile_assets_emoji_fluent_031 = 2131230883;

    public static int apps_mobile_assets_emoji_fluent_032 = 2131230884;

    public static int apps_mobile_assets_emoji_fluent_033 = 2131230885;

    public static int apps_mobile_assets_emoji_fluent_034 = 2131230886;

    public static int apps_mobile_assets_emoji_fluent_035 = 2131230887;

    public static int apps_mobile_assets_emoji_fluent_036 = 2131230888;

    public static int apps_mobile_assets_emoji_fluent_037 = 2131230889;

    public static int apps_mobile_assets_emoji_fluent_038 = 2131230890;

    public static int apps_mobile_assets_emoji_fluent_039 = 2131230891;

    public static int apps_mobile_assets_emoji_fluent_040 = 2131230892;

    public static int apps_mobile_assets_emoji_fluent_041 = 2131230893;

    public static int apps_mobile_assets_emoji_fluent_042 = 2131230894;

    public static int apps_mobile_assets_emoji_fluent_043 = 2131230895;

    public static int apps_mobile_assets_emoji_fluent_044 = 2131230896;

    public static int apps_mobile_assets_emoji_fluent_045 = 2131230897;

    public static int apps_mobile_assets_emoji_fluent_046 = 2131230898;

    public static int apps_mobile_assets_emoji_fluent_047 = 2131230899;

    public static int apps_mobile_assets_emoji_fluent_048 = 2131230900;

    public static int apps_mobile_assets_emoji_fluent_049 = 2131230901;

    public static int apps_mobile_assets_emoji_fluent_050 = 2131230902;

    public static int apps_mobile_assets_emoji_fluent_051 = 2131230903;

    public static int apps_mobile_assets_emoji_fluent_052 = 2131230904;

    public static int apps_mobile_assets_emoji_fluent_053 = 2131230905;

    public static int apps_mobile_assets_emoji_fluent_054 = 2131230906;

    public static int apps_mobile_assets_emoji_fluent_055 = 2131230907;

    public static int apps_mobile_assets_emoji_fluent_056 = 2131230908;

    public static int apps_mobile_assets_emoji_fluent_057 = 2131230909;

    public static int apps_mobile_assets_emoji_fluent_058 = 2131230910;

    public static int apps_mobile_assets_emoji_fluent_059 = 2131230911;

    public static int apps_mobile_assets_emoji_fluent_060 = 2131230912;

    public static int apps_mobile_assets_emoji_fluent_061 = 2131230913;

    public static int apps_mobile_assets_emoji_fluent_062 = 2131230914;

    public static int apps_mobile_assets_emoji_fluent_063 = 2131230915;

    public static int apps_mobile_assets_emoji_fluent_064 = 2131230916;

    public static int apps_mobile_assets_emoji_fluent_065 = 2131230917;

    public static int apps_mobile_assets_emoji_fluent_066 = 2131230918;

    public static int apps_mobile_assets_emoji_fluent_067 = 2131230919;

    public static int apps_mobile_assets_emoji_fluent_068 = 2131230920;

    public static int apps_mobile_assets_emoji_fluent_069 = 2131230921;

    public static int apps_mobile_assets_emoji_fluent_070 = 2131230922;

    public static int apps_mobile_assets_emoji_fluent_071 = 2131230923;

    public static int apps_mobile_assets_emoji_fluent_072 = 2131230924;

    public static int apps_mobile_assets_emoji_fluent_073 = 2131230925;

    public static int apps_mobile_assets_emoji_fluent_074 = 2131230926;

    public static int apps_mobile_assets_emoji_fluent_075 = 2131230927;

    public static int apps_mobile_assets_emoji_fluent_076 = 2131230928;

    public static int apps_mobile_assets_emoji_fluent_077 = 2131230929;

    public static int apps_mobile_assets_emoji_fluent_078 = 2131230930;

    public static int apps_mobile_assets_emoji_fluent_079 = 2131230931;

    public static int apps_mobile_assets_emoji_fluent_080 = 2131230932;

    public static int apps_mobile_assets_emoji_fluent_081 = 2131230933;

    public static int apps_mobile_assets_emoji_fluent_082 = 2131230934;

    public static int apps_mobile_assets_emoji_fluent_083 = 2131230935;

    public static int apps_mobile_assets_emoji_fluent_084 = 2131230936;

    public static int apps_mobile_assets_emoji_fluent_085 = 2131230937;

    public static int apps_mobile_assets_emoji_fluent_086 = 2131230938;

    public static int apps_mobile_assets_emoji_fluent_087 = 2131230939;

    public static int apps_mobile_assets_emoji_fluent_088 = 2131230940;

    public static int apps_mobile_assets_emoji_fluent_089 = 2131230941;

    public static int apps_mobile_assets_emoji_fluent_090 = 2131230942;

    public static int apps_mobile_assets_emoji_fluent_091 = 2131230943;

    public static int apps_mobile_assets_emoji_fluent_092 = 2131230944;

    public static int apps_mobile_assets_emoji_fluent_093 = 2131230945;

    public static int apps_mobile_assets_emoji_fluent_094 = 2131230946;

    public static int apps_mobile_assets_emoji_fluent_095 = 2131230947;

    public static int apps_mobile_assets_emoji_fluent_096 = 2131230948;

    public static int apps_mobile_assets_emoji_fluent_097 = 2131230949;

    public static int apps_mobile_assets_emoji_fluent_098 = 2131230950;

    public static int apps_mobile_assets_emoji_fluent_099 = 2131230951;

    public static int apps_mobile_assets_emoji_fluent_100 = 2131230952;

    public static int apps_mobile_assets_emoji_fluent_101 = 2131230953;

    public static int apps_mobile_assets_emoji_fluent_102 = 2131230954;

    public static int apps_mobile_assets_emoji_fluent_103 = 2131230955;

    public static int apps_mobile_assets_emoji_fluent_104 = 2131230956;

    public static int apps_mobile_assets_emoji_fluent_105 = 2131230957;

    public static int apps_mobile_assets_emoji_fluent_106 = 2131230958;

    public static int apps_mobile_assets_emoji_fluent_107 = 2131230959;

    public static int apps_mobile_assets_emoji_fluent_108 = 2131230960;

    public static int apps_mobile_assets_emoji_fluent_109 = 2131230961;

    public static int apps_mobile_assets_emoji_fluent_110 = 2131230962;

    public static int apps_mobile_assets_emoji_fluent_111 = 2131230963;

    public static int apps_mobile_assets_emoji_fluent_112 = 2131230964;

    public static int apps_mobile_assets_emoji_fluent_113 = 2131230965;

    public static int apps_mobile_assets_emoji_fluent_114 = 2131230966;

    public static int apps_mobile_assets_emoji_fluent_115 = 2131230967;

    public static int apps_mobile_assets_emoji_fluent_116 = 2131230968;

    public static int apps_mobile_assets_emoji_fluent_117 = 2131230969;

    public static int apps_mobile_assets_emoji_fluent_118 = 2131230970;

    public static int apps_mobile_assets_emoji_fluent_119 = 2131230971;

    public static int apps_mobile_assets_emoji_fluent_120 = 2131230972;

    public static int apps_mobile_assets_emoji_fluent_121 = 2131230973;

    public static int apps_mobile_assets_emoji_fluent_122 = 2131230974;

    public static int apps_mobile_assets_emoji_fluent_123 = 2131230975;

    public static int apps_mobile_assets_emoji_fluent_124 = 2131230976;

    public static int apps_mobile_assets_emoji_fluent_125 = 2131230977;

    public static int apps_mobile_assets_emoji_fluent_126 = 2131230978;

    public static int apps_mobile_assets_emoji_fluent_127 = 2131230979;

    public static int apps_mobile_assets_emoji_fluent_128 = 2131230980;

    public static int apps_mobile_assets_emoji_fluent_129 = 2131230981;

    public static int apps_mobile_assets_emoji_fluent_130 = 2131230982;

    public static int apps_mobile_assets_emoji_fluent_131 = 2131230983;

    public static int apps_mobile_assets_emoji_fluent_132 = 2131230984;

    public static int apps_mobile_assets_emoji_fluent_133 = 2131230985;

    public static int apps_mobile_assets_emoji_fluent_134 = 2131230986;

    public static int apps_mobile_assets_emoji_fluent_135 = 2131230987;

    public static int apps_mobile_assets_emoji_fluent_136 = 2131230988;

    public static int apps_mobile_assets_emoji_fluent_137 = 2131230989;

    public static int apps_mobile_assets_emoji_fluent_138 = 2131230990;

    public static int apps_mobile_assets_emoji_fluent_139 = 2131230991;

    public static int apps_mobile_assets_emoji_fluent_140 = 2131230992;

    public static int apps_mobile_assets_emoji_fluent_141 = 2131230993;

    public static int apps_mobile_assets_emoji_fluent_142 = 2131230994;

    public static int apps_mobile_assets_emoji_fluent_143 = 2131230995;

    public static int apps_mobile_assets_emoji_fluent_144 = 2131230996;

    public static int apps_mobile_assets_emoji_fluent_145 = 2131230997;

    public static int apps_mobile_assets_emoji_fluent_146 = 2131230998;

    public static int apps_mobile_assets_emoji_fluent_147 = 2131230999;

    public static int apps_mobile_assets_emoji_fluent_148 = 2131231000;

    public static int apps_mobile_assets_emoji_fluent_149 = 2131231001;

    public static int apps_mobile_assets_emoji_fluent_150 = 2131231002;

    public static int apps_mobile_assets_emoji_fluent_151 = 2131231003;

    public static int apps_mobile_assets_emoji_fluent_152 = 2131231004;

    public static int apps_mobile_assets_emoji_fluent_153 = 2131231005;

    public static int apps_mobile_assets_emoji_fluent_154 = 2131231006;

    public static int apps_mobile_assets_emoji_fluent_155 = 2131231007;

    public static int apps_mobile_assets_emoji_fluent_156 = 2131231008;

    public static int apps_mobile_assets_emoji_fluent_157 = 2131231009;

    public static int apps_mobile_assets_emoji_fluent_158 = 2131231010;

    public static int apps_mobile_assets_emoji_fluent_159 = 2131231011;

    public static int apps_mobile_assets_emoji_fluent_160 = 2131231012;

    public static int apps_mobile_assets_emoji_fluent_161 = 2131231013;

    public static int apps_mobile_assets_emoji_fluent_162 = 2131231014;

    public static int apps_mobile_assets_emoji_fluent_163 = 2131231015;

    public static int apps_mobile_assets_emoji_fluent_164 = 2131231016;

    public static int apps_mobile_assets_emoji_fluent_165 = 2131231017;

    public static int apps_mobile_assets_emoji_fluent_166 = 2131231018;

    public static int apps_mobile_assets_emoji_fluent_167 = 2131231019;

    public static int apps_mobile_assets_emoji_fluent_168 = 2131231020;

    public static int apps_mobile_assets_emoji_fluent_169 = 2131231021;

    public static int apps_mobile_assets_emoji_fluent_170 = 2131231022;

    public static int apps_mobile_assets_emoji_fluent_171 = 2131231023;

    public static int apps_mobile_assets_emoji_fluent_172 = 2131231024;

    public static int apps_mobile_assets_emoji_fluent_173 = 2131231025;

    public static int apps_mobile_assets_emoji_fluent_174 = 2131231026;

    public static int apps_mobile_assets_emoji_fluent_175 = 2131231027;

    public static int apps_mobile_assets_emoji_fluent_176 = 2131231028;

    public static int apps_mobile_assets_emoji_fluent_177 = 2131231029;

    public static int apps_mobile_assets_emoji_fluent_178 = 2131231030;

    public static int apps_mobile_assets_emoji_fluent_179 = 2131231031;

    public static int apps_mobile_assets_emoji_fluent_180 = 2131231032;

    public static int apps_mobile_assets_emoji_fluent_181 = 2131231033;

    public static int apps_mobile_assets_emoji_fluent_182 = 2131231034;

    public static int apps_mobile_assets_emoji_fluent_183 = 2131231035;

    public static int apps_mobile_assets_emoji_fluent_184 = 2131231036;

    public static int apps_mobile_assets_emoji_fluent_185 = 2131231037;

    public static int apps_mobile_assets_emoji_fluent_186 = 2131231038;

    public static int apps_mobile_assets_emoji_fluent_187 = 2131231039;

    public static int apps_mobile_assets_emoji_fluent_188 = 2131231040;

    public static int apps_mobile_assets_emoji_fluent_189 = 2131231041;

    public static int apps_mobile_assets_emoji_fluent_190 = 2131231042;

    public static int apps_mobile_assets_emoji_fluent_191 = 2131231043;

    public static int apps_mobile_assets_emoji_fluent_192 = 2131231044;

    public static int apps_mobile_assets_emoji_fluent_193 = 2131231045;

    public static int apps_mobile_assets_emoji_fluent_194 = 2131231046;

    public static int apps_mobile_assets_emoji_fluent_195 = 2131231047;

    public static int apps_mobile_assets_emoji_fluent_196 = 2131231048;

    public static int apps_mobile_assets_emoji_fluent_197 = 2131231049;

    public static int apps_mobile_assets_emoji_fluent_198 = 2131231050;

    public static int apps_mobile_assets_emoji_fluent_199 = 2131231051;

    public static int apps_mobile_assets_emoji_fluent_200 = 2131231052;

    public static int apps_mobile_assets_icons_accountswitchring = 2131231053;

    public static int apps_mobile_assets_images_applock = 2131231054;

    public static int apps_mobile_assets_images_icon = 2131231055;

    public static int apps_mobile_assets_images_onboarding_onboard1login = 2131231056;

    public static int apps_mobile_assets_images_onboarding_onboard2private = 2131231057;

    public static int apps_mobile_assets_images_onboarding_onboard3identity = 2131231058;

    public static int apps_mobile_assets_images_onboarding_onboard4multidevice = 2131231059;

    public static int apps_mobile_assets_images_states_state2falogin = 2131231060;

    public static int apps_mobile_assets_images_states_state2famanage = 2131231061;

    public static int apps_mobile_assets_images_states_state2fasuccess = 2131231062;

    public static int apps_mobile_assets_images_states_stateblockedempty = 2131231063;

    public static int apps_mobile_assets_images_states_statecallconnecting = 2131231064;

    public static int apps_mobile_assets_images_states_statechatempty = 2131231065;

    public static int apps_mobile_assets_images_states_stateconferencejoining = 2131231066;

    public static int apps_mobile_assets_images_states_statecontactsempty = 2131231067;

    public static int apps_mobile_assets_images_states_stategroupcreatefailed = 2131231068;

    public static int apps_mobile_assets_images_states_stategroupcreating = 2131231069;

    public static int apps_mobile_assets_images_states_stateidentitycreating = 2131231070;

    public static int apps_mobile_assets_images_states_stateidentityfailed = 2131231071;

    public static int apps_mobile_assets_images_states_stateidentitysuccess = 2131231072;

    public static int apps_mobile_assets_images_states_statejoinrequestsempty = 2131231073;

    public static int apps_mobile_assets_images_states_stateloggingin = 2131231074;

    public static int apps_mobile_assets_images_states_statenetworkunsupported = 2131231075;

    public static int apps_mobile_assets_images_states_statepermissioncamera = 2131231076;

    public static int apps_mobile_assets_images_states_statepermissionmic = 2131231077;

    public static int apps_mobile_assets_images_states_statepermissionnotifications = 2131231078;

    public static int apps_mobile_assets_images_states_statepermissionphotos = 2131231079;

    public static int apps_mobile_assets_images_states_statepermissionvideo = 2131231080;

    public static int apps_mobile_assets_images_states_statesearchempty = 2131231081;

    public static int apps_mobile_assets_images_states_statewalletdetect = 2131231082;

    public static int apps_mobile_assets_images_states_statewalletsign = 2131231083;

    public static int apps_mobile_assets_images_states_statewalletunrecognized = 2131231084;

    public static int ic_launcher_background = 2131231228;

    public static int rn_edit_text_material = 2131231396;

    public static int splashscreen_logo = 2131231404;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427402;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;

    public static int ic_launcher_background = 2131755009;

    public static int ic_launcher_foreground = 2131755010;

    public static int ic_launcher_monochrome = 2131755011;

    public static int ic_launcher_round = 2131755012;
  }

  public static final class raw {
    private raw() {}

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131886080;

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131886081;

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131886082;

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131886083;

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131886084;

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131886085;

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131886086;

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131886087;

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131886088;

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131886089;

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131886090;

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131886091;

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131886092;

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131886093;

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131886094;

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131886095;

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131886096;

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131886097;

    public static int _appc05groupkeymr_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131886098;

    public static int _appc05groupkeymr_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131886099;

    public static int apps_mobile_assets_filepreview_passworderroreyeslash20 = 2131886100;

    public static int apps_mobile_assets_filepreview_passwordeye20 = 2131886101;

    public static int apps_mobile_assets_filepreview_passwordeyeslash20 = 2131886102;

    public static int apps_mobile_assets_filepreview_passwordprogress16 = 2131886103;

    public static int apps_mobile_assets_filepreview_previewfailurefile = 2131886104;

    public static int apps_mobile_assets_filepreview_unsupportedencryptionfile = 2131886105;

    public static int apps_mobile_assets_fonts_dragonpwmask = 2131886106;

    public static int apps_mobile_assets_fonts_notosansscbold = 2131886107;

    public static int apps_mobile_assets_fonts_notosansscmedium = 2131886108;

    public static int apps_mobile_assets_fonts_notosansscregular = 2131886109;

    public static int apps_mobile_assets_fonts_robotomonomedium = 2131886110;

    public static int apps_mobile_assets_fonts_robotomonoregular = 2131886111;

    public static int apps_mobile_assets_icons_mediadownload20 = 2131886112;

    public static int apps_mobile_assets_icons_mediatransfercross18 = 2131886113;

    public static int apps_mobile_assets_icons_viewerback32 = 2131886114;

    public static int apps_mobile_assets_images_states_statemediahubfileempty = 2131886115;

    public static int apps_mobile_assets_images_states_statemediahublinkempty = 2131886116;

    public static int apps_mobile_assets_images_states_statemediahubmediaempty = 2131886117;

    public static int elvinia_ca = 2131886118;

    public static int elvinia_root = 2131886119;

    public static int keep = 2131886121;

    public static int translate_dev = 2131886122;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951647;

    public static int expo_splash_screen_resize_mode = 2131951804;

    public static int expo_system_ui_user_interface_style = 2131951805;

    public static int gcm_defaultSenderId = 2131951825;

    public static int google_api_key = 2131951829;

    public static int google_app_id = 2131951830;

    public static int google_crash_reporting_api_key = 2131951831;

    public static int google_storage_bucket = 2131951832;

    public static int project_id = 2131952050;

    public static int react_native_dev_server_ip = 2131952054;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2132017165;

    public static int Theme_App_SplashScreen = 2132017803;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2132148234;
  }
}
