/*
 * Shows KaDialogFragments through the activity's support fragment manager. Before showing, it
 * removes any KaDialogFragment already held under the same tag, then attaches the caller's close
 * callback.
 */
package com.cyrarex.kakalib.util.dialoghelper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cyrarex.kakalib.KakaLibScanController;
import com.cyrarex.kakalib.views.IKaDialogCallback;
import com.cyrarex.kakalib.views.KaDialogFragment;

/**
 * Shows the scanner's dialogs, one per tag: a new one replaces the one shown under its tag.
 */
public class KakaLibBaseDialogHelper {
    protected final KakaLibScanController mScanController;

    public KakaLibBaseDialogHelper(KakaLibScanController scanController) {
        mScanController = scanController;
    }

    public void showDialogFragment(FragmentActivity activity, KaDialogFragment dialog, String tag, IKaDialogCallback callback) {
        // An absent or finishing activity gets no dialog: the call returns before it looks
        // anything up or sets a callback.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment old = fm.findFragmentByTag(tag);
        // Only a KaDialogFragment is removed; any other fragment under the tag stays in place.
        if (old instanceof KaDialogFragment) {
            removeDialog(fm.beginTransaction(), (KaDialogFragment) old);
        }
        // The callback is set before show so that every close after showing reaches it; a null
        // callback leaves none.
        dialog.setKaCallback(callback);
        dialog.show(fm, tag);
    }

    public void showDialogFragment(FragmentActivity activity, KaDialogFragment dialog, String tag) {
        showDialogFragment(activity, dialog, tag, null);
    }

    public static void removeDialog(FragmentTransaction transaction, KaDialogFragment dialog) {
        transaction.remove(dialog);
        // Committing with state loss allowed lets the removal go through even after the activity
        // has saved its state.
        transaction.commitAllowingStateLoss();
    }
}
