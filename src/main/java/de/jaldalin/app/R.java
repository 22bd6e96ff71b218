package de.jaldalin.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_mail = 0x7f07005d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0c0000;
        public static int ic_launcher_fg    = 0x7f0c0001;
        public static int ic_logo_origami   = 0x7f0c0006;
        public static int ic_logo_stempel   = 0x7f0c000a;
        public static int ic_logo_balu      = 0x7f0c0002;
        public static int ic_logo_leuchten  = 0x7f0c0004;
        public static int ic_logo_siegel    = 0x7f0c0008;
        public static int ic_logo_origami_fg  = 0x7f0c0007;
        public static int ic_logo_stempel_fg  = 0x7f0c000b;
        public static int ic_logo_balu_fg     = 0x7f0c0003;
        public static int ic_logo_leuchten_fg = 0x7f0c0005;
        public static int ic_logo_siegel_fg   = 0x7f0c0009;
    }

    public static final class color {
        private color() {}
        public static int app_bg = 0x7f05001d;
        public static int ic_bg  = 0x7f050036;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f100000;
    }

    public static final class style {
        private style() {}
        public static int Theme_JaldaLin = 0x7f0e010a;
    }
}
