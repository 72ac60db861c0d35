package com.evsadex.find;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165300;
        public static int ic_launcher_foreground = 2131165301;
        public static int splash = 2131165316;
    }

    public static final class color {
        private color() {}

        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int find_bg = 2131034175;
        public static int ic_launcher_background = 2131034180;
        public static int splash_background = 2131034209;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class raw {
        private raw() {}

        public static int find_ring = 2131558400;
    }

    public static final class layout {
        private layout() {}

        public static int activity_find_incoming = 2131427356;
        public static int activity_main = 2131427357;
    }

    public static final class id {
        private id() {}

        public static int find_incoming_stop = 2131230816;
        public static int find_incoming_title = 2131230817;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int find_incoming_channel = 2131623992;
        public static int find_incoming_message = 2131623993;
        public static int find_incoming_stop = 2131623994;
        public static int gcm_defaultSenderId = 2131623995;
        public static int google_api_key = 2131623996;
        public static int google_app_id = 2131623997;
        public static int google_crash_reporting_api_key = 2131623998;
        public static int google_storage_bucket = 2131623999;
        public static int package_name = 2131624001;
        public static int project_id = 2131624002;
        public static int title_activity_main = 2131624005;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131820544;
        public static int file_paths = 2131820545;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
        public static int AppTheme_FindIncoming = 2131689478;
        public static int AppTheme_NoActionBar = 2131689479;
        public static int AppTheme_NoActionBarLaunch = 2131689480;
    }
}
