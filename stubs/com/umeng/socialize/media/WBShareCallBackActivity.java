// Stand-in for the Umeng share SDK's WBShareCallBackActivity (an outside SDK): the screen Weibo
// returns to after a share. Here nothing comes back from Weibo, so it just closes.
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
