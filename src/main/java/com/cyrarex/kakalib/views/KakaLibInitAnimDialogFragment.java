package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syderia.aliwearapp.R;

/**
 * The "opening camera" dialog, up while the camera opens. It fades out when the camera is ready.
 */
public class KakaLibInitAnimDialogFragment extends KaDialogFragment {

    public static KakaLibInitAnimDialogFragment newInstance() {
        return new KakaLibInitAnimDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.kakalib_init_anim_dialog, container, false);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Fades the dialog out, then dismisses it, which tells the callback.
     */
    public void startAnimAndDismisDialog() {
        View view = getView();
        if (view == null) {
            dismissAllowingStateLoss();
            return;
        }
        view.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                dismissAllowingStateLoss();
            }
        });
    }
}
