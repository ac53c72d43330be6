/*
 * Two independent bitmap helpers. getBitmapFromUrl downloads off the main thread and posts the
 * decoded result back to it. getRoundedCornerBitmap draws a copy masked by a rounded rectangle.
 */
package com.syderia.marathon.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtils {

    public interface ImageLodingCallBack {
        void onSuccess(Bitmap bitmap);
    }

    /**
     * Downloads the picture on a background thread and hands it to the callback on the main
     * thread. Nothing is called back when the download fails.
     */
    public static void getBitmapFromUrl(final String url, final ImageLodingCallBack callBack) {
        if (url == null) {
            return;
        }
        // Each call starts a new thread and uses no cache, so every call downloads again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Only the connect step times out after ten seconds; no read timeout is set.
                    conn.setConnectTimeout(10000);
                    InputStream in = conn.getInputStream();
                    try {
                        // decodeStream returns null for data it cannot decode, and a null bitmap
                        // is dropped below without calling back.
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    LogUtils.i("avatar " + url + ": " + e.getMessage());
                    return;
                }
                if (bitmap != null) {
                    // Posting to the main looper lets the callback touch views directly.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(bitmap);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The picture clipped to a circle (a rounded square when it is not square).
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The radius is half the shorter side. For 100x100 the corner arcs meet and give a circle;
        // for 200x100 a radius of 50 gives a pill shape.
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
        // The mask is drawn first. SRC_IN then keeps the picture's pixels only where the mask is
        // opaque and leaves the rest transparent.
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }
}
