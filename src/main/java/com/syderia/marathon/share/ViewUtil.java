package com.syderia.marathon.share;

import android.graphics.Paint;
import android.graphics.Rect;

public class ViewUtil {
    /**
     * Height in pixels of the text's bounds as the paint draws it.
     */
    public static float getTextRectHeight(Paint paint, String text) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }
}
