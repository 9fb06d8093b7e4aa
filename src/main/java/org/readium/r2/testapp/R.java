package org.readium.r2.testapp;

public final class R {
  private R() {}

  public static final class array {
    public static final int documentSelectorArray = 2130903043;

    private array() {}
  }

  public static final class color {
    public static final int colorBackgroundProgressBar = 2131099720;

    public static final int colorBackgroundTextProgressBar = 2131099724;

    public static final int colorProgressBar = 2131099802;

    public static final int colorTextProgressBar = 2131099851;

    public static final int white = 2131100687;

    private color() {}
  }

  public static final class dimen {
    public static final int daimajia_progress_reached_bar_height = 2131165299;

    public static final int daimajia_progress_text_offset = 2131165300;

    public static final int daimajia_progress_text_size = 2131165301;

    public static final int daimajia_progress_unreached_bar_height = 2131165302;

    private dimen() {}
  }

  public static final class drawable {
    public static final int background_action_mode = 2131230857;

    public static final int baseline_dashboard_24 = 2131230952;

    public static final int baseline_info_24 = 2131230958;

    public static final int baseline_local_library_24 = 2131230961;

    public static final int baseline_settings_24 = 2131230976;

    public static final int cover;

    public static final int ic_add_white_24dp = 2131231136;

    public static final int ic_baseline_arrow_forward_24 = 2131231149;

    public static final int ic_baseline_bookmark_24 = 2131231161;

    public static final int ic_baseline_close_24_r23 = 2131231169;

    public static final int ic_baseline_delete_24 = 2131231174;

    public static final int ic_baseline_edit_24 = 2131231181;

    public static final int ic_baseline_enhanced_encryption_24 = 2131231182;

    public static final int ic_baseline_headphones_24 = 2131231205;

    public static final int ic_baseline_pause_24;

    public static final int ic_baseline_play_arrow_24;

    public static final int ic_baseline_search_24_r23 = 2131231234;

    public static final int ic_launcher_xxxhdpi = 2131231318;

    public static final int ic_notch = 2131231326;

    public static final int ic_outline_format_size_24 = 2131231328;

    public static final int ic_outline_menu_24 = 2131231329;

    public static final int icon_overflow = 2131231374;

    public static final int outline_forward_30_24 = 2131231502;

    public static final int outline_replay_30_24 = 2131231503;

    public static final int repfr = 2131231512;

    public static final int selector_blue = 2131231523;

    public static final int selector_green = 2131231524;

    public static final int selector_purple = 2131231525;

    public static final int selector_red = 2131231526;

    public static final int selector_yellow = 2131231527;

    static {

      cover = 2131231026;

      ic_baseline_pause_24 = 2131231221;

      ic_baseline_play_arrow_24 = 2131231222;
    }

    private drawable() {}
  }

  public static final class id {
    public static final int about = 2131361811;

    public static final int action_navigation_catalog_list_to_navigation_catalog;

    public static final int action_navigation_catalog_self;

    public static final int action_navigation_catalog_to_navigation_catalog_detail;

    public static final int activity_container;

    public static final int annotation;

    public static final int back;

    public static final int blue;

    public static final int bookmark;

    public static final int bookmark_chapter;

    public static final int bookmark_item = 2131361930;

    public static final int bookmark_progression;

    public static final int bookmark_timestamp;

    public static final int bookshelf = 2131361933;

    public static final int bookshelf_addBookFab;

    public static final int bookshelf_bookList;

    public static final int bookshelf_cardView = 2131361936;

    public static final int bookshelf_coverImage;

    public static final int bookshelf_progressBar;

    public static final int bookshelf_titleText;

    public static final int catalogDetail_coverImage;

    public static final int catalogDetail_descriptionText;

    public static final int catalogDetail_downloadButton;

    public static final int catalogDetail_progressBar;

    public static final int catalogDetail_titleText;

    public static final int catalogFeed_addCatalogFab;

    public static final int catalogFeed_list;

    public static final int catalogList_button;

    public static final int catalogList_cardView = 2131362060;

    public static final int catalogList_coverImage;

    public static final int catalogList_titleText;

    public static final int catalogTitle;

    public static final int catalogUrl;

    public static final int catalog_GroupList;

    public static final int catalog_LinearLayout;

    public static final int catalog_NavigationList;

    public static final int catalog_ProgressBar;

    public static final int catalog_PublicationsList;

    public static final int catalogs = 2131362070;

    public static final int container = 2131362106;

