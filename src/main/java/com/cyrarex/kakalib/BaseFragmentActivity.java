package com.cyrarex.kakalib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.cyrarex.kakalib.util.UserTrackHelper;

/**
 * Base of the library's screens: tracks the page through its lifecycle. Subclasses may name the page
 * before super.onCreate; it is the class name otherwise.
 */
public class BaseFragmentActivity extends FragmentActivity {
    private String mPageName = getClass().getSimpleName();

    public void setPageName(String pageName) {
        mPageName = pageName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserTrackHelper.onCreatePage(mPageName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserTrackHelper.onResumePage(mPageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UserTrackHelper.onPausePage(mPageName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserTrackHelper.onDestroyPage(mPageName);
    }
}
