package com.quaderia.androidtvvpn;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int banner = 2131034112;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131296256;
    }
    public static final class string {
        private string() {}
        public static int action_configure = 2131361792;
        public static int action_privacy_policy = 2131361793;
        public static int action_select = 2131361794;
        public static int action_speed_test = 2131361795;
        public static int action_terms_of_use = 2131361796;
        public static int app_name = 2131361798;
        public static int btn_close = 2131361803;
        public static int btn_connect = 2131361804;
        public static int btn_later = 2131361805;
        public static int btn_logout = 2131361806;
        public static int btn_update = 2131361807;
        public static int coming_soon = 2131361818;
        public static int error_generic = 2131361854;
        public static int error_network = 2131361855;
        public static int error_not_authorized = 2131361856;
        public static int label_data_protected = 2131361860;
        public static int label_duration = 2131361861;
        public static int label_expires = 2131361862;
        public static int label_ip = 2131361863;
        public static int label_location = 2131361864;
        public static int label_protocol = 2131361865;
        public static int label_total_lifetime = 2131361866;
        public static int label_version = 2131361867;
        public static int no_apps_found = 2131361870;
        public static int no_servers_found = 2131361871;
        public static int notification_channel_description = 2131361873;
        public static int notification_channel_name = 2131361874;
        public static int notification_content_text = 2131361875;
        public static int optimized_for_prefix = 2131361878;
        public static int optimized_streaming = 2131361879;
        public static int ping_format = 2131361880;
        public static int ping_measuring = 2131361881;
        public static int search_apps = 2131361884;
        public static int section_account = 2131361886;
        public static int section_general = 2131361887;
        public static int section_legal = 2131361888;
        public static int section_security = 2131361889;
        public static int section_tools = 2131361890;
        public static int setting_autoconnect = 2131361892;
        public static int setting_autoconnect_desc = 2131361893;
        public static int setting_kill_switch = 2131361894;
        public static int setting_kill_switch_desc = 2131361895;
        public static int setting_split_tunneling = 2131361896;
        public static int setting_split_tunneling_desc = 2131361897;
        public static int setting_split_tunneling_summary = 2131361898;
        public static int status_connected = 2131361901;
        public static int status_connecting = 2131361902;
        public static int status_disconnected = 2131361903;
        public static int status_error = 2131361904;
        public static int streaming_optimized_title = 2131361905;
        public static int subtitle_split_tunneling = 2131361906;
        public static int tap_to_connect = 2131361910;
        public static int tap_to_disconnect = 2131361911;
        public static int terms_of_use_content = 2131361913;
        public static int terms_of_use_title = 2131361914;
        public static int title_select_location = 2131361927;
        public static int title_settings = 2131361928;
        public static int title_split_tunneling = 2131361929;
        public static int update_available_message = 2131361932;
        public static int update_available_title = 2131361933;
    }
    public static final class style {
        private style() {}
        public static int Theme_AndroidTVVPN = 2131427336;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
    }
}
