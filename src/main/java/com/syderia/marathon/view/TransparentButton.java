/*
 * A Button that gives visual press feedback through alpha. A down event drops its opacity and an
 * up or cancel restores it, while normal click handling still runs.
 */
package com.syderia.marathon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * A Button that drops to 30% opacity on press and returns to full opacity on release or cancel.
 */
public class TransparentButton extends Button {
    public TransparentButton(Context context) {
        super(context);
    }

    public TransparentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransparentButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //点击事件的透明度
            this.setAlpha(0.3f);
        }
        // Cancel is handled as well, so a press that a parent intercepts does not leave the button
        // faded.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            this.setAlpha(1.0f);
        }
        // Passing the event on to Button keeps its click and pressed-state behavior; the alpha
        // changes only add to it.
        return super.onTouchEvent(event);
    }
}
