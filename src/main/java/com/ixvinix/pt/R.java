package com.ixvinix.pt;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int background_gradual = 2131165309;
        public static final int icon_sound_off = 2131165371;
        public static final int icon_sound_on = 2131165372;

        private drawable() {}
    }

    public static final class id {
        public static final int container_videoOption = 2131230843;
        public static final int container_videoView = 2131230844;
        public static final int gradualView = 2131230921;
        public static final int imageView = 2131230941;
        public static final int iv_volume = 2131230949;
        public static final int tv_ad_info = 2131231223;
        public static final int tv_count = 2131231224;
        public static final int videoView = 2131231230;

        private id() {}
    }

    public static final class layout {
        public static final int twm_mediaview = 2131427475;

        private layout() {}
    }

    public static final class string {
        public static final int adsize_warning = 2131820624;
        public static final int app_name = 2131820628;
        public static final int default_call_to_action = 2131820667;
        public static final int logo_name = 2131820691;
        public static final int permission_warning = 2131820814;

        private string() {}
    }

    public static final class style {
        public static final int Theme_TAMedia_Translucent = 2131886753;

        private style() {}
    }

    public static final class styleable {
        public static final int[] TWMMediaView = new int[0];

        private styleable() {}
    }
}
