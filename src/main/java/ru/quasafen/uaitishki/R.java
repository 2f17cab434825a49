package ru.quasafen.uaitishki;

public final class R {
    private R() {}

    public static final class color {
        public static int bg_badge = 2131034145;
        public static int bg_overlay = 2131034146;
        public static int bg_primary = 2131034147;
        public static int bg_surface = 2131034148;
        public static int bg_toolbar = 2131034149;
        public static int brand_green = 2131034150;
        public static int brand_green_dark = 2131034151;
        public static int button_text = 2131034160;
        public static int offline_banner_bg = 2131034871;
        public static int progress_track = 2131034880;
        public static int text_primary = 2131034893;
        public static int text_secondary = 2131034894;

        private color() {}
    }

    public static final class drawable {
        public static int app_logo = 2131165303;
        public static int app_logo_main = 2131165304;
        public static int app_logo_square = 2131165305;
        public static int banner = 2131165308;
        public static int ic_launcher_background = 2131165334;
        public static int ic_launcher_foreground = 2131165335;
        public static int ic_launcher_monochrome = 2131165336;

        private drawable() {}
    }

    public static final class id {
        public static int bottomToolbar = 2131230807;
        public static int btnBack = 2131230809;
        public static int btnHome = 2131230810;
        public static int btnHomeToolbar = 2131230811;
        public static int btnRefresh = 2131230812;
        public static int btnRetry = 2131230813;
        public static int customViewContainer = 2131230844;
        public static int errorGroup = 2131230883;
        public static int errorSubtitle = 2131230884;
        public static int errorTitle = 2131230885;
        public static int loadingOverlay = 2131230943;
        public static int loadingTitle = 2131230944;
        public static int logoImage = 2131230945;
        public static int offlineBanner = 2131231020;
        public static int pageProgress = 2131231039;
        public static int swipeRefresh = 2131231123;
        public static int tvBadge = 2131231173;
        public static int tvHint = 2131231174;
        public static int webView = 2131231187;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int action_back = 2131689499;
        public static int action_external = 2131689500;
        public static int action_refresh = 2131689501;
        public static int app_name = 2131689503;
        public static int error_subtitle = 2131689524;
        public static int error_title = 2131689525;
        public static int hint_dpad = 2131689530;
        public static int loading_text = 2131689533;
        public static int loading_tv_text = 2131689534;
        public static int offline_subtitle = 2131689635;
        public static int offline_title = 2131689636;
        public static int open_main = 2131689637;
        public static int retry = 2131689643;
        public static int site_unavailable = 2131689650;

        private string() {}
    }

    public static final class style {
        public static int Theme_UAITishki = 2131755646;
        public static int UaitishkiButton = 2131755761;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int network_security_config = 2131886082;

        private xml() {}
    }
}
