package com.belrarel.app;

/**
 * Resource handles for the school app.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f040027;
        public static int ic_home = 0x7f040025;
        public static int ic_grid = 0x7f040024;
        public static int ic_bus = 0x7f040017;
        public static int ic_rupee = 0x7f04002b;
        public static int ic_bell = 0x7f040015;
        public static int ic_child = 0x7f040022;
        public static int ic_calendar = 0x7f040018;
        public static int ic_key = 0x7f040026;
        public static int ic_check = 0x7f040021;
        public static int ic_clock = 0x7f040023;
        public static int ic_send = 0x7f04002c;
        public static int ic_chat = 0x7f040020;
        public static int ic_pin = 0x7f04002a;
        public static int ic_camera = 0x7f04001f;
        public static int ic_mic = 0x7f040028;
        public static int ic_phone = 0x7f040029;
        public static int ic_book = 0x7f040016;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0b0000;

        private xml() {}
    }
}
