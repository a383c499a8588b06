package com.dalvetra.libgoogle;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 0x7f140049;
        public static final int cancel = 0x7f140077;
        public static final int force_sign_out = 0x7f140136;
        public static final int google_login_cancelled;
        public static final int google_login_clear_data;
        public static final int google_login_failed;
        public static final int google_login_failed_try_again;
        public static final int google_login_init_failed;
        public static final int google_sign_in_recovery_toast = 0x7f140142;

        static {
            google_login_cancelled = 0x7f14013d;
            google_login_clear_data = 0x7f14013e;
            google_login_failed = 0x7f14013f;
            google_login_failed_try_again = 0x7f140140;
            google_login_init_failed = 0x7f140141;
        }

        private string() {}
    }
}
