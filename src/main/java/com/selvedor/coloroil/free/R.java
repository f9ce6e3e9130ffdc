package com.selvedor.coloroil.free;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_background = 0x7f090001;
        public static int ic_launcher_foreground = 0x7f090002;
        public static int ic_launcher_round = 0x7f090003;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0b0002;
        public static int gcm_defaultSenderId = 0x7f0b0019;
        public static int google_api_key = 0x7f0b001a;
        public static int google_app_id = 0x7f0b001b;
        public static int google_crash_reporting_api_key = 0x7f0b001c;
        public static int google_storage_bucket = 0x7f0b001d;
        public static int project_id = 0x7f0b002b;

        private string() {}
    }
}