    public static final int controls;

    public static final int copy;

    public static final int coverView;

    public static final int del;

    public static final int delete;

    public static final int drm;

    public static final int drm_button_renew;

    public static final int drm_button_return;

    public static final int drm_end;

    public static final int drm_label_actions;

    public static final int drm_start;

    public static final int drm_value_copies_left;

    public static final int drm_value_end;

    public static final int drm_value_issued;

    public static final int drm_value_license_type;

    public static final int drm_value_prints_left;

    public static final int drm_value_provider;

    public static final int drm_value_start;

    public static final int drm_value_state;

    public static final int drm_value_updated;

    public static final int footnote;

    public static final int fragment_reader_container;

    public static final int green;

    public static final int groupView_groupLinks;

    public static final int groupView_groupPublications;

    public static final int header = 2131362311;

    public static final int highlight;

    public static final int highlight_chapter;

    public static final int highlight_overflow;

    public static final int highlight_text;

    public static final int highlight_time_stamp;

    public static final int ib_close;

    public static final int indentation;

    public static final int itemRecycle_headerTitle;

    public static final int itemRecycle_moreButton;

    public static final int layoutReader;

    public static final int list_view;

    public static final int mobile_navigation = 2131362672;

    public static final int nav_host_fragment;

    public static final int nav_view;

    public static final int navigation_about;

    public static final int navigation_bookshelf;

    public static final int navigation_catalog = 2131362720;

    public static final int navigation_catalog_list;

    public static final int navigation_publication_detail = 2131362726;

    public static final int navigation_textView;

    public static final int negative;

    public static final int noResultLabel;

    public static final int notch;

    public static final int note;

    public static final int outline_pager;

    public static final int outline_tab_layout;

    public static final int overflow;

    public static final int overlay;

    public static final int playPause;

    public static final int playSpeed;

    public static final int positive;

    public static final int progressBar;

    public static final int publicationTitle;

    public static final int purple;

    public static final int quote;

    public static final int recyclerView;

    public static final int red;

    public static final int rl_custom_layout = 2131362866;

    public static final int search;

    public static final int search_overlay = 2131362900;

    public static final int search_recyclerView;

    public static final int select_text;

    public static final int settings;

    public static final int sidemark;

    public static final int skipBackward;

    public static final int skipForward;

    public static final int speed05;

    public static final int speed075;

    public static final int speed090;

    public static final int speed10;

    public static final int speed11;

    public static final int speed115;

    public static final int speed125;

    public static final int speed15;

    public static final int speed175;

    public static final int speed20;

    public static final int text;

    public static final int timelineBar;

    public static final int timelineDuration;

    public static final int timelinePosition;

    public static final int timer120;

    public static final int timer15;

    public static final int timer30;

    public static final int timer45;

    public static final int timer5;

    public static final int timer60;

    public static final int timer90;

    public static final int timerOff;

    public static final int toc;

    public static final int translate;

    public static final int tts;

    public static final int underline;

    public static final int volumeBar;

    public static final int yellow;

