package com.selnotro.chameleon.util;

import android.content.SharedPreferences;

public class Preferences {

    public static final String THEME_ID = "theme_id";

    /** 0 the bundled theme, 1 a downloaded one extracted to SDPATH/theme/data. */
    public static final String THEME_TYPE = "theme_type";

    public static void saveThemeId(int themeId, int themeType, SharedPreferences sharePref) {
        sharePref.edit().putInt(THEME_ID, themeId).putInt(THEME_TYPE, themeType).commit();
    }
}
