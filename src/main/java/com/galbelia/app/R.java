package com.galbelia.app;

public final class R {

    private R() {}

    public static final class drawable {

        public static int cat_developer_working = 0x7f050001;

        public static int ic_splash_logo = 0x7f050059;

        public static int ic_transparent = 0x7f05005a;

        public static int only_text = 0x7f050068;

        public static int thank_you_rose = 0x7f050069;

        private drawable() {}
    }

    public static final class font {

        public static int moderniz = 0x7f060000;

        public static int dancing_regular = 0x7f060001;

        private font() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0a0000;

        public static int ic_launcher_background = 0x7f0a0001;

        public static int ic_launcher_foreground = 0x7f0a0002;

        public static int ic_launcher_round = 0x7f0a0003;

        public static int ic_launcher_round_foreground = 0x7f0a0004;

        private mipmap() {}
    }

    public static final class style {

        public static int Theme_App_Starting = 0x7f0d002f;

        private style() {}
    }
}
