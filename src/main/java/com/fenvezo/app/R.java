package com.fenvezo.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034183;
        public static int splashBackground = 2131034212;
        // Home-screen price widget palette.
        public static int widgetAccent = 2131034221;
        public static int widgetBackground = 2131034222;
        public static int widgetMuted = 2131034223;
        public static int widgetText = 2131034224;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_stat_notify = 2131165303;
        public static int splash = 2131165319;
        // Widget backdrop.
        public static int widget_bg = 2131165323;
    }

    public static final class id {
        private id() {}

        // Home-screen price widget slots (res/layout/widget_prices.xml).
        public static int widget_change1 = 2131230928;
        public static int widget_change2 = 2131230929;
        public static int widget_change3 = 2131230930;
        public static int widget_change4 = 2131230931;
        public static int widget_header = 2131230932;
        public static int widget_price1 = 2131230933;
        public static int widget_price2 = 2131230934;
        public static int widget_price3 = 2131230935;
        public static int widget_price4 = 2131230936;
        public static int widget_root = 2131230937;
        public static int widget_row1 = 2131230938;
        public static int widget_row2 = 2131230939;
        public static int widget_row3 = 2131230940;
        public static int widget_row4 = 2131230941;
        public static int widget_symbol1 = 2131230942;
        public static int widget_symbol2 = 2131230943;
        public static int widget_symbol3 = 2131230944;
        public static int widget_symbol4 = 2131230945;
        public static int widget_updated = 2131230946;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        // Home-screen price widget body.
        public static int widget_prices = 2131427375;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }

    public static final class string {
        private string() {}

        public static int alert_channel_description = 2131623963;
        public static int alert_channel_name = 2131623964;
        public static int app_name = 2131623966;
        public static int custom_url_scheme = 2131623993;
        public static int package_name = 2131623999;
        public static int title_activity_main = 2131624002;
        // Widget picker description.
        public static int widget_description = 2131624003;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        // Widget picker metadata.
        public static int price_widget_info = 2131820548;
    }
}
