package org.velleren.kidsplayer.offlinetest;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_back = 0x7f040000;
        public static int ic_bars = 0x7f040001;
        public static int ic_battery_low = 0x7f040002;
        public static int ic_bluetooth = 0x7f040003;
        public static int ic_book = 0x7f040004;
        public static int ic_car = 0x7f040005;
        public static int ic_check = 0x7f040006;
        public static int ic_clock = 0x7f040007;
        public static int ic_close = 0x7f040008;
        public static int ic_cloud_off = 0x7f040009;
        public static int ic_download = 0x7f04000a;
        public static int ic_eye = 0x7f04000b;
        public static int ic_flask = 0x7f04000c;
        public static int ic_folder = 0x7f04000d;
        public static int ic_fork = 0x7f04000e;
        public static int ic_gear = 0x7f04000f;
        public static int ic_globe = 0x7f040010;
        public static int ic_headphones = 0x7f040011;
        public static int ic_heart = 0x7f040012;
        public static int ic_info = 0x7f040013;
        public static int ic_kid = 0x7f040014;
        public static int ic_launcher_foreground = 0x7f040015;
        public static int ic_list = 0x7f040016;
        public static int ic_lock = 0x7f040017;
        public static int ic_lyrics = 0x7f040018;
        public static int ic_mic = 0x7f040019;
        public static int ic_moon = 0x7f04001a;
        public static int ic_next = 0x7f04001b;
        public static int ic_note = 0x7f04001c;
        public static int ic_pause = 0x7f04001d;
        public static int ic_pencil = 0x7f04001e;
        public static int ic_phone = 0x7f04001f;
        public static int ic_play = 0x7f040020;
        public static int ic_plus = 0x7f040021;
        public static int ic_prev = 0x7f040022;
        public static int ic_restart = 0x7f040023;
        public static int ic_sdcard = 0x7f040024;
        public static int ic_search = 0x7f040025;
        public static int ic_shield = 0x7f040026;
        public static int ic_sidebutton = 0x7f040027;
        public static int ic_sparkle = 0x7f040028;
        public static int ic_speaker = 0x7f040029;
        public static int ic_speaker2 = 0x7f04002a;
        public static int ic_star = 0x7f04002b;
        public static int ic_swap = 0x7f04002c;
        public static int ic_trash = 0x7f04002d;
        public static int ic_wifi = 0x7f04002e;
        public static int mixette_logo = 0x7f04002f;
        public static int mixette_logo_white = 0x7f040030;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}

        public static int pix_keys_description = 0x7f090005;
        public static int pix_keys_label = 0x7f090006;
    }

    public static final class xml {
        private xml() {}

        public static int device_admin = 0x7f0c0000;
        public static int pix_keys = 0x7f0c0002;
    }
}
