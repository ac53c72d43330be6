/*
 * Drives a device firmware update screen. It binds an update service for the device named by the
 * launching intent's "address" extra, checks for a newer version, downloads it, then pushes the
 * file to the device over a Bluetooth file transfer. Once the service connects, mListener is
 * registered and the subclass's checkNewVersion runs. Service callbacks and transfer messages then
 * run on the main thread and switch between panels, each shown after the others are hidden.
 * Reaching STATUS_DOWNLOAD_OK hands off to the subclass's updateNewVersionToDevice, whose transfer
 * manager reports back through transferHeandler. The isDowningOrTransfering flag, kept by the
 * panel methods, decides whether the back key asks before cancelling.
 */
package com.yunos.cloudkit.fota;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.yunos.cloudkit.IUpdateService;
import com.yunos.cloudkit.IUpdateServiceListener;
import com.yunos.cloudkit.R;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.connection.bluetooth.bt.BTFileTransferManager;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.util.UpdateLog;

public abstract class FotaUpdateActivity extends Activity {

	private static String TAG = "FotaUpdateActivity";

	private FrameLayout updateCheckingPanel;

	private FrameLayout latesetVersionInfoPanel;

	private FrameLayout alreadyLatestVersionPanel;

	private FrameLayout versionReadyPanel;

	private FrameLayout updateDownloadingPanel;

	private FrameLayout updateWatchPanel;

	private FrameLayout networkExceptionPanel;

	protected FrameLayout watchupdating;

	protected FrameLayout watchUpdateFinish;

	protected FrameLayout watchUpdateFailed;

	protected String address;

	private Button updateWatchBtn;

	/**
	 * Set true by the downloading and watch-transfer panel methods and false by the other panel
	 * methods; onKeyDown reads it to decide whether leaving needs confirmation.
	 */
	protected boolean isDowningOrTransfering;

	private Button retryBtn;

	private LocalEnvironment environment;

	private Button downloadROMBtn;

	protected IUpdateService updateService;

	private Handler handler = new Handler();

