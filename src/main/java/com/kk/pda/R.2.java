package com.kk.pda;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131623964;

        private string() {
        }
    }

    public static final class drawable {
        public static int ic_bar_pack = 2131165271;
        public static int ic_bar_pick = 2131165272;
        public static int ic_bar_return = 2131165273;
        public static int ic_bar_sale = 2131165274;
        public static int ic_bar_stock_in = 2131165275;
        public static int ic_bar_stock_out = 2131165276;

        private drawable() {
        }
    }

    public static final class xml {
        public static int file_provider_paths = 2131820544;
        public static int network_security_config = 2131820545;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_KkPda = 2131689741;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }
}
