package com.selnotro.chameleon;

import android.content.Context;

public class URL {

    /** The theme server: the stand-in in stubs/ listens here, on this machine. */
    public static final String SERVER = "http://127.0.0.1:18080/";

    public static final String THEME_ICON = SERVER + "theme/icon/";

    public static final String THEME_URL = SERVER + "theme/file/";

    public static String getThemeListUrl(Context context) {
        return SERVER + "theme/list";
    }
}
