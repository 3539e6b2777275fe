/*
 * Loads a raw resource into java.util.Properties once, in readProperties, and answers later
 * lookups from it. A read failure surfaces as an IllegalStateException rather than a checked
 * exception.
 */
package com.selnotro.chameleon.push.mina.library.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** A properties file from the app's raw resources. */
public class PropertiesUtil {

    private final Properties properties = new Properties();

    public static PropertiesUtil readProperties(Context context, int resId) {
        PropertiesUtil util = new PropertiesUtil();
        try {
            InputStream in = context.getResources().openRawResource(resId);
            // Properties.load on a byte stream reads ISO 8859-1, so other characters must be
            // written as unicode escapes.
            util.properties.load(in);
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read raw resource " + resId, e);
        }
        return util;
    }

    public String getString(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
}
