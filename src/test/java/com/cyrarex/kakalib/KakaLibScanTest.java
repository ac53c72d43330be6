/*
 * Drives the barcode scanner activity end to end under Robolectric. Each test starts the local
 * product and URL-safety server and registers a back camera. It then builds the activity, hands
 * the preview callback one NV21 frame drawn with a barcode or QR code, and polls the main looper
 * until the expected screen or dialog appears. Result dialogs are found by the fragment tag
 * RESULT_DIALOG and checked by type and by the text of their views. Camera failure, the help and
 * opening dialogs, picking a picture from the album and the locate view's corner animation are
 * covered without a scanned frame.
 */
package com.cyrarex.kakalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kakalib.views.CameraLocateView;
import com.cyrarex.kakalib.views.KakaLibProductDialogFragment;
import com.cyrarex.kakalib.views.KakaLibProductNotInServerErrorDialogFragment;
import com.cyrarex.kakalib.views.KakaLibQRUrlDialogFragment;
import com.cyrarex.kakalib.views.KakaLibQrTextDialogFragment;
import com.cyrarex.kakalib.views.KakaLibServerErrorDialogFragment;
import com.cyrarex.kakalib.views.KakaLibTextDialogFragment;
import com.cyrarex.kakalib.views.UgcWillUpdateDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.syderia.aliwearapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import standin.kaka.KakaServer;

