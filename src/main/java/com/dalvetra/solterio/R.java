package com.dalvetra.solterio;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int colorAccent = 2131099725;
        public static final int colorPrimary = 2131099726;
        public static final int colorPrimaryDark = 2131099727;
        public static final int ic_launcher_background = 2131099854;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131231108;
        public static final int ic_launcher_foreground = 2131231111;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131755010;
        public static final int ic_launcher_foreground = 2131755011;
        public static final int ic_launcher_round = 2131755017;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int accessibility_description = 2132017215;
        public static final int app_name = 2132017225;
        public static final int default_web_client_id = 2132017312;
        public static final int firebase_database_url = 2132017461;
        public static final int gcm_defaultSenderId = 2132017465;
        public static final int google_api_key = 2132017466;
        public static final int google_app_id = 2132017467;
        public static final int google_crash_reporting_api_key = 2132017468;
        public static final int google_storage_bucket = 2132017475;
        public static final int project_id = 2132017685;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2132082700;

        private style() {
        }
    }
}
