/*
 * Hosts the barcode and QR scan screen. onCreate shows the open-camera dialog, then posts a
 * delayed message whose handler builds the scan fragment and its controller and adds them. The
 * controller gets a live-preview decode flow that feeds a product result processor, plus an album
 * decode flow for images picked from the gallery. onRestart rebuilds the fragment if it is gone,
 * and onStop cancels any pending build.
 */
package com.cyrarex.kakalib;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Toast;

import com.cyrarex.kakalib.business.decodeflow.KakaLibAbsDecodeFlow;
import com.cyrarex.kakalib.business.decodeflow.KakaLibDecodeFlowBuilder;
import com.cyrarex.kakalib.business.resultprocesser.KakaLibAbsDecodeResultProcesser;
import com.cyrarex.kakalib.business.resultprocesser.KakaLibDecodeResultProcesserBuilder;
import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.util.dialoghelper.KakaLibCameraDialogHelper;
import com.syderia.aliwearapp.R;

public class CaptureBarcodeActivity extends BaseFragmentActivity
{
	private static final String TAG = "CaptureBarcodeActivity";

	/**
	 * Removed in onStop but never sent by the code here.
	 */
	private static final int WHAT_SHOW_OPEN_CAMERA = 1;
	private static final int WHAT_SHOW_START_SCAN_PAGE = 2;

	/**
	 * Runs on the thread that created the activity, so the fragment transaction happens on the UI
	 * thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == WHAT_SHOW_START_SCAN_PAGE)
			{
				CaptureCodeFragment captureCodeFragment = new CaptureCodeFragment();
				// The fragment and controller refer to each other: the controller gets the
				// fragment here, and the fragment gets the controller below.
				KakaLibScanController kakaManager = new KakaLibScanController(captureCodeFragment, CaptureBarcodeActivity.this);

				KakaLibAbsDecodeResultProcesser qrAndBarCodeResultProcesser = KakaLibDecodeResultProcesserBuilder
						.builderTaobaoProductProcesser(kakaManager, CaptureBarcodeActivity.this);

				KakaLibAbsDecodeFlow qrAndBarCodeDecodeFlow = KakaLibDecodeFlowBuilder.buildDecodeQRAndBarCodeFlow(
						kakaManager, qrAndBarCodeResultProcesser);

				// Registering the flow comes before selecting it as the current preview flow.
				kakaManager.registerPreviewDecodeFlow(qrAndBarCodeDecodeFlow);

				// 默认选择识别码流程
				kakaManager.setCurrentPreviewDecodeFlow(qrAndBarCodeDecodeFlow);

				KakaLibAbsDecodeResultProcesser fromAlbumResultProcesser = KakaLibDecodeResultProcesserBuilder
						.builderQrFromAlbumRawProcesser(kakaManager, CaptureBarcodeActivity.this);
				KakaLibAbsDecodeFlow albumDecodeFlow = KakaLibDecodeFlowBuilder.buildQRCodeFromAlbumDecodeFlow(kakaManager,
						fromAlbumResultProcesser);
				kakaManager.setmAlbumDecodeFlow(albumDecodeFlow);

				captureCodeFragment.setScanController(kakaManager);
				// The "scanFragment" tag is what onRestart searches for to decide whether to
				// rebuild.
				getSupportFragmentManager().beginTransaction()
						.add(KakaLibResourceUtil.getIdByName(CaptureBarcodeActivity.this, "container", R.id.container), captureCodeFragment, "scanFragment").commit();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		KakaLibLog.Logd("time", "@_@火眼MainActivity create " + System.currentTimeMillis());
		super.onCreate(savedInstanceState);

		// API level 7 or lower shows a message and finishes without setting any layout.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
		{
			Toast.makeText(getApplicationContext(), "对不起！您的手机系统版本过低，扫描功能不可用！", Toast.LENGTH_LONG).show();
			finish();
		}
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持亮屏
			setContentView(KakaLibResourceUtil.getLayoutIdByName(this, "kakalib_activity_capture", R.layout.kakalib_activity_capture));

			KakaLibLog.Logd("time", "@_@火眼MainActivity start showDialog " + System.currentTimeMillis());
			KakaLibCameraDialogHelper.showOpenCameraDialog(getSupportFragmentManager());

			// The fragment is built 100 ms later, from the handler, rather than inside onCreate
			// after the dialog request.
			mHandler.sendEmptyMessageDelayed(WHAT_SHOW_START_SCAN_PAGE, 100);
			KakaLibLog.Logd("time", "@_@火眼MainActivity create end " + System.currentTimeMillis());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		KakaLibLog.Logi(TAG, "@_@ Activity onReStart");
		// The dialog and the rebuild only run when no scan fragment is attached, so an existing
		// one is not added a second time.
		if (getSupportFragmentManager().findFragmentByTag("scanFragment") == null)
		{
			KakaLibCameraDialogHelper.showOpenCameraDialog(getSupportFragmentManager());
			mHandler.sendEmptyMessageDelayed(WHAT_SHOW_START_SCAN_PAGE, 100);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		KakaLibLog.Logi(TAG, "@_@ Activity onStart");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		KakaLibLog.Logi(TAG, "@_@ Activity Resume");

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		KakaLibLog.Logi(TAG, "@_@Activity onPause");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Drops queued builds so a fragment is not committed after the activity has stopped.
		mHandler.removeMessages(WHAT_SHOW_OPEN_CAMERA);
		mHandler.removeMessages(WHAT_SHOW_START_SCAN_PAGE);

		KakaLibLog.Logi(TAG, "@_@onStop");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		KakaLibLog.Logi(TAG, "@_@onDestroy");
	}

	/**
	 * Skips super, so the base class saves no state into outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	}
}
