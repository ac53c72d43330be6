/*
 * Shows and dismisses camera-related dialogs through the base helper's showDialogFragment and
 * removeDialog. One static loading dialog fragment is shared by all instances.
 * showOpenCameraDialog creates it only when none is tracked, or when the tracked one reports
 * neither isShow nor isVisible. The animated dismissal clears the reference from the fragment's
 * onDismiss callback, while the direct dismissal clears it right after handing the fragment to
 * removeDialog. The camera error dialog finishes the hosting activity when it is dismissed.
 */
package com.cyrarex.kakalib.util.dialoghelper;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.cyrarex.kakalib.KakaLibScanController;
import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.views.IKaDialogCallback;
import com.cyrarex.kakalib.views.KakaLibInitAnimDialogFragment;
import com.cyrarex.kakalib.views.KakaLibScanHelpDialogFragment;
import com.cyrarex.kakalib.views.KakaLibTextDialogFragment;
import com.syderia.aliwearapp.R;

public class KakaLibCameraDialogHelper extends KakaLibBaseDialogHelper {
    static final String TAG = "MainViewHelper";

    /**
     * Shared by every helper instance and the static methods; null means no open-camera dialog is
     * being tracked.
     */
    private static KakaLibInitAnimDialogFragment inintCameraDialogFragment;

    public KakaLibCameraDialogHelper(KakaLibScanController scanController) {
        super(scanController);
    }

    private static final String CAMERA_OPENING_ERROR = "CAMERA_OPENING_ERROR";
    public void showOpenCameraErrorDialog(final FragmentActivity context) {
        // The message id is looked up by name through KakaLibResourceUtil, with the generated R id
        // also passed in.
        KakaLibTextDialogFragment kakaLibTextDialogFragment = KakaLibTextDialogFragment.newInstance(context.getString(KakaLibResourceUtil.getStringIdByName(context, "kakalib_msg_camera_framework_bug", R.string.kakalib_msg_camera_framework_bug)));
        showDialogFragment(context,kakaLibTextDialogFragment,CAMERA_OPENING_ERROR,new IKaDialogCallback() {
            @Override
            public void onDismiss() {
                if (context != null) {
                    // Dismissing the error dialog closes the activity, so the screen does not stay
                    // up without a working camera.
                    context.finish();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }


    public void showScanHelpDialog(final FragmentActivity context) {

        KakaLibScanHelpDialogFragment dialogFragment = KakaLibScanHelpDialogFragment.newInstance();
        showDialogFragment(context,dialogFragment,"CAMERA_HELP");


    }

    private static final String CAMERA_OPENING = "CAMERA_OPENING";
    /**
     * Synchronized on the class so that the check and the creation on the static field cannot
     * interleave between two callers.
     */
    public synchronized static void showOpenCameraDialog(FragmentManager fragmentManager) {

        if (inintCameraDialogFragment == null || (!inintCameraDialogFragment.isShow() && !inintCameraDialogFragment.isVisible())) {
            inintCameraDialogFragment = KakaLibInitAnimDialogFragment.newInstance();
            // The dialog cannot be cancelled by the user, and no callback is attached while it
            // shows; dismissOpenCameraDialog attaches one later.
            inintCameraDialogFragment.setCancelable(false);
            inintCameraDialogFragment.setKaCallback(null);
            inintCameraDialogFragment.show(fragmentManager, CAMERA_OPENING);
        }


    }

    public void dismissOpenCameraDialog(FragmentActivity context) {
        KakaLibLog.Logd(TAG, "dismissOpenCameraDialog");
        // The field is read inside the runnable, so the null check reflects its state when the UI
        // thread runs it, not when this method was called.
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                KakaLibLog.Logd(TAG, "dismissOpenCameraDialog ,inintCameraDialogFragment =" + inintCameraDialogFragment);
                if (inintCameraDialogFragment != null) {
                    // The callback is attached before the animated dismissal starts, so the shared
                    // reference is cleared only once the fragment reports that it was dismissed.
                    inintCameraDialogFragment.setKaCallback(new IKaDialogCallback() {
                        @Override
                        public void onDismiss() {

                            inintCameraDialogFragment = null;

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    inintCameraDialogFragment.startAnimAndDismisDialog();
                }

            }
        });

    }

    /**
     * Lint's uncommitted-transaction check is suppressed because the new transaction is handed to
     * removeDialog rather than committed here.
     */
    @SuppressLint("CommitTransaction")
    public static void dismissOpenCameraDialogWithOutAnim(FragmentManager fragmentManager) {
        KakaLibLog.Logd(TAG, "dismissOpenCameraDialogWithOutAnim ,inintCameraDialogFragment =" + inintCameraDialogFragment);
        if (inintCameraDialogFragment != null) {
            // With a null manager nothing is removed and the reference is kept, so the dialog
            // stays tracked.
            if (fragmentManager != null) {
                removeDialog(fragmentManager.beginTransaction(),inintCameraDialogFragment);
                inintCameraDialogFragment = null;
            }


        }
    }
}
