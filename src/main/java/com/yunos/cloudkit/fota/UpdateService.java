/*
 * Android service that runs the update flow (check, download, verify, delete) for one device
 * address, whose checker and listener threads are built once in onCreate. onBind or onStartCommand
 * supplies the address taken from the intent extras. Binder calls refuse work while status is
 * busy, otherwise set a busy status and hand the work to the checker or listener. Results return
 * through setUpdateInfo and setStatus, which forward changes to listeners registered under
 * fotaKeyName. status and updateInfo are shared between binder threads and the checker thread.
 */
package com.yunos.cloudkit.fota;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.yunos.cloudkit.IUpdateService;
import com.yunos.cloudkit.IUpdateServiceListener;
import com.yunos.cloudkit.fota.db.AppDBUtils;
import com.yunos.cloudkit.fota.db.AppProcessInfo;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.fotasdk.client.IFotaEnvironment;
import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.model.SystemAppXmlInfo;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class UpdateService extends Service{
	/**
	 * Result codes returned by binder calls, separate from the STATUS_ values kept in status.
	 */
	public static final int OK = 200;
	public static final int ERROR = 201;
	public static final int NO_UPDATE = 202;
	public static final int NETWORK_ERROR = 203;
	public static final int STORAGE_ERROR = 204;
	public static final int SERVICE_BUSY = 500;
	/**
	 * Of these states, only CHECKING, DOWNLOADING, VERIFYING, INSTALLING and DELETING count as
	 * busy.
	 */
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_CHECKING = 1;
	public static final int STATUS_CHECK_OK = 2;
	public static final int STATUS_CHECK_ERROR = 3;
	public static final int STATUS_DOWNLOADING = 4;
	public static final int STATUS_DOWNLOAD_OK = 5;
	public static final int STATUS_DOWNLOAD_ERROR = 6;
	public static final int STATUS_VERIFYING = 7;
	public static final int STATUS_VERIFY_OK = 8;
	public static final int STATUS_VERIFY_ERROR = 9;
	public static final int STATUS_INSTALLING = 10;
	public static final int STATUS_INSTALL_OK = 11;
	public static final int STATUS_INSTALL_ERROR = 12;
	public static final int STATUS_CANCEL = 13;
	public static final int STATUS_DELETING = 14;
	public static final int STATUS_DELETEOK = 15;
	public static final int STATUS_DELETED = 16;
	
	private final String TAG = "UpdateService";
	
	private UpdateChecker updateChecker = null;
	/**
	 * Guards init so it runs once per create; onDestroy clears it.
	 */
	private boolean initialed = false;
	private UpdateServiceListener downloadListener = null;
	private IFotaEnvironment environment = null;
	private LocalEnvironment localEnvironment = null;
	private FotaRootXmlInfo updateInfo = null;
	/**
	 * Listener key used for every notification; it equals the default used when a client registers
	 * with a null key.
	 */
	private String fotaKeyName = "com.yunos.osupdate.FOTA_UPDATE";
	/**
	 * Written through synchronized setStatus, but read without the lock by getServiceStatus,
	 * cancelDownload and getProgress.
	 */
	private int status = STATUS_IDLE;
	private String address;

	@Override
	public void onCreate() {
		super.onCreate();
		if(!initialed){
			CKLOG.Debug(TAG, TAG + " init");
		    initialed = true;
		    init();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// The start intent must carry extras; without them this line throws. The checker built by
		// onCreate takes this address, as in onBind. Not sticky, so no restart comes without it.
		address = intent.getExtras().getString("address");
		updateChecker.setAddress(address);
		return START_NOT_STICKY;
	}
	
	private void init() {
		environment = new UpdateEnvironment(this);
		localEnvironment = new LocalEnvironment(this);
		downloadListener = new UpdateServiceListener(this);
		downloadListener.start();
		// address is still null at this point; the checker gets the real value later from onBind
		// or onStartCommand.
		updateChecker = new UpdateChecker(this, address);
		updateChecker.start();
	}

	/**
	 * Its synchronized methods lock this stub, not the service, so they serialize against each
	 * other while setStatus and setUpdateInfo use the service's lock.
	 */
	IUpdateService.Stub mBinder = new IUpdateService.Stub(){
		
		@Override
		public synchronized int checkUpdate() throws RemoteException {
			int result = OK;
			if (isServiceBusy()) {
				result = SERVICE_BUSY;
			} else if (!localEnvironment.isNetworkAvailable()) {
				result = NETWORK_ERROR;
			} else {
				CKLOG.Debug(TAG, TAG + " checkUpdate");
				// Set before posting, so a second call gets SERVICE_BUSY until setUpdateInfo moves
				// the status on.
				setStatus(STATUS_CHECKING);
				updateChecker.checkWatchUpdate();
			}
			return result;
		}
		
		@Override
		public synchronized int checkUpdate2() throws RemoteException {
			int result = OK;
			if (isServiceBusy()) {
				result = SERVICE_BUSY;
			} else if (!localEnvironment.isNetworkAvailable()) {
				result = NETWORK_ERROR;
			} else {
				CKLOG.Debug(TAG, " " + TAG + " checkUpdate");
				setStatus(STATUS_CHECKING);
				updateChecker.check2();
			}
			return result;
		}

		@Override
		public FotaRootXmlInfo getUpdateInfo() throws RemoteException {
			return updateInfo;
		}

		@Override
		public void registerListener(String key, IUpdateServiceListener listener)
				throws RemoteException {
			if (key == null) {
				key = "com.yunos.osupdate.FOTA_UPDATE";
			}
			downloadListener.registerListener(key, listener);
		}

		@Override
		public void unregisterListener(String key, IUpdateServiceListener listener)
				throws RemoteException {
			if (key == null) {
				key = "com.yunos.osupdate.FOTA_UPDATE";
			}
			downloadListener.unregisterListener(key, listener);
		}

		@Override
		public int cancelDownload() throws RemoteException {
			// Cancels only during a download, yet always returns OK.
			if(status == STATUS_DOWNLOADING){
				downloadListener.cancelDownload(fotaKeyName);
			}
			return OK;
		}
		
		@Override
		public synchronized int download() throws RemoteException {
			int result = OK;
			if(isServiceBusy()){
				CKLOG.Error(TAG, "UpdateService is busy now!=================");
				result = SERVICE_BUSY;
			}else if(!localEnvironment.isNetworkAvailable()){
				result = NETWORK_ERROR;
				// Listeners get an error with first argument 2 here, whereas a failed check in
				// setUpdateInfo uses 1.
				downloadListener.onDownloadError(fotaKeyName, 2, NETWORK_ERROR, "未连接");
			}else if(updateInfo == null || !updateInfo.isHasUpdate()){
				result = ERROR;
				// The caller sees ERROR while listeners are told NO_UPDATE.
				downloadListener.onDownloadError(fotaKeyName, 2, NO_UPDATE, "无升级");
			}else{
				setStatus(STATUS_DOWNLOADING);
				downloadListener.download(updateInfo);
			}
			return result;
		}

		@Override
		public synchronized int verify() throws RemoteException {
			int result = OK;
			if(isServiceBusy()){
				result = SERVICE_BUSY;
			}else if(updateInfo == null) {
				result = ERROR;
			}else{
				setStatus(STATUS_VERIFYING);
				// The package path comes from "FinalDownloadDir" (default "") and the target
				// system version; a null path ends in STATUS_VERIFY_ERROR.
				String rom = UpdateUtils.getFileLocation(((UpdateEnvironment) environment).getDbUtils()
						.getString("FinalDownloadDir", ""), updateInfo.getSystemVersion());
				// Verification runs synchronously on the binder thread, so listeners see VERIFYING
				// and then the outcome within this call.
				setStatus(rom != null && ((UpdateEnvironment) environment).verifyPackage(new File(rom))
						? STATUS_VERIFY_OK : STATUS_VERIFY_ERROR);
			}
			return result;
		}

		@Override
		public int install() throws RemoteException {
			int result = OK;
			if(isServiceBusy()){
				result = SERVICE_BUSY;
			}else if(updateInfo == null){
				result = ERROR;
			}
			return result;
		}

		@Override
		public int getServiceStatus() throws RemoteException {
			return status;
		}

		@Override
		public int getProgress() throws RemoteException {
			// Progress is reported only while downloading; every other state gives 0.
			if(status == STATUS_DOWNLOADING){
				return downloadListener.getProgress();
			}else{
				return 0;
			}
		}

    @Override
    public synchronized int delDownloadApp() {
      int result = OK;
      if (isServiceBusy()) {
        result = SERVICE_BUSY;
      } else if (updateInfo == null) {
        // With no update info, the STATUS_DELETED constant is returned as the result code.
        result = STATUS_DELETED;
      } else {
        setStatus(STATUS_DELETING);
        AppDBUtils dbUtils = new AppDBUtils(UpdateService.this);
        List<SystemAppXmlInfo> updateList = updateInfo.getSystemAppXmlInfos();
        // Each listed app with a database record has that record and its local package file
        // deleted; apps without a record are skipped.
        Iterator<SystemAppXmlInfo> iterator = updateList.iterator();
        while (iterator.hasNext()) {
          SystemAppXmlInfo componentUpdateInfo = iterator.next();
          // 查询对应是否有可更新的版本
          AppProcessInfo appInfo =
              dbUtils.getAppProcessInfoByPkgName(componentUpdateInfo.getPackageName());
          if (appInfo == null) {
            CKLOG.Error(TAG, "UpdateService appInfo is null");
            continue;
          }
          // 删除数据库
          dbUtils.deleteAppProcessInfoByPkgName(componentUpdateInfo.getPackageName());
          // 删除下载的压缩包
          if (appInfo.getLocalFile() != null) {
            File zipFile = new File(appInfo.getLocalFile());
            if (zipFile != null) {
              zipFile.delete();
            }
          }
          CKLOG.Verbose(TAG, " UpdateService zipFile.delete:" + appInfo.getLocalFile());
        }
        // 删除固定文件目录
        ((UpdateEnvironment) environment).resetDownloadDir();
        setStatus(STATUS_DELETEOK);
      }
      return result;
    }
		
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// Like onStartCommand, this requires intent extras and points the existing checker at the
		// new address.
		address = intent.getExtras().getString("address");
		updateChecker.setAddress(address);
		return mBinder;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		CKLOG.Debug(TAG, TAG + " onDestroy");
		// Cleared so that a later onCreate on a new instance runs init again.
		initialed = false;
		if(downloadListener != null){
			// All listeners under the key are dropped before the listener thread quits, so no
			// status changes reach them afterward.
			downloadListener.unregisterListener(fotaKeyName);
			downloadListener.quit();
			downloadListener = null;
		}
		if(updateChecker != null){
			updateChecker.quit();
			updateChecker = null;
		}
		localEnvironment.clean();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	/**
	 * Called from the checker's thread, hence synchronized. A result without an update ends in
	 * STATUS_CHECK_ERROR; a failed check (null) goes back to STATUS_IDLE and reports NETWORK_ERROR.
	 */
	public synchronized void setUpdateInfo(FotaRootXmlInfo info){
		updateInfo = info;
		// info is null when the remote check failed
		if(info != null && info.isHasUpdate()){
			setStatus(STATUS_CHECK_OK);
			UTMini.sendUTData(UTMini.FOTA_CHECK_SUCCESS);
			// downloadListener is null after onDestroy; a late result then only updates updateInfo
			// and status.
			if(downloadListener != null){
				downloadListener.onGotUpdate(fotaKeyName, info);
			}
		}else if(info == null){
			UTMini.sendUTData(UTMini.FOTA_CHECK_FAILED);
			setStatus(STATUS_IDLE);
			if(downloadListener != null){
				downloadListener.onDownloadError(fotaKeyName, 1, NETWORK_ERROR, "check failed");
			}
		}else{
      UTMini.sendUTData(UTMini.FOTA_CHECK_FAILED);
			setStatus(STATUS_CHECK_ERROR);
		}
	}
	
	protected synchronized boolean isServiceBusy(){
		return isServiceBusy(status);
	}
	
	/**
	 * Static so a status value obtained elsewhere can be tested without an instance.
	 */
	public static boolean isServiceBusy(int inputStatus){
		return inputStatus==STATUS_CHECKING||inputStatus==STATUS_DOWNLOADING||inputStatus==STATUS_VERIFYING||inputStatus==STATUS_INSTALLING||inputStatus==STATUS_DELETING;
	}
	
	public synchronized void setStatus(int newStatus){
		// Listeners are notified only on a real change; setting the same status twice sends
		// nothing.
		if (status != newStatus){
			status = newStatus;
			// A listener thread that has already quit is not sent notifications.
			if(downloadListener != null && downloadListener.isAlive()){
				downloadListener.onServiceStatusChange(fotaKeyName, status);
			}

		}
	}
	
	public int getStatus() {
		return status;
	}
	
	public UpdateChecker getUpdateChecker() {
		return updateChecker;
	}
	
	public UpdateServiceListener getDownloadListener() {
		return downloadListener;
	}
	
	public IFotaEnvironment getEnvironment() {
		return environment;
	}
	
	public IFotaLocalEnvironment getLocalEnvironment() {
		return localEnvironment;
	}
	
}
