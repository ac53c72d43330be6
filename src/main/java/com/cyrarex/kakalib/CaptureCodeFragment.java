/*
 * Runs the camera preview and feeds it to the scan controller one frame at a time. onResume opens
 * a camera and onPause closes it. The preview starts only when both the camera and the drawing
 * surface exist, so whichever of openCamera and surfaceCreated comes second starts it. Each frame
 * is asked for with a one-shot callback, and onPreviewFrame passes it to the controller. The
 * controller is used without a null check, so setScanController must be called before the
 * fragment's lifecycle begins.
 */
package com.cyrarex.kakalib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.dialoghelper.KakaLibCameraDialogHelper;
import com.cyrarex.kakalib.views.CameraLocateView;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.syderia.aliwearapp.R;

import java.io.IOException;

/**
 * The scanner's page: the camera preview under the scan box, the help and album buttons. Each preview
 * frame it asks for goes to the scan controller; the next one is asked for once the last is answered.
 */
public class CaptureCodeFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback,
        View.OnClickListener {
    private static final String TAG = "CaptureCodeFragment";
    /**
     * Matched in onActivityResult so that only the picker started by onClick is answered.
     */
    private static final int REQUEST_ALBUM = 1;

    private KakaLibScanController mScanController;
    private CameraLocateView mLocateView;
    private View mHelpButton;
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    /**
     * Read once when the camera opens; it gives the controller the width and height of every
     * frame.
     */
    private Camera.Size mPreviewSize;
    /**
     * True from startPreview until the preview stops; it keeps startPreview from running twice and
     * keeps requestPreviewFrame from asking while no preview runs.
     */
    private boolean mPreviewing;

    public void setScanController(KakaLibScanController scanController) {
        mScanController = scanController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registering this fragment on the surface's holder lets surfaceCreated and
        // surfaceDestroyed set and clear mSurfaceHolder.
        View view = inflater.inflate(R.layout.kakalib_fragment_capture, container, false);
        ((SurfaceView) view.findViewById(R.id.kakalib_preview)).getHolder().addCallback(this);
        mLocateView = (CameraLocateView) view.findViewById(R.id.kakalib_locate);
        mLocateView.setBoxView(view.findViewById(R.id.kakalib_scan_box));
        mHelpButton = view.findViewById(R.id.kakalib_help);
        // The help button is kept so onClick can tell it apart; any other click, here the album
        // button, opens the picker.
        mHelpButton.setOnClickListener(this);
        view.findViewById(R.id.kakalib_album).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is held only while the fragment is resumed, because onPause releases it.
        openCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        closeCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shuts down the controller's worker thread, after which runInBackground drops new tasks.
        mScanController.onDestroy();
    }

    /**
     * Opens the first back-facing camera; the loop ends once mCamera is set. With camera 0 facing
     * front and camera 1 facing back, camera 1 opens; with no back camera, camera 0 is used.
     * Camera.open throws a RuntimeException when it cannot open, which leaves mCamera null.
     */
    private void openCamera() {
        try {
            int count = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < count && mCamera == null; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mCamera = Camera.open(i);
                }
            }
            if (mCamera == null && count > 0) {
                mCamera = Camera.open(0);
            }
        } catch (RuntimeException e) {
            KakaLibLog.Loge(TAG, "camera won't open: " + e);
            mCamera = null;
        }
        // On failure the open-camera dialog is dismissed without animation, the error dialog is
        // shown, and no preview starts.
        if (mCamera == null) {
            KakaLibCameraDialogHelper.dismissOpenCameraDialogWithOutAnim(getActivity().getSupportFragmentManager());
            mScanController.getCameraDialogHelper().showOpenCameraErrorDialog(getActivity());
            return;
        }
        // The preview size is read from the camera's current parameters, not set, and the locate
        // view gets it in the camera's own width-by-height order.
        mPreviewSize = mCamera.getParameters().getPreviewSize();
        mLocateView.setCameraResolution(new Point(mPreviewSize.width, mPreviewSize.height));
        // This rotates only what is shown; the frame bytes still arrive in the camera's
        // orientation.
        mCamera.setDisplayOrientation(90);
        mScanController.getCameraDialogHelper().dismissOpenCameraDialog(getActivity());
        // Returns early if the surface does not exist yet; surfaceCreated starts the preview
        // later.
        startPreview();
    }

    private void startPreview() {
        if (mCamera == null || mSurfaceHolder == null || mPreviewing) {
            return;
        }
        try {
            // On IOException the preview is not started and mPreviewing stays false.
            mCamera.setPreviewDisplay(mSurfaceHolder);
        } catch (IOException e) {
            KakaLibLog.Loge(TAG, "no preview display: " + e);
            return;
        }
        mCamera.startPreview();
        mPreviewing = true;
        // Asking for the first frame starts the decode loop.
        requestPreviewFrame();
    }

    private void closeCamera() {
        if (mCamera != null) {
            // Clears the preview callback before stopping and releasing the camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // Nulling the camera makes startPreview and requestPreviewFrame do nothing until the
            // next openCamera.
            mCamera = null;
            mPreviewing = false;
        }
    }

    /**
     * Asks the camera for one more preview frame.
     */
    public void requestPreviewFrame() {
        // A one-shot callback fires once, so each further frame needs another call here, from the
        // decode flow when nothing is found or from restartPreviewDecode.
        if (mCamera != null && mPreviewing) {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        mScanController.decodePreviewFrame(data, mPreviewSize.width, mPreviewSize.height);
    }

    /**
     * Moves the scan box's corners onto the code found in a preview frame.
     */
    public void showLocation(Result result) {
        // Builds the box around the found points. The Rect starts as the first point with no size,
        // and union grows it. Points (10,40), (60,40) and (10,90) give left 10, top 40, right 60
        // and bottom 90.
        ResultPoint[] points = result.getResultPoints();
        if (points == null || points.length == 0) {
            return;
        }
        Rect rect = new Rect((int) points[0].getX(), (int) points[0].getY(), (int) points[0].getX(), (int) points[0].getY());
        for (ResultPoint p : points) {
            rect.union((int) p.getX(), (int) p.getY());
        }
        mLocateView.setRects(rect);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open while the preview stops; the next surfaceCreated starts it again.
        mSurfaceHolder = null;
        if (mCamera != null) {
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mHelpButton) {
            mScanController.getCameraDialogHelper().showScanHelpDialog(getActivity());
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_ALBUM);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the album request counts, and only when it returns RESULT_OK with a content Uri.
        if (requestCode == REQUEST_ALBUM && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            mScanController.decodeAlbumPicture(data.getData());
        }
    }
}