    static {

      action_navigation_catalog_list_to_navigation_catalog = 2131361866;

      action_navigation_catalog_self = 2131361867;

      action_navigation_catalog_to_navigation_catalog_detail = 2131361868;

      activity_container = 2131361874;

      annotation = 2131361903;

      back = 2131361913;

      blue = 2131361923;

      bookmark = 2131361928;

      bookmark_chapter = 2131361929;

      bookmark_progression = 2131361931;

      bookmark_timestamp = 2131361932;

      bookshelf_addBookFab = 2131361934;

      bookshelf_bookList = 2131361935;

      bookshelf_coverImage = 2131361937;

      bookshelf_progressBar = 2131361938;

      bookshelf_titleText = 2131361939;

      catalogDetail_coverImage = 2131362052;

      catalogDetail_descriptionText = 2131362053;

      catalogDetail_downloadButton = 2131362054;

      catalogDetail_progressBar = 2131362055;

      catalogDetail_titleText = 2131362056;

      catalogFeed_addCatalogFab = 2131362057;

      catalogFeed_list = 2131362058;

      catalogList_button = 2131362059;

      catalogList_coverImage = 2131362061;

      catalogList_titleText = 2131362062;

      catalogTitle = 2131362063;

      catalogUrl = 2131362064;

      catalog_GroupList = 2131362065;

      catalog_LinearLayout = 2131362066;

      catalog_NavigationList = 2131362067;

      catalog_ProgressBar = 2131362068;

      catalog_PublicationsList = 2131362069;

      controls = 2131362111;

      copy = 2131362116;

      coverView = 2131362120;

      del = 2131362143;

      delete = 2131362144;

      drm = 2131362173;

      drm_button_renew = 2131362174;

      drm_button_return = 2131362175;

      drm_end = 2131362176;

      drm_label_actions = 2131362177;

      drm_start = 2131362178;

      drm_value_copies_left = 2131362179;

      drm_value_end = 2131362180;

      drm_value_issued = 2131362181;

      drm_value_license_type = 2131362182;

      drm_value_prints_left = 2131362183;

      drm_value_provider = 2131362184;

      drm_value_start = 2131362185;

      drm_value_state = 2131362186;

      drm_value_updated = 2131362187;

      footnote = 2131362279;

      fragment_reader_container = 2131362284;

      green = 2131362298;

      groupView_groupLinks = 2131362300;

      groupView_groupPublications = 2131362301;

      highlight = 2131362317;

      highlight_chapter = 2131362319;

      highlight_overflow = 2131362320;

      highlight_text = 2131362321;

      highlight_time_stamp = 2131362322;

      ib_close = 2131362331;

      indentation = 2131362373;

      itemRecycle_headerTitle = 2131362383;

      itemRecycle_moreButton = 2131362384;

      layoutReader = 2131362549;

      list_view = 2131362629;

      nav_host_fragment = 2131362709;

      nav_view = 2131362711;

      navigation_about = 2131362712;

      navigation_bookshelf = 2131362719;

      navigation_catalog_list = 2131362721;

      navigation_textView = 2131362729;

      negative = 2131362730;

      noResultLabel = 2131362735;

      notch = 2131362742;

      note = 2131362743;

      outline_pager = 2131362772;

      outline_tab_layout = 2131362773;

      overflow = 2131362775;

      overlay = 2131362776;

      playPause = 2131362794;

      playSpeed = 2131362795;

      positive = 2131362798;

      progressBar = 2131362805;

      publicationTitle = 2131362822;

      purple = 2131362824;

      quote = 2131362825;

      recyclerView = 2131362843;

      red = 2131362856;

      search = 2131362891;

      search_recyclerView = 2131362902;

      select_text = 2131362908;

      settings = 2131362912;

      sidemark = 2131362921;

      skipBackward = 2131362925;

      skipForward = 2131362927;

      speed05 = 2131362942;

      speed075 = 2131362943;

      speed090 = 2131362944;

      speed10 = 2131362945;

      speed11 = 2131362946;

      speed115 = 2131362947;

      speed125 = 2131362948;

      speed15 = 2131362949;

      speed175 = 2131362950;

      speed20 = 2131362951;

      text = 2131363004;

      timelineBar = 2131363036;

      timelineDuration = 2131363037;

      timelinePosition = 2131363038;

      timer120 = 2131363039;

      timer15 = 2131363040;

      timer30 = 2131363041;

      timer45 = 2131363042;

      timer5 = 2131363043;

      timer60 = 2131363044;

      timer90 = 2131363045;

      timerOff = 2131363046;

      toc = 2131363051;

      translate = 2131363071;

      tts = 2131363079;

      underline = 2131363168;

      volumeBar = 2131363186;

      yellow = 2131363206;
    }

    private id() {}
  }

  public static final class layout {
    public static final int activity_main;

    public static final int activity_reader;

    public static final int add_catalog_dialog;

    public static final int fragment_about;

    public static final int fragment_audiobook;

    public static final int fragment_bookshelf;

    public static final int fragment_catalog;

    public static final int fragment_catalog_feed_list;

    public static final int fragment_drm_management;

    public static final int fragment_listview;

    public static final int fragment_outline;

    public static final int fragment_publication_detail;

    public static final int fragment_reader;

    public static final int fragment_search_30;

    public static final int item_group_view;

    public static final int item_recycle_book;

    public static final int item_recycle_bookmark;

    public static final int item_recycle_button;

    public static final int item_recycle_catalog;

    public static final int item_recycle_highlight;

    public static final int item_recycle_horizontal;

    public static final int item_recycle_navigation;

    public static final int item_recycle_search;

    public static final int popup_footnote;

    public static final int popup_note;

    public static final int section_header;

    public static final int view_action_mode;

    public static final int view_action_mode_reverse;

