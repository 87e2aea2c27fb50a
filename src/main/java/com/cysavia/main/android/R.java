package com.cysavia.main.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int launcher_art = 0x7f010000;
        public static int cysavia_icon = 0x7f010001;
        public static int cysavia_launch_background = 0x7f010002;
        public static int cysavia_loading = 0x7f010003;
        public static int cysavia_loading_bar_fill = 0x7f010004;
        public static int cysavia_loading_bar_frame = 0x7f010005;

        private drawable() {}
    }

    public static final class raw {
        public static int mobile_update_public_key = 0x7f020000;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f030000;
        public static int startup_error = 0x7f030001;

        private string() {}
    }

    public static final class style {
        public static int CysaviaLaunchTheme = 0x7f040000;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f050000;

        private xml() {}
    }
}