/** The scanner screen against the stand-in product and URL-safety server; the shadow camera is the camera. */
@RunWith(RobolectricTestRunner.class)
public class KakaLibScanTest {
    /**
     * Preview frame size in pixels; showCode builds every frame at exactly this size, and the
     * locate test passes it as the camera resolution.
     */
    private static final int W = 640, H = 480;
    private KakaServer server;
    private ActivityController<CaptureBarcodeActivity> controller;
    private CaptureBarcodeActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fresh server for every test; serverErrorShowsItsDialog stops it before scanning so the
        // lookup fails.
        server = KakaServer.start(0);
        // A back-facing camera is registered at index 0 for the activity to open;
        // cameraThatWontOpenShowsErrorDialogAndClosing clears it again.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        // Null when a test never built the scanner, as in locateViewAnimatesOnceItsBoxIsMeasured;
        // otherwise the activity is run through the rest of its lifecycle before the server goes
        // away.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private void startScanner() {
        // setup runs create, start and resume, and the 100 ms of main-looper time then lets work
        // the activity posts with short delays run before the preview is looked up.
        controller = Robolectric.buildActivity(CaptureBarcodeActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Fragment scan = activity.getSupportFragmentManager().findFragmentByTag("scanFragment");
        SurfaceView preview = (SurfaceView) scan.getView().findViewById(R.id.kakalib_preview);
        SurfaceHolder holder = preview.getHolder();
        // Robolectric's fake surface holder only records callbacks and never reports a surface, so
        // each callback the scan fragment registered is told by hand that the surface exists.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
        }
    }

    /** The camera hands the preview one NV21 frame showing the code. */
    private void showCode(String text, BarcodeFormat format) throws Exception {
        // QR matrices are 400 by 300 and one-dimensional ones 480 by 300, both smaller than the
        // 640 by 480 frame, so the code fits with a white margin.
        BitMatrix m = new MultiFormatWriter().encode(text, format, format == BarcodeFormat.QR_CODE ? 400 : 480, 300);
        // NV21 layout: a W*H luma plane followed by W*H/2 interleaved chroma bytes, so 640*480*3/2
        // = 460800 bytes.
        byte[] frame = new byte[W * H * 3 / 2];
        // All luma is set to white, then every chroma byte to 128, the neutral value, so the frame
        // is a grey-scale picture.
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, W * H, frame.length, (byte) 128);
        // Centres the code: an EAN matrix gives left = (640 - 480) / 2 = 80 and top = (480 - 300)
        // / 2 = 90, and a QR matrix gives left = 120.
        int left = (W - m.getWidth()) / 2, top = (H - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    // Only the luma byte of each dark module is set to black; the chroma stays
                    // neutral.
                    frame[(top + y) * W + left + x] = 0;
                }
            }
        }
        // The fragment's camera field is private, so it is read by reflection; the shadow then
        // hands the frame to the preview callback the fragment registered on it.
        Camera camera = ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentByTag("scanFragment"), "mCamera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of running queued main-looper work and sleeping 10 ms, so at least five
        // seconds, for results posted from other threads.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // Fails the test instead of hanging when the condition never holds.
        throw new AssertionError("timed out");
    }

    /**
     * Null while no fragment carries the tag; tests wait on that to tell when a dialog has been
     * added or removed.
     */
    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void productBarcodeOpensResultScreenWithPricesAndPicture() throws Exception {
        startScanner();
        // ZXing's EAN-13 writer takes 12 digits and appends the check digit, so the app sees 13
        // digits, as the 6901234567892 asserted in serverErrorShowsItsDialog shows.
        showCode("690123456789", BarcodeFormat.EAN_13);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Robolectric records started activities without launching them, so the result screen is
        // built here from the recorded intent.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(KakaLibProductResultActivity.class.getName(), shown.getComponent().getClassName());

        ActivityController<KakaLibProductResultActivity> result = Robolectric.buildActivity(KakaLibProductResultActivity.class, shown).setup();
        Activity page = result.get();
        assertEquals("mineral water 550ml", text(page.getWindow().getDecorView(), R.id.dialog_product_title));
        assertEquals("￥30.0", text(page.getWindow().getDecorView(), R.id.product_offline_price));
        assertEquals("￥14.2", text(page.getWindow().getDecorView(), R.id.product_online_price));
        // The hint's 16 agrees with 30.0 - 14.2 = 15.8 rounded.
        assertEquals("Save 16 online", text(page.getWindow().getDecorView(), R.id.product_online_price_hint));
        ImageView picture = (ImageView) page.findViewById(R.id.product_loadingImageView);
        // The picture loads asynchronously, so the test waits until it is a bitmap; 170 is its
        // pixel width.
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
        assertEquals(170, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        page.findViewById(R.id.buttonDownloadHuoyan).performClick(); // the Kaka app is not installed
        Intent download = shadowOf(page).getNextStartedActivity();
        assertEquals(KakaLibWebActivity.class.getName(), download.getComponent().getClassName());
        // The result screen has its own controller, so it is run down here rather than in
        // tearDown.
        result.pause().stop().destroy();
    }

    @Test
    public void unknownBarcodeShowsNotInServerDialog() throws Exception {
        startScanner();
        // A barcode the server holds no product for.
        showCode("501234567890", BarcodeFormat.EAN_13);
        waitFor(() -> dialog("RESULT_DIALOG") != null);
        DialogFragment d = dialog("RESULT_DIALOG");
        assertTrue(d instanceof KakaLibProductNotInServerErrorDialogFragment);
        assertEquals("No information on this product yet", text(d.getView(), R.id.textViewProductTitle));
    }

    @Test
    public void productWithoutShopOfferShowsProductDialogAndUserAddedOneItsDialog() throws Exception {
        startScanner();
        // Unlike 690123456789, this product comes back as a dialog on the scanner instead of the
        // result screen.
        showCode("400638133393", BarcodeFormat.EAN_13);
        waitFor(() -> dialog("RESULT_DIALOG") != null);
        View v = dialog("RESULT_DIALOG").getView();
        assertTrue(dialog("RESULT_DIALOG") instanceof KakaLibProductDialogFragment);
        assertEquals("￥3.5", text(v, R.id.product_offline_price));
        assertEquals("The online price is for several pieces", text(v, R.id.product_online_price_hint));
        ImageView picture = (ImageView) v.findViewById(R.id.product_loadingImageView);
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
        assertEquals(170, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
        dialog("RESULT_DIALOG").dismiss();

        // Waits until the dismissed fragment is really removed, so the next wait cannot match the
        // old dialog.
        waitFor(() -> dialog("RESULT_DIALOG") == null);
        // A barcode answered with a user-added product in its own dialog; the barcode it shows has
        // the check digit added.
        showCode("978020137962", BarcodeFormat.EAN_13);
        waitFor(() -> dialog("RESULT_DIALOG") instanceof UgcWillUpdateDialog);
        assertEquals("Barcode: 9780201379624", text(dialog("RESULT_DIALOG").getView(), R.id.barCode));
    }

    @Test
    public void serverErrorShowsItsDialog() throws Exception {
        // Stopped before the scan so the lookup cannot reach the server; tearDown stops it again.
        server.stop();
        startScanner();
        showCode("690123456789", BarcodeFormat.EAN_13);
        waitFor(() -> dialog("RESULT_DIALOG") != null);
        DialogFragment d = dialog("RESULT_DIALOG");
        assertTrue(d instanceof KakaLibServerErrorDialogFragment);
        assertEquals("6901234567892", text(d.getView(), R.id.textViewProductErrorBarcode));
        assertTrue(text(d.getView(), R.id.textViewProductErrorTitle).contains("can't be reached"));
    }

    @Test
    public void qrUrlShowsVerdictCopiesAndOpensInBrowser() throws Exception {
        startScanner();
        // Each row pairs a scanned URL with the verdict text the dialog must end up showing.
        String[][] cases = {
                {"http://phishing.test/login", "Unsafe address! Do not open it."},
                {"https://www.example.com/offer", "Safe address"},
                {"http://elsewhere.test/", "Unknown address: open it with care"}};
        for (String[] c : cases) {
            showCode(c[0], BarcodeFormat.QR_CODE);
            // The wait matches the verdict text too, so it passes only once this case's verdict is
            // shown.
            waitFor(() -> dialog("RESULT_DIALOG") != null && dialog("RESULT_DIALOG").getView() != null
                    && text(dialog("RESULT_DIALOG").getView(), R.id.dailog_qr_url_status).equals(c[1]));
            DialogFragment d = dialog("RESULT_DIALOG");
            assertTrue(d instanceof KakaLibQRUrlDialogFragment);

            // Copy puts the URL on the clipboard and shows a toast.
            d.getView().findViewById(R.id.qr_text_copy).performClick();
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(c[0], cm.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("Copied", ShadowToast.getTextOfLatestToast());

            // A click on the dialog's root view opens the URL with ACTION_VIEW and closes the
            // dialog; waiting for it to go keeps the next case from finding this one.
            d.getView().performClick();
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(c[0], browser.getDataString());
            waitFor(() -> dialog("RESULT_DIALOG") == null);
        }
    }

    @Test
    public void qrTextShowsTextDialogWithCopy() throws Exception {
        startScanner();
        // Text that is not a URL, so the plain text dialog is expected.
        showCode("Meet at gate 3, 9:00", BarcodeFormat.QR_CODE);
        waitFor(() -> dialog("RESULT_DIALOG") != null);
        DialogFragment d = dialog("RESULT_DIALOG");
        assertTrue(d instanceof KakaLibQrTextDialogFragment);
        assertEquals("Meet at gate 3, 9:00", text(d.getView(), R.id.dailog_qr_content));
        d.getView().findViewById(R.id.qr_text_copy).performClick();
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Meet at gate 3, 9:00", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void qrPictureFromAlbumShowsItsText() throws Exception {
        startScanner();
        // The album button asks for a picture with ACTION_GET_CONTENT for a result; the request is
        // taken from the shadow so it can be answered later.
        activity.findViewById(R.id.kakalib_album).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // The QR code is drawn as a 300 by 300 PNG with the JVM's AWT imaging, one pixel per
        // matrix cell, black for set cells.
        BitMatrix m = new MultiFormatWriter().encode("http://phishing.test/album", BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves the PNG bytes for this URI, and the activity then
        // receives the URI as the picked picture.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        waitFor(() -> dialog("RESULT_DIALOG") != null);
        DialogFragment d = dialog("RESULT_DIALOG");
        // From a picture even a URL is shown in the text dialog, not the URL dialog.
        assertTrue(d instanceof KakaLibQrTextDialogFragment);
        assertEquals("http://phishing.test/album", text(d.getView(), R.id.dailog_qr_content));
    }

    @Test
    public void helpAndOpeningCameraDialogs() throws Exception {
        controller = Robolectric.buildActivity(CaptureBarcodeActivity.class).setup();
        activity = controller.get();
        // Right after setup the camera-opening dialog is up.
        assertTrue(dialog("CAMERA_OPENING").getDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the camera opens, the dialog fades
        assertEquals(null, dialog("CAMERA_OPENING"));

        activity.findViewById(R.id.kakalib_help).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog("CAMERA_HELP").getDialog().isShowing());
    }

    @Test
    public void cameraThatWontOpenShowsErrorDialogAndClosing() throws Exception {
        // With no camera registered, the scanner cannot open one.
        ShadowCamera.clearCameraInfo();
        controller = Robolectric.buildActivity(CaptureBarcodeActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        DialogFragment d = dialog("CAMERA_OPENING_ERROR");
        assertTrue(d instanceof KakaLibTextDialogFragment);
        assertTrue(text(d.getView(), R.id.aaa).startsWith("The camera can't be opened"));
        // The opening dialog is gone and the error dialog is up, and the activity starts finishing
        // only after that dialog is dismissed.
        assertEquals(null, dialog("CAMERA_OPENING"));
        assertFalse(activity.isFinishing());
        d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locateViewAnimatesOnceItsBoxIsMeasured() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CameraLocateView locate = new CameraLocateView(host);
        locate.setCameraResolution(new Point(W, H));
        View box = new View(host);
        locate.setBoxView(box);
        // This first call comes while the box has no size. The box is then measured at exactly 200
        // by 200 and the same rect is set again, and only after that second call is the top-left
        // corner checked for an animation.
        locate.setRects(new Rect(10, 10, 50, 50));
        int size = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        box.measure(size, size);
        locate.setRects(new Rect(10, 10, 50, 50));
        assertNotNull(locate.findViewById(R.id.corner_lt).getAnimation());
    }
}