    static {

      activity_main = 2131558452;

      activity_reader = 2131558459;

      add_catalog_dialog = 2131558472;

      fragment_about = 2131558566;

      fragment_audiobook = 2131558568;

      fragment_bookshelf = 2131558578;

      fragment_catalog = 2131558579;

      fragment_catalog_feed_list = 2131558580;

      fragment_drm_management = 2131558583;

      fragment_listview = 2131558591;

      fragment_outline = 2131558596;

      fragment_publication_detail = 2131558597;

      fragment_reader = 2131558600;

      fragment_search_30 = 2131558605;

      item_group_view = 2131558618;

      item_recycle_book = 2131558619;

      item_recycle_bookmark = 2131558620;

      item_recycle_button = 2131558621;

      item_recycle_catalog = 2131558622;

      item_recycle_highlight = 2131558623;

      item_recycle_horizontal = 2131558624;

      item_recycle_navigation = 2131558625;

      item_recycle_search = 2131558626;

      popup_footnote = 2131558701;

      popup_note = 2131558702;

      section_header = 2131558714;

      view_action_mode = 2131558734;

      view_action_mode_reverse = 2131558735;
    }

    private layout() {}
  }

  public static final class menu {
    public static final int bottom_nav_menu = 2131689478;

    public static final int menu_action_mode;

    public static final int menu_bookmark;

    public static final int menu_reader;

    public static final int play_speed_menu;

    public static final int timer_menu;

    static {

      menu_action_mode = 2131689486;

      menu_bookmark = 2131689487;

      menu_reader = 2131689488;

      play_speed_menu = 2131689489;

      timer_menu = 2131689492;
    }

    private menu() {}
  }

  public static final class navigation {
    public static final int about = 2131820544;

    public static final int bookshelf = 2131820545;

    public static final int catalogs = 2131820546;

    public static final int navigation = 2131820548;

    private navigation() {}
  }

  public static final class plurals {
    public static final int lcp_error_license_status_revoked;

    static {

      lcp_error_license_status_revoked = 2131886082;
    }

    private plurals() {}
  }

  public static final class string {
    public static final int acknowledgements_french_state = 2132017179;

    public static final int acknowledgements_label = 2132017180;

    public static final int action_mode_menu_copy = 2132017182;

    public static final int action_mode_menu_highlight = 2132017183;

    public static final int action_mode_menu_note = 2132017184;

    public static final int action_mode_menu_quote = 2132017185;

    public static final int action_mode_menu_translate = 2132017186;

    public static final int action_mode_menu_underline = 2132017187;

    public static final int add_a_note = 2132017190;

    public static final int add_an_annotation = 2132017191;

    public static final int add_book;

    public static final int add_catalog;

    public static final int app_version = 2132017199;

    public static final int app_version_header = 2132017200;

    public static final int app_version_label = 2132017201;

    public static final int blue = 2132017204;

    public static final int bookmark_added;

    public static final int bookmark_exists;

    public static final int bookmarks_tab_label;

    public static final int bsd_license_label = 2132017214;

    public static final int bsd_license_label_accessible = 2132017215;

    public static final int cancel;

    public static final int catalog_detail_download_button = 2132017224;

    public static final int catalog_list_more = 2132017225;

    public static final int catalog_parse_error;

    public static final int chapter_page = 2132017227;

    public static final int close;

    public static final int confirm_delete_book_text;

    public static final int confirm_delete_book_title;

    public static final int confirm_delete_catalog_text;

    public static final int confirm_delete_catalog_title;

    public static final int contents_tab_label;

    public static final int copyright = 2132017260;

    public static final int copyright_label = 2132017261;

    public static final int cover_image = 2132017262;

    public static final int defaultValue;

    public static final int delete;

    public static final int delete_highlight_or_annotation = 2132017274;

    public static final int details;

    public static final int drm_information_header = 2132017279;

    public static final int drm_label_actions = 2132017280;

    public static final int drm_label_copies_left = 2132017281;

    public static final int drm_label_end = 2132017282;

    public static final int drm_label_issued = 2132017283;

    public static final int drm_label_license_type = 2132017284;

    public static final int drm_label_prints_left = 2132017285;

    public static final int drm_label_provider = 2132017286;

    public static final int drm_label_renew = 2132017287;

    public static final int drm_label_return = 2132017288;

    public static final int drm_label_rights = 2132017289;

    public static final int drm_label_start = 2132017290;

    public static final int drm_label_state = 2132017291;

    public static final int drm_label_updated = 2132017292;

    public static final int enter_title = 2132017297;

