/*
 * Tracks whether the dialog is showing and whether it was cancelled, and turns the dialog's close
 * events into IKaDialogCallback calls. The cancelled flag makes a cancelled close report only
 * onCancel, not also onDismiss. Both show overloads reset the flags, so a dialog that is shown
 * again reports its next close afresh.
 */
package com.cyrarex.kakalib.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.taobao.imagebinder.ImageBinder;
import android.view.View;

/**
 * Base of the library's dialogs. A tap on the dialog goes to onClick, which closes it.
 */
public class KaDialogFragment extends DialogFragment implements View.OnClickListener {
    private IKaDialogCallback mKaCallback;
    /**
     * True from a show call until onDismiss or onDestroy.
     */
    private boolean mShow;
    /**
     * Set by onCancel so that the onDismiss which follows skips the callback; each show clears it.
     */
    private boolean mCanceled;

    public void setImageBinder(ImageBinder imageBinder) {
    }

    public void setKaCallback(IKaDialogCallback callback) {
        mKaCallback = callback;
    }

    public boolean isShow() {
        return mShow;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme; only the title area is removed.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        mShow = true;
        mCanceled = false;
        super.show(manager, tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        mShow = true;
        mCanceled = false;
        return super.show(transaction, tag);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment's root view gets the listener, so a tap anywhere on the content reaches
        // onClick.
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Allows state loss, so a tap that lands after the state is saved still closes the dialog.
        dismissAllowingStateLoss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mCanceled = true;
        if (mKaCallback != null) {
            mKaCallback.onCancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mShow = false;
        // Example: a cancel runs onCancel, which sets mCanceled and calls back; the onDismiss that
        // follows sees mCanceled and calls nothing.
        if (mKaCallback != null && !mCanceled) {
            mKaCallback.onDismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mShow = false;
    }
}
