package org.mibevio.spa.container;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int com_google_android_gms_fonts_certs = 2130903040;
        public static final int com_google_android_gms_fonts_certs_dev = 2130903041;
        public static final int com_google_android_gms_fonts_certs_prod = 2130903042;
        public static final int preloaded_fonts = 2130903043;

        private array() {
        }
    }

    public static final class color {
        public static final int black = 2131099681;
        public static final int blacktrans = 2131099682;
        public static final int blue = 2131099683;
        public static final int ic_launcher_background = 2131099755;
        public static final int white = 2131100266;

        private color() {
        }
    }

    public static final class dimen {
        public static final int fab_margin = 2131165328;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int bg_first_screen = 2131230835;
        public static final int ic_notification = 2131230879;
        public static final int launcher_foreground = 2131230880;
        public static final int logo_first_screen = 2131230881;

        private drawable() {
        }
    }

    public static final class font {
        public static final int bryantbold = 2131296256;
        public static final int bryantmedium = 2131296257;
        public static final int bryantregular = 2131296258;
        public static final int open_sans = 2131296259;

        private font() {
        }
    }

    public static final class id {
        public static final int bgImageView = 2131361887;
        public static final int firstScreen = 2131361982;
        public static final int frameLayout = 2131361993;
        public static final int joinButton = 2131362026;
        public static final int loginButton = 2131362041;
        public static final int logoImageView = 2131362042;
        public static final int textView2 = 2131362239;
        public static final int view = 2131362271;
        public static final int webview = 2131362280;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131558428;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;
        public static final int ic_launcher_foreground = 2131689473;
        public static final int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886108;
        public static final int default_web_client_id = 2131886138;
        public static final int firebase_database_url = 2131886145;
        public static final int gcm_defaultSenderId = 2131886146;
        public static final int google_api_key = 2131886147;
        public static final int google_app_id = 2131886148;
        public static final int google_crash_reporting_api_key = 2131886149;
        public static final int google_storage_bucket = 2131886150;
        public static final int project_id = 2131886248;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_ContainerApp = 2131952123;
        public static final int Theme_ContainerApp_AppBarOverlay = 2131952124;
        public static final int Theme_ContainerApp_NoActionBar = 2131952125;
        public static final int Theme_ContainerApp_PopupOverlay = 2131952126;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2132082688;
        public static final int data_extraction_rules = 2132082689;

        private xml() {
        }
    }
}