    public static final int enter_url;

    public static final int epubactivity_back = 2132017299;

    public static final int epubactivity_book_nav_options = 2132017300;

    public static final int epubactivity_drm_info = 2132017301;

    public static final int epubactivity_read_aloud_start = 2132017302;

    public static final int epubactivity_search = 2132017303;

    public static final int epubactivity_set_bookmark = 2132017304;

    public static final int epubactivity_settings = 2132017305;

    public static final int error_unexpected;

    public static final int failed_parsing_catalog;

    public static final int github_tab_label = 2132017388;

    public static final int github_tag = 2132017389;

    public static final int go_backward_30_seconds = 2132017390;

    public static final int go_forward_30_seconds = 2132017391;

    public static final int green = 2132017397;

    public static final int highlights_tab_label;

    public static final int import_error = 2132017406;

    public static final int import_publication_download_failed;

    public static final int import_publication_inconsistent_state;

    public static final int import_publication_no_acquisition;

    public static final int import_publication_success;

    public static final int import_publication_unable_add_pub_database;

    public static final int import_publication_unexpected_io_exception = 2132017412;

    public static final int invalid_title;

    public static final int invalid_url;

    public static final int landmarks_tab_label;

    public static final int lcp_error_container_file_not_found;

    public static final int lcp_error_container_open_failed;

    public static final int lcp_error_container_read_failed;

    public static final int lcp_error_container_write_failed;

    public static final int lcp_error_crl_fetching;

    public static final int lcp_error_decryption_content_decrypt_error;

    public static final int lcp_error_decryption_content_key_decrypt_error;

    public static final int lcp_error_license_integrity_certificate_revoked;

    public static final int lcp_error_license_integrity_invalid_certificate_signature;

    public static final int lcp_error_license_integrity_invalid_license_signature;

    public static final int lcp_error_license_integrity_invalid_license_signature_date;

    public static final int lcp_error_license_integrity_invalid_user_key_check;

    public static final int lcp_error_license_interaction_not_available;

    public static final int lcp_error_license_profile_not_supported;

    public static final int lcp_error_license_status_cancelled;

    public static final int lcp_error_license_status_expired;

    public static final int lcp_error_license_status_not_started;

    public static final int lcp_error_license_status_returned;

    public static final int lcp_error_network;

    public static final int lcp_error_parsing;

    public static final int lcp_error_parsing_license_document;

    public static final int lcp_error_parsing_malformed_json;

    public static final int lcp_error_parsing_status_document = 2132017442;

    public static final int lcp_error_renew_invalid_renewal_period;

    public static final int lcp_error_renew_renew_failed;

    public static final int lcp_error_renew_unexpected_server_error;

    public static final int lcp_error_return_already_returned_or_expired;

    public static final int lcp_error_return_return_failed;

    public static final int lcp_error_return_unexpected_server_error;

    public static final int lcp_error_runtime;

    public static final int lcp_error_unknown;

    public static final int missing_lcp_support;

    public static final int more_options = 2132017553;

    public static final int no_result = 2132017622;

    public static final int note = 2132017624;

    public static final int ok;

    public static final int opening_error = 2132017639;

    public static final int opening_publication_audio_engine_initialization;

    public static final int opening_publication_cannot_render;

    public static final int pagelist_tab_label;

    public static final int pitch_rate;

    public static final int play_or_pause = 2132017652;

    public static final int play_speed_0_5;

    public static final int play_speed_0_75;

    public static final int play_speed_0_90;

    public static final int play_speed_1_0;

    public static final int play_speed_1_1;

    public static final int play_speed_1_15;

    public static final int play_speed_1_25;

    public static final int play_speed_1_5;

    public static final int play_speed_1_75;

    public static final int play_speed_2_0;

    public static final int popup_delete_button = 2132017663;

    public static final int progression = 2132017664;

    public static final int publication_error_filesystem_forbidden;

    public static final int publication_error_filesystem_insufficient_space;

    public static final int publication_error_filesystem_not_found;

    public static final int publication_error_filesystem_unexpected;

    public static final int publication_error_incorrect_credentials = 2132017670;

    public static final int publication_error_invalid_publication;

    public static final int publication_error_network_forbidden;

    public static final int publication_error_network_not_found;

    public static final int publication_error_network_ssl_handshake;

    public static final int publication_error_network_timeout;

    public static final int publication_error_network_unexpected;

    public static final int publication_error_network_unreachable;

    public static final int publication_error_out_of_memory;

