package com.cyrarex.kakalib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.cyrarex.kakalib.business.decodeflow.KakaLibAbsDecodeFlow;
import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.dialoghelper.KakaLibCameraDialogHelper;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Joins the scanner's parts: the camera fragment hands it preview frames and album pictures, the
 * current decode flow reads them on the worker thread, and the flow's processer answers on the main
 * thread.
 */
public class KakaLibScanController {
    private static final String TAG = "KakaLibScanController";

    private final CaptureCodeFragment mCaptureCodeFragment;
    private final FragmentActivity mActivity;
    private final KakaLibCameraDialogHelper mCameraDialogHelper;
    private final List<KakaLibAbsDecodeFlow> mPreviewDecodeFlows = new ArrayList<KakaLibAbsDecodeFlow>();
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private KakaLibAbsDecodeFlow mCurrentPreviewDecodeFlow;
    private KakaLibAbsDecodeFlow mAlbumDecodeFlow;

    public KakaLibScanController(CaptureCodeFragment captureCodeFragment, FragmentActivity activity) {
        mCaptureCodeFragment = captureCodeFragment;
        mActivity = activity;
        mCameraDialogHelper = new KakaLibCameraDialogHelper(this);
    }

    /**
     * Registers a flow the preview may use.
     */
    public void registerPreviewDecodeFlow(KakaLibAbsDecodeFlow flow) {
        mPreviewDecodeFlows.add(flow);
    }

    public void setCurrentPreviewDecodeFlow(KakaLibAbsDecodeFlow flow) {
        if (!mPreviewDecodeFlows.contains(flow)) {
            KakaLibLog.Loge(TAG, "preview flow not registered");
            return;
        }
        mCurrentPreviewDecodeFlow = flow;
    }

    public void setmAlbumDecodeFlow(KakaLibAbsDecodeFlow flow) {
        mAlbumDecodeFlow = flow;
    }

    public FragmentActivity getActivity() {
        return mActivity;
    }

    public CaptureCodeFragment getCaptureCodeFragment() {
        return mCaptureCodeFragment;
    }

    public KakaLibCameraDialogHelper getCameraDialogHelper() {
        return mCameraDialogHelper;
    }

    /**
     * Runs work off the main thread, one task at a time.
     */
    public void runInBackground(Runnable task) {
        if (!mWorker.isShutdown()) {
            mWorker.execute(task);
        }
    }

    /**
     * Reads a preview frame (NV21) with the current preview flow.
     */
    public void decodePreviewFrame(final byte[] data, final int width, final int height) {
        final KakaLibAbsDecodeFlow flow = mCurrentPreviewDecodeFlow;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                flow.decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
            }
        });
    }

    /**
     * Reads a picture the user picked from the album with the album flow.
     */
    public void decodeAlbumPicture(final Uri uri) {
        final KakaLibAbsDecodeFlow flow = mAlbumDecodeFlow;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    InputStream in = mActivity.getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    KakaLibLog.Loge(TAG, "can't read " + uri + ": " + e);
                }
                if (bitmap == null) {
                    flow.decode(null);
                    return;
                }
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                flow.decode(new RGBLuminanceSource(w, h, pixels));
            }
        });
    }

    /**
     * Takes up scanning again once an answer is closed.
     */
    public void restartPreviewDecode() {
        mCaptureCodeFragment.requestPreviewFrame();
    }

    public void onDestroy() {
        mWorker.shutdownNow();
    }
}
