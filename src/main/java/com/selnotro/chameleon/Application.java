/*
 * Keeps the default shared preferences in a static field, set as the process starts, so any class
 * can read them without a Context.
 */
package com.selnotro.chameleon;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Application extends android.app.Application {

    public static SharedPreferences sharePref;

    @Override
    public void onCreate() {
        super.onCreate();
        sharePref = PreferenceManager.getDefaultSharedPreferences(this);
    }
}
