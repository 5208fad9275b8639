package com.obveren.app;

public final class R {
    private R() {}

    public static final class bool {
        public static int obveren_launch_light_bars=2130968578;
        private bool(){}
    }

    public static final class color {
        public static int colorAccent=2131034159;
        public static int colorPrimary=2131034160;
        public static int colorPrimaryDark=2131034161;
        public static int ic_launcher_background=2131034172;
        public static int obveren_launch_background=2131034187;
        private color(){}
    }

    public static final class drawable {
        public static int ic_launcher_background=2131165280;
        public static int ic_launcher_foreground=2131165281;
        public static int splash=2131165296;
        private drawable(){}
    }

    public static final class layout {
        public static int activity_main=2131427356;
        private layout(){}
    }

    public static final class mipmap {
        public static int ic_launcher=2131492864;
        public static int ic_launcher_foreground=2131492865;
        public static int ic_launcher_round=2131492866;
        private mipmap(){}
    }

    public static final class string {
        public static int app_name=2131558428;
        public static int custom_url_scheme=2131558437;
        public static int package_name=2131558442;
        public static int title_activity_main=2131558445;
        private string(){}
    }

    public static final class style {
        public static int AppTheme=2131623941;
        public static int AppTheme_NoActionBar=2131623942;
        public static int AppTheme_NoActionBarLaunch=2131623943;
        private style(){}
    }

    public static final class xml {
        public static int config=2131755008;
        public static int file_paths=2131755009;
        private xml(){}
    }
}
