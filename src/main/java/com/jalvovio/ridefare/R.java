package com.jalvovio.ridefare;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020007;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int teal_200 = 0x7f02000a;
        public static int teal_700 = 0x7f02000b;
        public static int white = 0x7f02000e;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int add = 0x7f090000;
        public static int add_template = 0x7f090001;
        public static int app_name = 0x7f090003;
        public static int apply_rate = 0x7f090004;
        public static int back = 0x7f090005;
        public static int base_distance_km = 0x7f090006;
        public static int base_fare = 0x7f090007;
        public static int base_fare_yuan = 0x7f090008;
        public static int base_pricing = 0x7f090009;
        public static int cancel = 0x7f090011;
        public static int cancel_rate = 0x7f090012;
        public static int cap_amount_yuan = 0x7f090013;
        public static int check_update = 0x7f090014;
        public static int coverage_warning_message = 0x7f090017;
        public static int coverage_warning_title = 0x7f090018;
        public static int delete = 0x7f09001b;
        public static int discount_applied = 0x7f09001c;
        public static int discount_factor = 0x7f09001d;
        public static int distance_cost = 0x7f09001e;
        public static int distance_km = 0x7f09001f;
        public static int download_failed = 0x7f090020;
        public static int downloading_update = 0x7f090021;
        public static int edit_rule = 0x7f090023;
        public static int end_time = 0x7f090024;
        public static int fare_rules = 0x7f090025;
        public static int general_settings = 0x7f090026;
        public static int hide_details = 0x7f090027;
        public static int long_distance = 0x7f09002a;
        public static int long_distance_surcharge = 0x7f09002b;
        public static int no_update = 0x7f090066;
        public static int ok = 0x7f090068;
        public static int rule_list_item_details = 0x7f09006b;
        public static int rule_name = 0x7f09006c;
        public static int save = 0x7f09006d;
        public static int select_time_range = 0x7f09006e;
        public static int selected = 0x7f09006f;
        public static int settings = 0x7f090070;
        public static int show_details = 0x7f090071;
        public static int start_time = 0x7f090072;
        public static int surcharge_applied = 0x7f090077;
        public static int surcharge_km = 0x7f090078;
        public static int template_name = 0x7f09007b;
        public static int templates = 0x7f09007d;
        public static int threshold_km = 0x7f09007e;
        public static int total_estimate = 0x7f090081;
        public static int unit_price_km = 0x7f090082;
        public static int update_available_message = 0x7f090083;
        public static int update_available_title = 0x7f090084;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_RideFare = 0x7f0a000a;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int file_paths = 0x7f0c0002;

        private xml() {
        }
    }
}
