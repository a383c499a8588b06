package com.dalvetra.libkakao;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2132017225;
        public static final int kakao_share_view_app = 2132017497;
        public static final int kakao_share_view_web = 2132017498;

        private string() {
        }
    }
}
