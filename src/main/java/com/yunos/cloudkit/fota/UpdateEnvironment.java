/*
 * Chooses and records where update packages are downloaded, and wraps package lookup and signature
 * verification for the update SDK. isEnoughDownloadSpace picks external storage, the download
 * cache or the app files directory and stores it as "DownloadDir". getFileDownloadDir then builds
 * "<base>/osupdate/<relative>" and stores that as "FinalDownloadDir", which UpdateService.verify
 * reads. resetDownloadDir clears the choice, so the next getFileDownloadDir call chooses again.
 */
package com.yunos.cloudkit.fota;

import android.app.Service;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.RecoverySystem;
import android.os.StatFs;

import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.fotasdk.client.IFotaEnvironment;
import com.yunos.fotasdk.util.UpdateLog;

import java.io.File;

public class UpdateEnvironment implements IFotaEnvironment
{
	private UpdateService context;
	/**
	 * Preference store that holds "DownloadDir" and "FinalDownloadDir" between calls.
	 */
	private SharedPreferenceUtils dbUtils;

	public UpdateEnvironment(UpdateService context)
	{
		this.context = context;
		dbUtils = new SharedPreferenceUtils(context);
	}
	
	public SharedPreferenceUtils getDbUtils()
	{
		return dbUtils;
	}

	public String getFileDownloadDir(String relativePath)
	{
		String downloadBaseDir = getFileDownloadBaseDir();
		if (downloadBaseDir == null){
			// With no base chosen yet, it requires 500 MB (524,288,000 bytes) and returns null if
			// no candidate has it.
			boolean hasEnoughSpace = isEnoughDownloadSpace(500 * 1024 * 1024);
			if (!hasEnoughSpace){
				return null;
			}
			// Re-read because the successful space check just stored the chosen base.
			downloadBaseDir = getFileDownloadBaseDir();
		}
		
		String resultDir = downloadBaseDir + File.separator + "osupdate" + File.separator + relativePath;
		File resultDirFile = new File(resultDir);
		if (!resultDirFile.exists()) {
			resultDirFile.mkdirs();
		}
		// Recorded even if mkdirs failed; its return value is not checked.
		dbUtils.putString("FinalDownloadDir", resultDir);
		CKLOG.Error("Environment", resultDir);
		return resultDir;
	}

	public void resetDownloadDir()
	{
		// Only "DownloadDir" is removed, so "FinalDownloadDir" keeps pointing at the old path.
		dbUtils.removeShared("DownloadDir");
		try
		{
			// Clears the "osupdate" subtree under all three candidate roots, whichever one was
			// actually used.
			UpdateUtils.deleteDir(Environment.getDownloadCacheDirectory().getPath() + File.separator + "osupdate", false);
			UpdateUtils.deleteDir(context.getFilesDir().getPath() + File.separator + "osupdate", false);
			UpdateUtils.deleteDir(Environment.getExternalStorageDirectory().getPath() + File.separator + "osupdate", false);
			UpdateLog.d("resetDownloadDir success!");
		}
		catch (Exception e)
		{
			UpdateLog.e("resetDownloadDir:" + e.getMessage(), e);
		}
	}

	public boolean isEnoughDownloadSpace(long tarSpace)
	{
		String datapath = this.context.getFilesDir().getPath();
		long dataSize = getDirAvailableSize(datapath);
		// Candidates are tried in order. External storage qualifies only when the chip property
		// lacks the checked substring, its free space exceeds tarSpace, and the files dir has over
		// 20 MB (20,971,520 bytes).
		if ((!context.getLocalEnvironment().getSystemProperty("ro.yunos.product.chip", "").contains("amlogic"))
				&& (getDirAvailableSize(Environment.getExternalStorageDirectory().getPath()) > tarSpace)
				&& (dataSize > 20 * 1024 * 1024))
		{
			dbUtils.putString("DownloadDir", Environment.getExternalStorageDirectory().getPath());
		}
		else if ((getDirAvailableSize(Environment.getDownloadCacheDirectory().getPath()) > tarSpace)
				&& (dataSize > 20 * 1024 * 1024))
		{
			dbUtils.putString("DownloadDir", Environment.getDownloadCacheDirectory().getPath());
		}
		else
		{
			// The files dir must hold the package plus a 50 MB margin. For example, tarSpace of
			// 500 MB needs more than 550 MB free.
			boolean isEnough = dataSize > 50 * 1024 * 1024 + tarSpace;
			if (isEnough)
			{
				dbUtils.putString("DownloadDir", this.context.getFilesDir().getPath());
			}
			else
				return false;
		}
		return true;
	}

	public String getFileDownloadBaseDir()
	{
		return dbUtils.getString("DownloadDir", null);
	}

	public boolean isDownloadDirEnough(long freeSpace)
	{
		String downloadDir = getFileDownloadBaseDir();
		// Under /data/ it adds the same 50 MB margin (52,428,800 bytes) as the files-dir fallback.
		if ((downloadDir != null) && (downloadDir.startsWith("/data/")))
			freeSpace += 52428800L;
		// A null base yields 0 available bytes, so any positive request fails and triggers a
		// reset.
		boolean hasSpace = getDirAvailableSize(downloadDir) >= freeSpace;
		if (!hasSpace)
			resetDownloadDir();
		return hasSpace;
	}

	private long getDirAvailableSize(String path)
	{
		if (path == null)
			return 0L;
		StatFs fs = new StatFs(path);
		// Casting before multiplying keeps large block counts from overflowing int arithmetic.
		long size = (long) fs.getAvailableBlocks() * fs.getBlockSize();
		UpdateLog.d("path=" + path + ", availableSize=" + size);
		return size;
	}

	public PackageInfo getPackageInfo(String pkg)
	{
		PackageInfo packageInfo = null;
		try
		{
			// Flags 0 fetch basic info only; an uninstalled package returns null.
			packageInfo = context.getPackageManager().getPackageInfo(pkg, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return packageInfo;
	}

	public Service getContext()
	{
		return this.context;
	}

	public boolean verifyPackage(File file)
	{
		try
		{
			// Null listener and null certificate zip make RecoverySystem check against the
			// device's default OTA certificates. Any exception means the file is reported as
			// unverified.
			RecoverySystem.verifyPackage(file, null, null);
			return true;
		}
		catch (Exception e)
		{
			UpdateLog.e("update file [" + file.getAbsolutePath() + "] signature verify failed!", e);
		}
		return false;
	}
}
