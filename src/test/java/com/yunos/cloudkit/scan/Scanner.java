package com.yunos.cloudkit.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;

import java.util.Arrays;

/**
 * Holds a code in front of the scanner: opens the CaptureActivity that a screen asked for, hands
 * its camera (Robolectric's shadow camera) a preview frame holding the QR code, and gives the
 * screen the scanner's result.
 */
public final class Scanner {
    /** An NV21 frame of the given size: the QR code's modules dark on a light ground. */
    public static byte[] frame(String text, Camera.Size size) throws Exception {
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        BitMatrix qr = text == null ? null
                : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean dark = qr != null && x < qr.getWidth() && qr.get(x, y);
                nv21[y * size.width + x] = dark ? 0 : (byte) 255;
            }
        }
        return nv21;
    }

    /** The scanner the screen started, shown; a null text shows it a frame with no code. */
    public static CaptureActivity show(Activity screen, String text) throws Exception {
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), request.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        Camera camera = capture.camera;
        shadowOf(camera).invokePreviewCallback(frame(text, camera.getParameters().getPreviewSize()));
        return capture;
    }

    /** Scans the code for the screen and returns the scanner's result to it; null: backs out. */
    public static void scan(Activity screen, String text) throws Exception {
        Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
        CaptureActivity capture = show(screen, text);
        if (text == null) {
            capture.onBackPressed();
        }
        shadowOf(screen).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }
}
