package com.garronex.wx;

/** Resource ids. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_wx = 2131165279;
        public static int ic_launcher_fg = 2131165278;
        public static int ic_launcher_bg = 2131165277;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }

    public static final class color {
        private color() {}
        public static int accent = 2131034137;
        public static int ground = 2131034167;
        public static int panel = 2131034190;
        public static int alert = 2131034140;
        public static int alert_bg = 2131034141;
        public static int text = 2131034211;
        public static int text2 = 2131034212;
        public static int muted = 2131034187;
        public static int dim = 2131034158;
    }

    public static final class id {
        private id() {}
        public static int widget_root = 2131230956, widget_place = 2131230955,
                widget_soon = 2131230957, widget_temp = 2131230958, widget_hilo = 2131230953,
                widget_cond = 2131230951, widget_alert = 2131230950;
        public static int widget_hours = 2131230954, widget_glyph = 2131230952;
        public static int s0_time = 2131230874, s1_time = 2131230877, s2_time = 2131230880;
        public static int s0_temp = 2131230873, s1_temp = 2131230876, s2_temp = 2131230879;
        public static int s0_icon = 2131230872, s1_icon = 2131230875, s2_icon = 2131230878;
        public static int h0_time = 2131230819, h1_time = 2131230822, h2_time = 2131230825,
                h3_time = 2131230828, h4_time = 2131230831;
        public static int h0_icon = 2131230817, h1_icon = 2131230820, h2_icon = 2131230823,
                h3_icon = 2131230826, h4_icon = 2131230829;
        public static int h0_temp = 2131230818, h1_temp = 2131230821, h2_temp = 2131230824,
                h3_temp = 2131230827, h4_temp = 2131230830;
        /** Small widget ids. */
        public static int small_root = 2131230905, small_place = 2131230904, small_glyph = 2131230902,
                small_temp = 2131230907, small_hilo = 2131230903, small_cond = 2131230901,
                small_soon = 2131230906, small_alert = 2131230900;
    }

    public static final class layout {
        private layout() {}
        public static int widget_wx = 2131427372;
        public static int widget_wx_small = 2131427373;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755008;
        public static int wx_widget_info = 2131755009;
        public static int wx_widget_small_info = 2131755010;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int widget_description = 2131558522;
        public static int widget_small_description = 2131558523;
    }

    public static final class style {
        private style() {}
        public static int Theme_LaurelWx = 2131624207;
    }
}
