// Stand-in for the Umeng share SDK's WXCallbackActivity (an outside SDK): the screen WeChat
// returns to after a share. Here nothing comes back from WeChat, so it just closes.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
