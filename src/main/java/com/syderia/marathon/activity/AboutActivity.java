/*
 * Shows the about layout with its toolbar titled from the about string. The base class finds the
 * toolbar before the title is set.
 */
package com.syderia.marathon.activity;

import com.syderia.aliwearapp.R;

/**
 * Static screen opened from the profile tab.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public int getLayoutID() {
        return R.layout.activity_about;
    }

    @Override
    protected void initViews() {
        super.initViews();
        setToolbar_title(getString(R.string.about));
    }
}