    public static final int publication_error_restricted;

    public static final int publication_error_scheme_not_supported;

    public static final int publication_error_unexpected;

    public static final int publication_error_unsupported_asset;

    public static final int purple = 2132017683;

    public static final int reader_error = 2132017688;

    public static final int red = 2132017702;

    public static final int repfr = 2132017703;

    public static final int return_button;

    public static final int return_publication;

    public static final int save;

    public static final int search_error_cancelled = 2132017714;

    public static final int search_error_not_searchable;

    public static final int search_error_other;

    public static final int seek_bar = 2132017721;

    public static final int share;

    public static final int speed_rate;

    public static final int timer_off;

    public static final int timer_off_opt_120;

    public static final int timer_off_opt_15;

    public static final int timer_off_opt_30;

    public static final int timer_off_opt_45;

    public static final int timer_off_opt_5;

    public static final int timer_off_opt_60;

    public static final int timer_off_opt_90;

    public static final int timer_off_opt_off;

    public static final int timestamp = 2132017767;

    public static final int title_about = 2132017768;

    public static final int title_bookshelf = 2132017876;

    public static final int title_catalogs = 2132017883;

    public static final int title_copy_error;

    public static final int title_copy_success;

    public static final int title_fragment_drm_management;

    public static final int title_translate_not_found_app;

    public static final int tts_error_initialization;

    public static final int tts_error_language_support_incomplete;

    public static final int tts_error_network;

    public static final int tts_error_other;

    public static final int tts_next;

    public static final int tts_pause;

    public static final int tts_play;

    public static final int tts_previous;

    public static final int tts_settings;

    public static final int tts_stop;

    public static final int tts_voice;

    public static final int usersettings_cp_alignment;

    public static final int usersettings_cp_background_color;

    public static final int usersettings_cp_clear = 2132018338;

    public static final int usersettings_cp_columns;

    public static final int usersettings_cp_dark;

    public static final int usersettings_cp_darken;

    public static final int usersettings_cp_dawn;

    public static final int usersettings_cp_document = 2132018343;

    public static final int usersettings_cp_ebook = 2132018344;

    public static final int usersettings_cp_fit;

    public static final int usersettings_cp_font_size;

    public static final int usersettings_cp_font_weight;

    public static final int usersettings_cp_high_contrast_dark;

    public static final int usersettings_cp_high_contrast_sepia;

    public static final int usersettings_cp_horizontal;

    public static final int usersettings_cp_image_filter;

    public static final int usersettings_cp_increase_legibility = 2132018352;

    public static final int usersettings_cp_invert;

    public static final int usersettings_cp_language;

    public static final int usersettings_cp_light;

    public static final int usersettings_cp_line_height;

    public static final int usersettings_cp_manga = 2132018357;

    public static final int usersettings_cp_offset;

    public static final int usersettings_cp_page_margins;

    public static final int usersettings_cp_page_spacing;

    public static final int usersettings_cp_paragraph_indent;

    public static final int usersettings_cp_paragraph_spacing;

    public static final int usersettings_cp_presets;

    public static final int usersettings_cp_publisher_styles;

    public static final int usersettings_cp_reading_progression;

    public static final int usersettings_cp_reset;

    public static final int usersettings_cp_scroll;

    public static final int usersettings_cp_scroll_axis;

    public static final int usersettings_cp_sepia;

    public static final int usersettings_cp_spread;

    public static final int usersettings_cp_swiping_on_scroll;

    public static final int usersettings_cp_text_color;

    public static final int usersettings_cp_text_normalization;

    public static final int usersettings_cp_theme;

    public static final int usersettings_cp_truyenfull1;

    public static final int usersettings_cp_truyenfull2;

    public static final int usersettings_cp_truyenfull3;

    public static final int usersettings_cp_truyenfull4;

    public static final int usersettings_cp_truyenfull5;

    public static final int usersettings_cp_truyenfull6;

    public static final int usersettings_cp_truyenfull7;

    public static final int usersettings_cp_truyenfull8;

    public static final int usersettings_cp_truyenfull9;

    public static final int usersettings_cp_type_scale = 2132018384;

    public static final int usersettings_cp_typeface;

    public static final int usersettings_cp_user_settings;

    public static final int usersettings_cp_vertical;

    public static final int usersettings_cp_vertical_text;

    public static final int volume = 2132018389;

    public static final int yellow = 2132018392;

    public static final int zero = 2132018393;

