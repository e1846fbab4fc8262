package com.jaltenex.store;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f020008;

        public static int ic_launcher_border = 0x7f020009;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;

        public static int ic_launcher_foreground = 0x7f040007;

        private drawable() {}
    }

    public static final class font {
        public static int vazirmatn_bold = 0x7f050000;

        public static int vazirmatn_medium = 0x7f050001;

        public static int vazirmatn_regular = 0x7f050002;

        public static int vazirmatn_semibold = 0x7f050003;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {}
    }

    public static final class plurals {
        public static int notify_updates_title = 0x7f0a0000;

        private plurals() {}
    }

    public static final class string {
        public static int account_browser_note = 0x7f0b0000;

        public static int account_cancelled_body = 0x7f0b0001;

        public static int account_cancelled_title = 0x7f0b0002;

        public static int account_close = 0x7f0b0003;

        public static int account_close_back = 0x7f0b013d;

        public static int account_close_body = 0x7f0b0004;

        public static int account_close_cancel = 0x7f0b0005;

        public static int account_close_confirm = 0x7f0b0006;

        public static int account_close_failed = 0x7f0b0007;

        public static int account_close_title = 0x7f0b0008;

        public static int account_create = 0x7f0b0009;

        public static int account_finishing = 0x7f0b000a;

        public static int account_notice_closed = 0x7f0b000b;

        public static int account_notice_lapsed = 0x7f0b000c;

        public static int account_notice_session_ended = 0x7f0b000d;

        public static int account_notice_signed_in = 0x7f0b000e;

        public static int account_notice_signed_out = 0x7f0b000f;

        public static int account_notice_signed_out_local = 0x7f0b0010;

        public static int account_opening = 0x7f0b0011;

        public static int account_problem_failed = 0x7f0b0012;

        public static int account_problem_gone = 0x7f0b0013;

        public static int account_problem_list_full = 0x7f0b0014;

        public static int account_problem_login_required = 0x7f0b0015;

        public static int account_problem_no_browser = 0x7f0b0016;

        public static int account_problem_refused = 0x7f0b0017;

        public static int account_problem_return_refused = 0x7f0b0018;

        public static int account_problem_state_invalid = 0x7f0b0019;

        public static int account_problem_storage = 0x7f0b001a;

        public static int account_problem_unavailable = 0x7f0b001b;

        public static int account_reopen = 0x7f0b001c;

        public static int account_session_until = 0x7f0b001d;

        public static int account_sign_in = 0x7f0b001e;

        public static int account_sign_in_cancel = 0x7f0b001f;

        public static int account_sign_out = 0x7f0b0020;

        public static int account_signed_in = 0x7f0b0021;

        public static int account_signed_out_body = 0x7f0b0022;

        public static int account_signed_out_title = 0x7f0b0023;

        public static int account_waiting_body = 0x7f0b0024;

        public static int account_waiting_title = 0x7f0b0025;

        public static int account_working = 0x7f0b0026;

        public static int already_installed = 0x7f0b0027;

        public static int app_name = 0x7f0b0029;

        public static int approved_on_date = 0x7f0b002a;

        public static int back = 0x7f0b002c;

        public static int badges_note = 0x7f0b002d;

        public static int badges_title = 0x7f0b002e;

        public static int blocked_by_system_body = 0x7f0b002f;

        public static int busy_body = 0x7f0b0030;

        public static int busy_list_body = 0x7f0b0031;

        public static int busy_title = 0x7f0b0032;

        public static int cancel_download = 0x7f0b003a;

        public static int cancelled_body = 0x7f0b003b;

        public static int cancelled_title = 0x7f0b003c;

        public static int catalogue_heading = 0x7f0b003d;

        public static int categories = 0x7f0b003e;

        public static int category_all = 0x7f0b003f;

        public static int channel_downloads = 0x7f0b0040;

        public static int channel_installs = 0x7f0b0041;

        public static int channel_updates = 0x7f0b0042;

        public static int conflict_body = 0x7f0b0045;

        public static int conflict_title = 0x7f0b0046;

        public static int detail_title = 0x7f0b004a;

        public static int details_unavailable_body = 0x7f0b004b;

        public static int details_unavailable_title = 0x7f0b004c;

        public static int dev_badge = 0x7f0b004d;

        public static int downgrade_body = 0x7f0b004e;

        public static int downgrade_title = 0x7f0b004f;

        public static int download_again = 0x7f0b0050;

        public static int download_background = 0x7f0b0051;

        public static int downloading = 0x7f0b0052;

        public static int empty = 0x7f0b0054;

        public static int error_code = 0x7f0b0055;

        public static int evidence_down = 0x7f0b0056;

        public static int evidence_loading = 0x7f0b0057;

        public static int fact_approved = 0x7f0b0058;

        public static int fact_category = 0x7f0b0059;

        public static int fact_languages = 0x7f0b005a;

        public static int fact_min_android = 0x7f0b005b;

        public static int fact_size = 0x7f0b005c;

        public static int fact_version = 0x7f0b005d;

        public static int featured_badge = 0x7f0b0061;

        public static int finding_row = 0x7f0b0062;

        public static int findings_incomplete = 0x7f0b0063;

        public static int findings_more = 0x7f0b0064;

        public static int findings_no_result = 0x7f0b0065;

        public static int findings_none = 0x7f0b0066;

        public static int findings_title = 0x7f0b0067;

        public static int first_party_badge = 0x7f0b0068;

        public static int handoff_body = 0x7f0b0069;

        public static int handoff_retry = 0x7f0b006a;

        public static int handoff_title = 0x7f0b006b;

        public static int hash_body = 0x7f0b006c;

        public static int hash_expected = 0x7f0b006d;

        public static int hash_received = 0x7f0b006e;

        public static int hash_title = 0x7f0b006f;

        public static int how_install_1 = 0x7f0b0070;

        public static int how_install_2 = 0x7f0b0071;

        public static int how_install_3 = 0x7f0b0072;

        public static int install = 0x7f0b0075;

        public static int install_failed_body = 0x7f0b0076;

        public static int install_failed_title = 0x7f0b0077;

        public static int install_named = 0x7f0b0078;

        public static int install_note = 0x7f0b0079;

        public static int installed_title = 0x7f0b007a;

        public static int interrupted_body = 0x7f0b007b;

        public static int interrupted_title = 0x7f0b007c;

        public static int language_switch = 0x7f0b007d;

        public static int load_more = 0x7f0b007e;

        public static int load_more_failed = 0x7f0b007f;

        public static int loading = 0x7f0b0080;

        public static int manifest_bad_body = 0x7f0b00ba;

        public static int manifest_bad_title = 0x7f0b00bb;

        public static int manifest_expired_body = 0x7f0b00bc;

        public static int manifest_expired_title = 0x7f0b00bd;

        public static int monetisation_line = 0x7f0b00be;

        public static int no = 0x7f0b00c0;

        public static int not_available = 0x7f0b00c1;

        public static int not_stated = 0x7f0b00c3;

        public static int notify_attention_body = 0x7f0b00c4;

        public static int notify_offer_action = 0x7f0b00c5;

        public static int notify_offer_body = 0x7f0b00c6;

        public static int notify_ready_body = 0x7f0b00c7;

        public static int offline_body = 0x7f0b00c8;

        public static int offline_title = 0x7f0b00c9;

        public static int other_download_body = 0x7f0b00ca;

        public static int other_download_title = 0x7f0b00cb;

        public static int package_label = 0x7f0b00cc;

        public static int permission_body = 0x7f0b00cd;

        public static int permission_open = 0x7f0b00ce;

        public static int permission_reason = 0x7f0b00cf;

        public static int permission_title = 0x7f0b00d0;

        public static int permissions_none = 0x7f0b00d1;

        public static int permissions_source = 0x7f0b00d2;

        public static int permissions_unavailable = 0x7f0b00d3;

        public static int privacy_collects = 0x7f0b00d4;

        public static int privacy_collects_none = 0x7f0b00d5;

        public static int privacy_declared = 0x7f0b00d6;

        public static int privacy_deletion = 0x7f0b00d7;

        public static int privacy_encrypted = 0x7f0b00d8;

        public static int privacy_note = 0x7f0b00d9;

        public static int privacy_shared = 0x7f0b00da;

        public static int publisher = 0x7f0b00db;

        public static int read_less = 0x7f0b00de;

        public static int read_more = 0x7f0b00df;

        public static int reconnected = 0x7f0b00e0;

        public static int reconnecting_body = 0x7f0b00e1;

        public static int reconnecting_title = 0x7f0b00e2;

        public static int report_action = 0x7f0b00e3;

        public static int report_cancel = 0x7f0b00e4;

        public static int report_close = 0x7f0b00e5;

        public static int report_count = 0x7f0b00e6;

        public static int report_detail_label = 0x7f0b00e7;

        public static int report_kind_label = 0x7f0b00e8;

        public static int report_not_available = 0x7f0b00e9;

        public static int report_optional = 0x7f0b013e;

        public static int report_privacy_hint = 0x7f0b00ea;

        public static int report_send = 0x7f0b00eb;

        public static int report_sending = 0x7f0b00ec;

        public static int report_sent = 0x7f0b00ed;

        public static int report_title = 0x7f0b00ee;

        public static int report_try_later = 0x7f0b00ef;

        public static int retry = 0x7f0b00f0;

        public static int save_app = 0x7f0b00f1;

        public static int saved_at = 0x7f0b00f2;

        public static int saved_empty_body = 0x7f0b00f3;

        public static int saved_empty_title = 0x7f0b00f4;

        public static int saved_failed_body = 0x7f0b00f5;

        public static int saved_failed_title = 0x7f0b00f6;

        public static int saved_remove = 0x7f0b00f7;

        public static int saved_remove_named = 0x7f0b00f8;

        public static int saved_title = 0x7f0b00f9;

        public static int saved_unavailable = 0x7f0b00fa;

        public static int scanned_badge = 0x7f0b00fb;

        public static int search_hint = 0x7f0b00fc;

        public static int section_about = 0x7f0b00fd;

        public static int section_how_install = 0x7f0b00fe;

        public static int section_permissions = 0x7f0b00ff;

        public static int section_permissions_plain = 0x7f0b0100;

        public static int section_privacy = 0x7f0b0101;

        public static int section_screenshots = 0x7f0b0102;

        public static int section_similar = 0x7f0b0103;

        public static int section_support = 0x7f0b0104;

        public static int section_technical = 0x7f0b0105;

        public static int section_whats_new = 0x7f0b0106;

        public static int sensitive_tag = 0x7f0b0108;

        public static int sign_in_to_save = 0x7f0b0109;

        public static int signer_body = 0x7f0b010a;

        public static int signer_title = 0x7f0b010b;

        public static int size_kb = 0x7f0b010c;

        public static int size_mb = 0x7f0b010d;

        public static int support_email = 0x7f0b0113;

        public static int support_hours = 0x7f0b0114;

        public static int support_website = 0x7f0b0115;

        public static int suspended_header = 0x7f0b0116;

        public static int suspended_more = 0x7f0b0117;

        public static int suspended_on = 0x7f0b0118;

        public static int suspended_uninstall = 0x7f0b0119;

        public static int tab_home = 0x7f0b011c;

        public static int tab_saved = 0x7f0b011d;

        public static int tab_search = 0x7f0b011e;

        public static int tab_updates = 0x7f0b011f;

        public static int tech_min_api = 0x7f0b0120;

        public static int tech_package = 0x7f0b0121;

        public static int tech_sha256 = 0x7f0b0122;

        public static int tech_signer = 0x7f0b0123;

        public static int tech_target_api = 0x7f0b0124;

        public static int tech_version_code = 0x7f0b0125;

        public static int unavailable_body = 0x7f0b0129;

        public static int unavailable_title = 0x7f0b012a;

        public static int unsave_app = 0x7f0b012b;

        public static int unsupported_body = 0x7f0b012c;

        public static int unsupported_title = 0x7f0b012d;

        public static int update_available = 0x7f0b012e;

        public static int update_hide = 0x7f0b012f;

        public static int update_hide_named = 0x7f0b0130;

        public static int updates_checking = 0x7f0b0131;

        public static int updates_last_check = 0x7f0b0132;

        public static int updates_none = 0x7f0b0133;

        public static int updates_partial = 0x7f0b0134;

        public static int updates_source = 0x7f0b0135;

        public static int verified_publisher = 0x7f0b0136;

        public static int verifying = 0x7f0b0137;

        public static int version_only = 0x7f0b0138;

        public static int version_size = 0x7f0b0139;

        public static int waiting_turn_body = 0x7f0b013a;

        public static int waiting_turn_title = 0x7f0b013b;

        public static int yes = 0x7f0b013c;

        private string() {}
    }

    public static final class style {
        public static int Theme_Hub = 0x7f0c000a;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0e0000;

        public static int network_security_config = 0x7f0e0002;

        private xml() {}
    }
}