	/**
	 * Receives BTFileTransferManager messages on the main thread. Once connected, it looks up the
	 * downloaded file under the "FinalDownloadDir" preference for updateInfo's system version and
	 * sends it. It therefore expects updateInfo to have been set by UI_LatesetVersionPanelShow.
	 */
	private Handler transferHeandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BTFileTransferManager.MSG_STATE:
				int state = msg.arg1;
				if (state == BTFileTransferManager.STATE_CONNECTED) {
					SharedPreferenceUtils preferenceUtils = new SharedPreferenceUtils(
							FotaUpdateActivity.this);
					String directory = preferenceUtils.getString(
							"FinalDownloadDir", "");
					// This local variable shadows the address field, so the device address used
					// for binding is left unchanged.
					String address = UpdateUtils.getFileLocation(directory,
							updateInfo.getSystemVersion());
					CKLOG.Debug(TAG, address);
					// A null or empty file location means no downloaded file was found, so the
					// failure panel is shown instead of starting a send.
					if (address != null && !address.equals("")) {
						mBTFileTransferManager.sendFile(address);
						UI_updateWatchPanelShow(0);
					} else {
						UI_downloadErrorPanelShow(R.string.alisw_downloading_failure_notice);
					}
				} else if (state == BTFileTransferManager.STATE_FAILED) {
					UI_downloadErrorPanelShow(R.string.aliws_bt_notice);
				}
				break;
			case BTFileTransferManager.MSG_PROGRESS:
				int progress = msg.arg1;
				// At 100 percent the new version is saved as the device's local version. The
				// "already latest" panel then also asks the service to delete the downloaded file.
				if (progress == 100) {
					changeLocalWatchVersion();
					UI_alreadyLatestVersionPanelShow();
				} else {
					UI_updateWatchPanelShow(progress);
				}
				break;
			case BTFileTransferManager.MSG_ERROR:
				UI_downloadErrorPanelShow(R.string.aliws_bt_notice);
				break;
			}
		}
	};

	/**
	 * Built during field initialization with the transfer handler and this activity; onDestroy
	 * disconnects it.
	 */
	protected BTFileTransferManager mBTFileTransferManager = new BTFileTransferManager(
			transferHeandler, this);

	protected FotaRootXmlInfo updateInfo;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder ibinder) {
			updateService = IUpdateService.Stub.asInterface(ibinder);
			try {
				// The listener is registered before the check starts so that the check's results
				// reach mListener.
				updateService.registerListener(null, mListener);
				checkNewVersion();
			} catch (RemoteException e) {
				CKLOG.Error(TAG,
						"Update Service bind failed. " + e.getMessage());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			updateService = null;
		}
	};

	/**
	 * Each callback posts its UI work to handler, which was created with the activity and so runs
	 * on its thread. Panels are changed only there.
	 */
	private IUpdateServiceListener mListener = new IUpdateServiceListener() {
		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void onDownloadProgress(final int progress)
				throws RemoteException {
			handler.post(new Runnable() {
				@Override
				public void run() {
					UI_updateDownloadingPanelShow(progress);
					CKLOG.Debug(TAG, "progress: " + progress);
				}
			});
		}

		@Override
		public void onDownloadError(final int code, final String throwable)
				throws RemoteException {
			handler.post(new Runnable() {
				@Override
				public void run() {
					CKLOG.Debug(TAG, "download error: " + code + "."
							+ throwable);
					// NETWORK_ERROR passes -1, which is not above zero, so the error panel keeps
					// its current notice text. STORAGE_ERROR shows the storage notice, and
					// NO_UPDATE shows the "already latest" panel. Any other code changes nothing
					// on screen.
					if (code == UpdateService.NETWORK_ERROR)
						UI_downloadErrorPanelShow(-1);
					if (code == UpdateService.STORAGE_ERROR)
						UI_downloadErrorPanelShow(R.string.aliws_lack_storage);
					if (code == UpdateService.NO_UPDATE)
						UI_alreadyLatestVersionPanelShow();
				}
			});
		}

		@Override
		public void onGotUpdate(FotaRootXmlInfo updateInfo)
				throws RemoteException {
			// The callback's own argument is not used; the info is fetched again from the service
			// before being posted.
			final FotaRootXmlInfo info = updateService.getUpdateInfo();
			handler.post(new Runnable() {
				@Override
				public void run() {
					UI_LatesetVersionPanelShow(info);
				}
			});
		}

		@Override
		public void onServiceStatusChange(final int status)
				throws RemoteException {
			handler.post(new Runnable() {

				@Override
				public void run() {
					CKLOG.Debug(TAG, "server status: " + status);
					// Check and install errors fall back to the "already latest" panel, which also
					// deletes the downloaded file. A finished download starts the subclass's push
					// to the device.
					if (status == UpdateService.STATUS_CHECK_ERROR || status == UpdateService.STATUS_INSTALL_ERROR)
						UI_alreadyLatestVersionPanelShow();

					if (status == UpdateService.STATUS_DOWNLOAD_OK) {
						updateNewVersionToDevice();
					}
				}
			});
		}
	};

	protected DeviceConnection conn;

	private void downLoadNewVersion() {
		// DOWNLOAD_NOW starts at once, and any higher value asks for confirmation first. A lower
		// value does nothing.
		int state = environment.isDownloadingAcceptable();
		if (state == LocalEnvironment.DOWNLOAD_NOW)
			startDownload();
		else if (state >= LocalEnvironment.DOWNLOAD_NOW)
			showFotaDialog();
	}

	public void showFotaDialog() {
		// The positive button starts the download and closes the dialog. The negative button gets
		// a null listener.
		final FotaDialog dialog = new FotaDialog(this);
		dialog.setTitle(R.string.aliws_fota_no_wifi);
		dialog.setMessage(R.string.aliws_fota_consume_flow);
		dialog.setNegativeButton("", null);
		dialog.setPositiveButton("", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startDownload();
				dialog.dismiss();
			}
		});
	}

	private void startDownload() {
		// The progress panel is shown at 0 before the service call so the screen switches
		// immediately. A RemoteException replaces it with the failure panel.
		UI_updateDownloadingPanelShow(0);
		try {
			updateService.download();
		} catch (RemoteException e) {
			CKLOG.Error(TAG, "Download failed. " + e.getMessage());
			UI_downloadErrorPanelShow(R.string.alisw_downloading_failure_notice);
		}
	}

	private void cancelDownloadNewVersion() {
		try {
			// The cancel is sent only when the service reports STATUS_DOWNLOADING.
			if (updateService.getServiceStatus() == UpdateService.STATUS_DOWNLOADING)
				updateService.cancelDownload();
		} catch (RemoteException e) {
			CKLOG.Error(TAG, "Cancel download failed. " + e.getMessage());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		environment = new LocalEnvironment(this);

		UpdateLog.DEBUG = false;
		Intent intent = getIntent();
		Bundle bun = intent.getExtras();
		// The launching intent must carry an "address" extra: the bound device whose connection the
		// screen uses. The value is also passed to the service binding.
		address = bun.getString("address");
		// Picks the bound device whose default connection has the given address. If none matches,
		// conn stays null.
		for (Device device : DeviceManager.instance().getBindedDevices()) {
			if (address.equals(device.getDefaultDeviceConnection().getAddress()))
				conn = device.getDefaultDeviceConnection();
		}
		init();
	}

	/**
	 * Called when the service reports STATUS_DOWNLOAD_OK. It must start moving the downloaded file
	 * to the device.
	 */
	protected abstract void updateNewVersionToDevice();

	private void init() {
		setContentView(R.layout.aliwear_update_activity);
		updateCheckingPanel = (FrameLayout) findViewById(R.id.updateCheckingPanel);
		latesetVersionInfoPanel = (FrameLayout) findViewById(R.id.latesetVersionInfoPanel);
		alreadyLatestVersionPanel = (FrameLayout) findViewById(R.id.alreadyLatestVersionPanel);
		versionReadyPanel = (FrameLayout) findViewById(R.id.versionReadyPanel);
		updateDownloadingPanel = (FrameLayout) findViewById(R.id.updateDownloadingPanel);
		updateWatchPanel = (FrameLayout) findViewById(R.id.updateWatchPanel);
		networkExceptionPanel = (FrameLayout) findViewById(R.id.network_exception);

		watchupdating = (FrameLayout) findViewById(R.id.ali_watch_update_system);
		watchUpdateFinish = (FrameLayout) findViewById(R.id.ali_watch_update_finish);
		watchUpdateFailed = (FrameLayout) findViewById(R.id.ali_watch_update_failed);

		downloadROMBtn = (Button) findViewById(R.id.btn_install);
		updateWatchBtn = (Button) findViewById(R.id.btn_update_watch);
		retryBtn = (Button) findViewById(R.id.btn_reconnect);

		// The device address is passed along with the binding. If binding fails the activity
		// finishes, and no check ever starts because onServiceConnected never runs.
		boolean bindResult = UpdateServiceManager.bindUpdateService(this,
				mConnection, address);
		if (bindResult)
			CKLOG.Debug(TAG, "fota binding success");
		else {
			CKLOG.Debug(TAG, "fota binding failed");
			finish();
		}

		downloadROMBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The install button uses the three-argument form; confirming its dialog starts
				// the download.
				downLoadNewVersion(R.string.aliws_fota_no_wifi,
						R.string.aliws_fota_consume_flow,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									startDownload();
									break;
								default:
									break;
								}
							}
						});
			}
		});

		retryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkNewVersion();
			}
		});
	}

	/**
	 * Runs once the service is connected and again from the retry button.
	 */
	protected abstract void checkNewVersion();

	/**
	 * Hides all ten panels. Each panel method calls this before making one panel visible, so two
	 * panels never show together.
	 */
	protected void UI_hideAllPanel() {
		updateCheckingPanel.setVisibility(View.GONE);
		latesetVersionInfoPanel.setVisibility(View.GONE);
		alreadyLatestVersionPanel.setVisibility(View.GONE);
		versionReadyPanel.setVisibility(View.GONE);
		updateDownloadingPanel.setVisibility(View.GONE);
		updateWatchPanel.setVisibility(View.GONE);
		networkExceptionPanel.setVisibility(View.GONE);
		watchupdating.setVisibility(View.GONE);
		watchUpdateFinish.setVisibility(View.GONE);
		watchUpdateFailed.setVisibility(View.GONE);
	}

	/**
	 * Stores info for showPanel, the transfer handler and changeLocalWatchVersion, and cancels any
	 * running download. It then queries the device battery over conn. Either result posts
	 * showPanel, passing false when the query failed.
	 */
	protected void UI_LatesetVersionPanelShow(final FotaRootXmlInfo info) {
		isDowningOrTransfering = false;
		updateInfo = info;
		try {
			updateService.cancelDownload();
		} catch (RemoteException e1) {
			CKLOG.Error(TAG, "cancel download failed.");
		}
		environment.getBatteryLevelInfo(new SendDataCallback(6) {

			@Override
			public void onSuccess(String data) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showPanel(true);
					}
				});
			}

			@Override
			public void onFail(int failCode) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						CKLOG.Error(TAG, "Get watch battery failed.");
						showPanel(false);
					}
				});
			}
		}, conn);
	}

	protected void showPanel(boolean canDownload) {
		CKLOG.Debug(TAG, "Fota*" + updateInfo.getSystemVersion());
		UI_hideAllPanel();
		latesetVersionInfoPanel.setVisibility(View.VISIBLE);
		TextView simpleVersion = (TextView) findViewById(R.id.wear_latest_version);
		// The version label uses the part before the first "-": "2.1.0-rel" shows as "2.1.0". A
		// version such as "-" splits into an empty array, so the full string is shown.
		String[] version = updateInfo.getSystemVersion().split("-");
		if (version.length > 0) {
			simpleVersion.setText(getString(R.string.aliws_defaultVersion)
					+ version[0]);
		} else {
			simpleVersion.setText(getString(R.string.aliws_defaultVersion)
					+ updateInfo.getSystemVersion());
		}
		// Download is blocked when the battery query failed or the environment value is below 11.
		// A notice then replaces the version details; a later call that allows it undoes both.
		if (!canDownload
				|| environment.isDownloadingAcceptable() < LocalEnvironment.DOWNLOAD_NOW) {
			downloadROMBtn.setClickable(false);
			LinearLayout noticeLayout = (LinearLayout) latesetVersionInfoPanel
					.findViewById(R.id.installConditionNoticePanel);
			noticeLayout.setVisibility(View.VISIBLE);
			((LinearLayout) latesetVersionInfoPanel
					.findViewById(R.id.latestVersionPanel))
					.setVisibility(View.GONE);
		} else {
			downloadROMBtn.setClickable(true);
			((LinearLayout) latesetVersionInfoPanel
					.findViewById(R.id.installConditionNoticePanel))
					.setVisibility(View.GONE);
			((LinearLayout) latesetVersionInfoPanel
					.findViewById(R.id.latestVersionPanel))
					.setVisibility(View.VISIBLE);
			final TextView tvVersion = (TextView) findViewById(R.id.version_record);
			tvVersion.setText(updateInfo.getSystemVersion());
			final TextView tvDescription = (TextView) findViewById(R.id.description);
			tvDescription.setText(updateInfo.getUpdateInfoText());
		}
	}

	protected void UI_updateDownloadingPanelShow(int progress) {
		isDowningOrTransfering = true;
		// The panel is switched only when it is hidden, so repeated progress updates only move the
		// bar.
		if (View.GONE == updateDownloadingPanel.getVisibility()) {
			UI_hideAllPanel();
			updateDownloadingPanel.setVisibility(View.VISIBLE);
		}
		ProgressBar pb = (ProgressBar) findViewById(R.id.updateDownloadingNumberProgress);
		pb.setProgress(progress);
	}

	protected void UI_updateWatchPanelShow(int progress) {
		isDowningOrTransfering = true;
		// As with the download panel, only the first transfer progress value switches panels;
		// later ones just update the bar.
		if (View.GONE == updateWatchPanel.getVisibility()) {
			UI_hideAllPanel();
			updateWatchPanel.setVisibility(View.VISIBLE);
		}
		ProgressBar pb = (ProgressBar) findViewById(R.id.updateWearNumberProgress);
		pb.setProgress(progress);
	}

	/**
	 * Shown after a finished transfer, NO_UPDATE, or a check or install error. In each case it
	 * asks the service to delete the downloaded file.
	 */
	private void UI_alreadyLatestVersionPanelShow() {
		isDowningOrTransfering = false;
		UI_hideAllPanel();
		alreadyLatestVersionPanel.setVisibility(View.VISIBLE);
		try {
			updateService.delDownloadApp();
		} catch (RemoteException e) {
			CKLOG.Error(TAG, "Delete rom failed. " + e.getMessage());
		}
	}

	protected void UI_updateCheckingPanelShow() {
		isDowningOrTransfering = false;
		UI_hideAllPanel();
		updateCheckingPanel.setVisibility(View.VISIBLE);
		// Without a network the checking panel is swapped straight for the network exception
		// panel.
		if (!environment.isNetworkAvailable()) {
			UI_hideAllPanel();
			networkExceptionPanel.setVisibility(View.VISIBLE);
		}
	}

	protected void UI_downloadErrorPanelShow(int stringId) {
		isDowningOrTransfering = false;
		UI_hideAllPanel();
		networkExceptionPanel.setVisibility(View.VISIBLE);
		// A stringId of zero or below leaves the notice text as it already was.
		if (stringId > 0) {
			TextView infoView = (TextView) networkExceptionPanel
					.findViewById(R.id.network_notice);
			infoView.setText(stringId);
		}
	}

	/**
	 * Rewrites the stored DeviceInfo for conn's address with the new system version. It is skipped
	 * when updateInfo is null.
	 */
	private void changeLocalWatchVersion() {
		DeviceInfo deviceInfo = SharedPreferencesUtil.getDeviceInfo(conn
				.getAddress());
		if (updateInfo != null) {
			deviceInfo.setVersion(updateInfo.getSystemVersion());
			SharedPreferencesUtil.setDeviceInfo(conn.getAddress(),
					deviceInfo.toString());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// During a download or transfer, the back key opens a confirmation and is consumed, so the
		// activity stays open. Confirming cancels both the download and the subclass's device
		// push.
		if (keyCode == KeyEvent.KEYCODE_BACK && isDowningOrTransfering) {
			showFotaDialog(R.string.rom_update_title,
					R.string.aliws_quite_notice,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								cancelDownloadNewVersion();
								cancelUpdateNewVersionToDevice();
								break;
							default:
								break;
							}
						}
					});
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showFotaDialog(int titleResId, int msgRedId,
			final DialogInterface.OnClickListener btnClickListener) {
		final FotaDialog dialog = new FotaDialog(this);
		dialog.setMessage(msgRedId);
		dialog.setTitle(titleResId);
		dialog.setNegativeButton("", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Confirming hands BUTTON_POSITIVE to btnClickListener: the back key's cancels the download
		// and the push to the device, the install button's starts the download. The negative
		// button only dismisses the dialog.
		dialog.setPositiveButton("", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});
	}

	public void downLoadNewVersion(int titleResId, int msgRedId,
			DialogInterface.OnClickListener btnClickListener) {
		// Makes the same three-way decision as the private overload, but with caller-supplied
		// dialog texts and a confirmation listener.
		int state = environment.isDownloadingAcceptable();
		if (state == LocalEnvironment.DOWNLOAD_NOW)
			startDownload();
		else if (state >= LocalEnvironment.DOWNLOAD_NOW)
			showFotaDialog(titleResId, msgRedId, btnClickListener);
	}

	/**
	 * Called when leaving is confirmed during a download or transfer, after the download cancel.
	 */
	protected abstract void cancelUpdateNewVersionToDevice();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The transfer is disconnected first. After unbinding, the service is stopped unless its
		// status counts as busy. Any exception here, including a null updateService, is only
		// logged.
		mBTFileTransferManager.disconnect();
		try {
			unbindService(mConnection);
			int status = updateService.getServiceStatus();
			if (!UpdateService.isServiceBusy(status))
				UpdateServiceManager.stopUpdateService(this);
		} catch (Exception e) {
			CKLOG.Debug(TAG, "Destory failed. " + e.getMessage());
		}
	}
}
