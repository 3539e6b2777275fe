/*
 * Hosts one full-screen fragment named by its class. The name comes from the launching intent's
 * "value" extra, or else from the "settings" entry of the raw cube1 properties. show instantiates
 * that fragment and adds it with its class name as tag, and popRight removes that same fragment
 * again.
 */
package com.selnotro.chameleon.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.csair.beijingcube.R;
import com.selnotro.chameleon.push.mina.library.util.PropertiesUtil;

public class FacadeActivity extends FragmentActivity {

    private Fragment right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String value = getIntent().getStringExtra("value");
        if (value == null) {
            value = PropertiesUtil.readProperties(this, R.raw.cube1).getString("settings", "");
        }
        right = show(this, value);
    }

    /** Shows the fragment whose tag (its class name) is given and returns it. */
    static Fragment show(FragmentActivity activity, String tag) {
        Fragment fragment = Fragment.instantiate(activity, tag);
        // Adding to android.R.id.content puts the fragment in the window's content area. The
        // commit is asynchronous, so the fragment's view exists only after the main looper has
        // run.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, tag).commit();
        return fragment;
    }

    public void popRight() {
        getSupportFragmentManager().beginTransaction().remove(right).commit();
    }
}