    static {

      add_book = 2132017192;

      add_catalog = 2132017193;

      bookmark_added = 2132017205;

      bookmark_exists = 2132017206;

      bookmarks_tab_label = 2132017207;

      cancel = 2132017223;

      catalog_parse_error = 2132017226;

      close = 2132017232;

      confirm_delete_book_text = 2132017254;

      confirm_delete_book_title = 2132017255;

      confirm_delete_catalog_text = 2132017256;

      confirm_delete_catalog_title = 2132017257;

      contents_tab_label = 2132017258;

      defaultValue = 2132017268;

      delete = 2132017273;

      details = 2132017276;

      enter_url = 2132017298;

      error_unexpected = 2132017314;

      failed_parsing_catalog = 2132017374;

      highlights_tab_label = 2132017399;

      import_publication_download_failed = 2132017407;

      import_publication_inconsistent_state = 2132017408;

      import_publication_no_acquisition = 2132017409;

      import_publication_success = 2132017410;

      import_publication_unable_add_pub_database = 2132017411;

      invalid_title = 2132017416;

      invalid_url = 2132017417;

      landmarks_tab_label = 2132017419;

      lcp_error_container_file_not_found = 2132017420;

      lcp_error_container_open_failed = 2132017421;

      lcp_error_container_read_failed = 2132017422;

      lcp_error_container_write_failed = 2132017423;

      lcp_error_crl_fetching = 2132017424;

      lcp_error_decryption_content_decrypt_error = 2132017425;

      lcp_error_decryption_content_key_decrypt_error = 2132017426;

      lcp_error_license_integrity_certificate_revoked = 2132017427;

      lcp_error_license_integrity_invalid_certificate_signature = 2132017428;

      lcp_error_license_integrity_invalid_license_signature = 2132017429;

      lcp_error_license_integrity_invalid_license_signature_date = 2132017430;

      lcp_error_license_integrity_invalid_user_key_check = 2132017431;

      lcp_error_license_interaction_not_available = 2132017432;

      lcp_error_license_profile_not_supported = 2132017433;

      lcp_error_license_status_cancelled = 2132017434;

      lcp_error_license_status_expired = 2132017435;

      lcp_error_license_status_not_started = 2132017436;

      lcp_error_license_status_returned = 2132017437;

      lcp_error_network = 2132017438;

      lcp_error_parsing = 2132017439;

      lcp_error_parsing_license_document = 2132017440;

      lcp_error_parsing_malformed_json = 2132017441;

      lcp_error_renew_invalid_renewal_period = 2132017443;

      lcp_error_renew_renew_failed = 2132017444;

      lcp_error_renew_unexpected_server_error = 2132017445;

      lcp_error_return_already_returned_or_expired = 2132017446;

      lcp_error_return_return_failed = 2132017447;

      lcp_error_return_unexpected_server_error = 2132017448;

      lcp_error_runtime = 2132017449;

      lcp_error_unknown = 2132017450;

      missing_lcp_support = 2132017552;

      ok = 2132017637;

      opening_publication_audio_engine_initialization = 2132017640;

      opening_publication_cannot_render = 2132017641;

      pagelist_tab_label = 2132017642;

      pitch_rate = 2132017650;

      play_speed_0_5 = 2132017653;

      play_speed_0_75 = 2132017654;

      play_speed_0_90 = 2132017655;

      play_speed_1_0 = 2132017656;

      play_speed_1_1 = 2132017657;

      play_speed_1_15 = 2132017658;

      play_speed_1_25 = 2132017659;

      play_speed_1_5 = 2132017660;

      play_speed_1_75 = 2132017661;

      play_speed_2_0 = 2132017662;

      publication_error_filesystem_forbidden = 2132017666;

      publication_error_filesystem_insufficient_space = 2132017667;

      publication_error_filesystem_not_found = 2132017668;

      publication_error_filesystem_unexpected = 2132017669;

      publication_error_invalid_publication = 2132017671;

      publication_error_network_forbidden = 2132017672;

      publication_error_network_not_found = 2132017673;

      publication_error_network_ssl_handshake = 2132017674;

      publication_error_network_timeout = 2132017675;

      publication_error_network_unexpected = 2132017676;

      publication_error_network_unreachable = 2132017677;

      publication_error_out_of_memory = 2132017678;

      publication_error_restricted = 2132017679;

      publication_error_scheme_not_supported = 2132017680;

      publication_error_unexpected = 2132017681;

      publication_error_unsupported_asset = 2132017682;

      return_button = 2132017704;

      return_publication = 2132017705;

      save = 2132017713;

      search_error_not_searchable = 2132017715;

      search_error_other = 2132017716;

      share = 2132017723;

      speed_rate = 2132017728;

      timer_off = 2132017758;

      timer_off_opt_120 = 2132017759;

      timer_off_opt_15 = 2132017760;

      timer_off_opt_30 = 2132017761;

      timer_off_opt_45 = 2132017762;

      timer_off_opt_5 = 2132017763;

      timer_off_opt_60 = 2132017764;

      timer_off_opt_90 = 2132017765;

      timer_off_opt_off = 2132017766;

      title_copy_error = 2132017925;

      title_copy_success = 2132017926;

      title_fragment_drm_management = 2132017989;

      title_translate_not_found_app = 2132018283;

      tts_error_initialization = 2132018315;

      tts_error_language_support_incomplete = 2132018316;

      tts_error_network = 2132018317;

      tts_error_other = 2132018318;

      tts_next = 2132018319;

      tts_pause = 2132018320;

      tts_play = 2132018321;

      tts_previous = 2132018322;

      tts_settings = 2132018323;

      tts_stop = 2132018324;

      tts_voice = 2132018325;

      usersettings_cp_alignment = 2132018336;

      usersettings_cp_background_color = 2132018337;

      usersettings_cp_columns = 2132018339;

      usersettings_cp_dark = 2132018340;

      usersettings_cp_darken = 2132018341;

      usersettings_cp_dawn = 2132018342;

      usersettings_cp_fit = 2132018345;

      usersettings_cp_font_size = 2132018346;

      usersettings_cp_font_weight = 2132018347;

      usersettings_cp_high_contrast_dark = 2132018348;

      usersettings_cp_high_contrast_sepia = 2132018349;

      usersettings_cp_horizontal = 2132018350;

      usersettings_cp_image_filter = 2132018351;

      usersettings_cp_invert = 2132018353;

      usersettings_cp_language = 2132018354;

      usersettings_cp_light = 2132018355;

      usersettings_cp_line_height = 2132018356;

      usersettings_cp_offset = 2132018358;

      usersettings_cp_page_margins = 2132018359;

      usersettings_cp_page_spacing = 2132018360;

      usersettings_cp_paragraph_indent = 2132018361;

      usersettings_cp_paragraph_spacing = 2132018362;

      usersettings_cp_presets = 2132018363;

      usersettings_cp_publisher_styles = 2132018364;

      usersettings_cp_reading_progression = 2132018365;

      usersettings_cp_reset = 2132018366;

      usersettings_cp_scroll = 2132018367;

      usersettings_cp_scroll_axis = 2132018368;

      usersettings_cp_sepia = 2132018369;

      usersettings_cp_spread = 2132018370;

      usersettings_cp_swiping_on_scroll = 2132018371;

      usersettings_cp_text_color = 2132018372;

      usersettings_cp_text_normalization = 2132018373;

      usersettings_cp_theme = 2132018374;

      usersettings_cp_truyenfull1 = 2132018375;

      usersettings_cp_truyenfull2 = 2132018376;

      usersettings_cp_truyenfull3 = 2132018377;

      usersettings_cp_truyenfull4 = 2132018378;

      usersettings_cp_truyenfull5 = 2132018379;

      usersettings_cp_truyenfull6 = 2132018380;

      usersettings_cp_truyenfull7 = 2132018381;

      usersettings_cp_truyenfull8 = 2132018382;

      usersettings_cp_truyenfull9 = 2132018383;

      usersettings_cp_typeface = 2132018385;

      usersettings_cp_user_settings = 2132018386;

      usersettings_cp_vertical = 2132018387;

      usersettings_cp_vertical_text = 2132018388;
    }

    private string() {}
  }

  public static final class style {
    public static final int AppTheme = 2132082702;

    public static final int AppTheme_NoActionBar = 2132082706;

    public static final int TabWidgetTheme = 2132083174;

    public static final int ThemeMyAppReaderAudio = 2132083417;

    public static final int ThemeMyAppReaderEpub;

    public static final int ThemeOverlay_App_TabWidget_Readium = 2132083427;

    public static final int customTabLayout = 2132083941;

    static {

      ThemeMyAppReaderEpub = 2132083418;
    }

    private style() {}
  }

  public static final class xml {
    public static final int network_security_config = 2132213765;

    private xml() {}
  }
}
