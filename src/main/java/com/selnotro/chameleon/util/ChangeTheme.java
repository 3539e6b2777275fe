/*
 * Chooses a title bar background: the extracted theme's navigation_bar.png when the saved theme
 * type is 1, else the bundled navigation_bar drawable.
 */
package com.selnotro.chameleon.util;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.csair.beijingcube.R;
import com.selnotro.chameleon.Application;
import com.selnotro.chameleon.downTheme.Config;

import java.io.File;

/** Puts the applied theme's picture on a screen's title bar. */
public class ChangeTheme {

    public void change(View view) {
        View titleBar = view.findViewById(R.id.title_bar);
        File picture = new File(Config.NetworkConstant.SDPATH + "theme/data/navigation_bar.png");
        // Needs Application.onCreate to have set sharePref. Type 1 with the picture missing also
        // falls back to the bundled drawable.
        if (Application.sharePref.getInt(Preferences.THEME_TYPE, 0) == 1 && picture.exists()) {
            titleBar.setBackground(Drawable.createFromPath(picture.getPath()));
        } else {
            titleBar.setBackgroundResource(R.drawable.navigation_bar);
        }
    }
}
