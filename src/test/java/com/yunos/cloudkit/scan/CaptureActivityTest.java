/*
 * A plain Activity asks for the scanner with request code 202. Scanner.show builds the
 * CaptureActivity from that request and first feeds it a frame with no code, after which the
 * scanner must still be open. A second frame made from the QR text must make it finish with
 * RESULT_OK and the text in the SCANRESULT extra.
 */
package com.yunos.cloudkit.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The scanner decodes the camera's preview frames with ZXing and returns the first code it reads. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    @Test
    public void frameWithoutCodeIsSkippedAndTheFirstCodeIsReturned() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.startActivityForResult(new Intent(screen, CaptureActivity.class), 202);
        String qr = "http://qr.syderia.example/watch?sn=SN0001&id=860000000000001&mid=1021";

        CaptureActivity capture = Scanner.show(screen, null);
        assertFalse(capture.isFinishing());

        shadowOf(capture.camera).invokePreviewCallback(Scanner.frame(qr, capture.camera.getParameters().getPreviewSize()));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals(qr, shadowOf(capture).getResultIntent().getStringExtra("SCANRESULT"));
    }
}
