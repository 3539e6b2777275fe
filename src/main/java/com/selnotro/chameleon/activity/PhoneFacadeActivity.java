/*
 * Same host as FacadeActivity but without the properties fallback, so its intent must carry the
 * fragment's class name as "value"; it reuses FacadeActivity.show through package access.
 */
package com.selnotro.chameleon.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class PhoneFacadeActivity extends FragmentActivity {

    private Fragment right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        right = FacadeActivity.show(this, getIntent().getStringExtra("value"));
    }

    public void popRight() {
        getSupportFragmentManager().beginTransaction().remove(right).commit();
    }
}
