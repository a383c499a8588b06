package com.dalvetra.libwechat;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int imgQrCode = 2131362242;

        private id() {
        }
    }

    public static final class layout {
        public static final int dlg_qrcode = 2131558468;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2132017225;

        private string() {
        }
    }
}
