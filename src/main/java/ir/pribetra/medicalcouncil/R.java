package ir.pribetra.medicalcouncil;

public final class R {
    private R() { }

    public static final class mipmap {
        public static int ic_launcher = 2130903040;
        public static int ic_launcher_round = 2130903041;

        private mipmap() { }
    }

    public static final class drawable {
        public static int ic_complaint = 2130837504;
        public static int ic_doctors = 2130837505;
        public static int ic_feedback = 2130837506;
        public static int ic_gallery = 2130837507;
        public static int ic_home = 2130837508;
        public static int ic_news = 2130837509;
        public static int ic_services = 2130837510;
        public static int ic_update = 2130837511;
        public static int ic_user = 2130837512;
        public static int site_logo = 2130837513;
        public static int site_logo_exact = 2130837514;
        public static int site_logo_foreground = 2130837515;
        public static int splash_logo = 2130837516;

        private drawable() { }
    }

    public static final class string {
        public static int app_name = 2130968576;

        private string() { }
    }

    public static final class style {
        public static int AppTheme = 2131034112;

        private style() { }
    }

    public static final class color {
        public static int launcher_bg = 2130771968;

        private color() { }
    }
}
