/*
 * External storage root, read once at class load; the trailing slash lets callers append relative
 * paths directly.
 */
package com.selnotro.chameleon.downTheme;

import android.os.Environment;

public class Config {

    public static class NetworkConstant {

        public static final String SDPATH = Environment.getExternalStorageDirectory().getPath() + "/";
    }
}
