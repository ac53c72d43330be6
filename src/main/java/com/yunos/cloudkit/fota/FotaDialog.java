/*
 * Builds a custom dialog from the fota_dialog layout and shows it from the constructor, so every
 * setter changes a dialog already on screen, looking its view up by id each time.
 */
package com.yunos.cloudkit.fota;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.yunos.cloudkit.R;

/**
 * The update screen's question dialog: a title, a message and two buttons. It shows itself once
 * built; a button without a listener only dismisses it, and "" keeps a button's own label.
 */
public class FotaDialog extends Dialog {

    public FotaDialog(Context context) {
        super(context);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fota_dialog);
        // Both buttons first get a dismiss handler, so a dialog whose buttons are never set still
        // closes on tap.
        setButton(R.id.fota_dialog_negative, "", null);
        setButton(R.id.fota_dialog_positive, "", null);
        show();
    }

    /**
     * Writes into the layout's own title view, not the window title that FEATURE_NO_TITLE hides.
     */
    @Override
    public void setTitle(int titleId) {
        ((TextView) findViewById(R.id.fota_dialog_title)).setText(titleId);
    }

    public void setMessage(int messageId) {
        ((TextView) findViewById(R.id.fota_dialog_message)).setText(messageId);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        setButton(R.id.fota_dialog_negative, text, listener);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton(R.id.fota_dialog_positive, text, listener);
    }

    private void setButton(int id, String text, View.OnClickListener listener) {
        Button button = (Button) findViewById(id);
        // Null text also keeps the layout's label; e.g. setPositiveButton("", l) changes only the
        // handler.
        if (text != null && !text.isEmpty()) {
            button.setText(text);
        }
        // A given listener replaces dismissal, so the dialog then closes only if that listener
        // dismisses it.
        button.setOnClickListener(listener != null ? listener : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
