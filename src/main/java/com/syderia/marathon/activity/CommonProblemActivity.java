/*
 * Shows a fixed help layout under a toolbar titled with the common_problem string; it loads no
 * data of its own.
 */
package com.syderia.marathon.activity;

import com.syderia.aliwearapp.R;

/**
 * Static screen opened from the profile tab.
 */
public class CommonProblemActivity extends BaseActivity {

    @Override
    public int getLayoutID() {
        return R.layout.activity_common_problem;
    }

    @Override
    protected void initViews() {
        super.initViews();
        setToolbar_title(getString(R.string.common_problem));
    }
}
