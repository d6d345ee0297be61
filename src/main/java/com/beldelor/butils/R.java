package com.beldelor.butils;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static final int app_name = 0x7f0e001c;
    }
    public static final class id {
        public static final int skipText = 0x7f0700de;
        public static final int subtitlesText = 0x7f0700ed;
        public static final int videoView = 0x7f070106;
        private id() {}
    }
    public static final class layout {
        public static final int full_screen_video_layout = 0x7f0a0024;
        private layout() {}
    }
}
