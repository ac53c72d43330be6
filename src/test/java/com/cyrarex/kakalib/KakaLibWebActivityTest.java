/*
 * Checks the in-app web screen under Robolectric. The URL in the intent's data is loaded with
 * JavaScript on, and the back and forward buttons walk the web view's history. Back with no
 * earlier entry finishes the activity, and a screen opened without a URL must survive both buttons
 * and a full close.
 */
package com.cyrarex.kakalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.syderia.aliwearapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The web page screen: the page from its intent, back and forward through what was visited. */
@RunWith(RobolectricTestRunner.class)
public class KakaLibWebActivityTest {

    @Test
    public void pageWithBackAndForward() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://kaka.example/download"));
        KakaLibWebActivity activity = Robolectric.buildActivity(KakaLibWebActivity.class, intent).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.kakalib_webview);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://kaka.example/download", shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // the user follows a link: the page engine (the host) records it
        shadow.pushEntryToHistory("https://kaka.example/download");
        shadow.pushEntryToHistory("https://kaka.example/download/android");

        // Back moves to the first entry, after which forward must be possible.
        activity.findViewById(R.id.buttonWebViewBack).performClick();
        assertEquals("https://kaka.example/download", web.getOriginalUrl());
        assertTrue(activity.findViewById(R.id.buttonWebViewForward).isEnabled());

        activity.findViewById(R.id.buttonWebViewForward).performClick();
        assertEquals("https://kaka.example/download/android", web.getOriginalUrl());
        // At the newest entry, forward is disabled.
        assertFalse(activity.findViewById(R.id.buttonWebViewForward).isEnabled());

        // The first back returns to the first entry; the second has no entry left and closes the
        // screen.
        activity.findViewById(R.id.buttonWebViewBack).performClick();
        activity.findViewById(R.id.buttonWebViewBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAPageBackClosesAndForwardAndClosingDoNotCrash() {
        // An intent without data, so no page is loaded and the history stays empty.
        ActivityController<KakaLibWebActivity> controller =
                Robolectric.buildActivity(KakaLibWebActivity.class, new Intent(Intent.ACTION_VIEW)).setup();
        KakaLibWebActivity activity = controller.get();
        activity.findViewById(R.id.buttonWebViewForward).performClick();
        activity.findViewById(R.id.buttonWebViewBack).performClick();
        assertTrue(activity.isFinishing());
        // Running the lifecycle all the way down checks that closing does not throw either.
        controller.pause().stop().destroy();
    }
}
