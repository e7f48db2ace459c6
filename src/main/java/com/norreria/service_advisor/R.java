package com.norreria.service_advisor;

public final class R {

    public static final class mipmap {
        public static int ic_hhm = 2131623936;
        public static int ic_hhm_foreground = 2131623937;
        public static int ic_hhm_round = 2131623938;
        public static int ic_hrm = 2131623939;
        public static int ic_hrm_foreground = 2131623940;
        public static int ic_hrm_round = 2131623941;
        public static int ic_launcher = 2131623942;
        public static int ic_launcher_round = 2131623943;
        public static int ic_nra = 2131623944;
        public static int ic_nra_foreground = 2131623945;
        public static int ic_nra_round = 2131623946;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_barcode_scanner = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_main2 = 2131427358;
        public static int activity_main3 = 2131427359;

        private layout() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ic_hhm_background = 2131034219;
        public static int ic_hrm_background = 2131034220;
        public static int white = 2131034899;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165352;
        public static int ic_launcher_foreground = 2131165353;
        public static int ic_nra_background = 2131165361;

        private drawable() {
        }
    }

    public static final class id {
        public static int barcode_text = 2131230812;
        public static int btnRet = 2131230824;
        public static int judul = 2131230965;
        public static int progressBar2 = 2131231094;
        public static int progressBar3 = 2131231095;
        public static int surface_view = 2131231173;
        public static int webView = 2131231237;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int def_url = 2131755037;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Service_advisor = 2131820664;
        public static int Theme_Service_advisor = 2131821173;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }

    private R() {
    }
}
