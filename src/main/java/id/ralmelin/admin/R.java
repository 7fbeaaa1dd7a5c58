package id.ralmelin.admin;

public final class R {
    private R() {}

    public static final class color {
        public static int ralmelin_icon_bg = 0x7f02000f;
        public static int ralmelin_sky_500 = 0x7f020010;
        public static int ralmelin_sky_600 = 0x7f020011;
        public static int ralmelin_slate_50 = 0x7f020012;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground_img = 0x7f04001c;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0001;

        private xml() {}
    }
}
