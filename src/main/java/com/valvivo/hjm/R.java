package com.valvivo.hjm;

public final class R {

    private R() {
    }

    public static final class mipmap {

        public static int icon = 2131492868;

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_background = 2131492865;

        public static int ic_launcher_foreground = 2131492866;

        public static int ic_launcher_monochrome = 2131492867;
    }

    public static final class string {
        public static int activity_name = 2131623963;

        public static int launcher_name = 2131623995;

        public static int app_name = 2131623965;
    }

    public static final class drawable {

        public static int icon = 2131165306;

        public static int ic_cdv_splashscreen = 2131165301;
    }

    public static final class color {

        public static int cdv_splashscreen_background = 2131034155;
    }

    public static final class style {

        public static int Theme_App_SplashScreen = 2131689760;
    }

    public static final class xml {

        public static int config = 2131820545;

        public static int cdv_core_file_provider_paths = 2131820544;

        public static int sharing_paths = 2131820546;
    }
}
