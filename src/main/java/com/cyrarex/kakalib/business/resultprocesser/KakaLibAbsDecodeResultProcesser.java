/*
 * Subclasses turn a code into an answer on the main thread. showDialog ties each answer to the
 * preview loop, so closing the answer resumes scanning.
 */
package com.cyrarex.kakalib.business.resultprocesser;

import android.support.v4.app.FragmentActivity;

import com.cyrarex.kakalib.KakaLibScanController;
import com.cyrarex.kakalib.views.IKaDialogCallback;
import com.cyrarex.kakalib.views.KaDialogFragment;
import com.google.zxing.Result;

/**
 * Answers a code that a decode flow read, on the main thread.
 */
public abstract class KakaLibAbsDecodeResultProcesser {
    protected final KakaLibScanController mScanController;
    protected final FragmentActivity mActivity;

    protected KakaLibAbsDecodeResultProcesser(KakaLibScanController scanController, FragmentActivity activity) {
        mScanController = scanController;
        mActivity = activity;
    }

    public abstract void process(Result result);

    /**
     * Shows an answer; scanning goes on when it is closed.
     */
    protected void showDialog(KaDialogFragment dialog, String tag) {
        // Dismiss and cancel both ask for the next frame, because the preview loop moves on only
        // when a frame is requested; an answer that is not shown here does not restart it this
        // way.
        mScanController.getCameraDialogHelper().showDialogFragment(mActivity, dialog, tag, new IKaDialogCallback() {
            @Override
            public void onDismiss() {
                mScanController.restartPreviewDecode();
            }

            @Override
            public void onCancel() {
                mScanController.restartPreviewDecode();
            }
        });
    }
}
