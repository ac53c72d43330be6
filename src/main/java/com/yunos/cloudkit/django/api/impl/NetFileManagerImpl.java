/*
 * Uploads a local file to a remote file service and downloads a file from it by id, each call
 * registering a DjangoClient from the device cuuid, the current millisecond time,
 * CloudKitProfile.getKp() and the ONLINE environment. An upload computes the file MD5 first so the
 * request can carry it, then sends the file in one direct request. A download needs mounted
 * external storage, fetches metadata to learn the name and size, and then streams the batch
 * download body into a file under FilenameUtils.getDjangoTestDir(). Both report integer
 * percentages and a final result to an optional IdcFileListener and send UTMini events. The async
 * variants run the same methods on a new thread, so callbacks arrive off the caller's thread.
 */
package com.yunos.cloudkit.django.api.impl;

import android.os.Environment;

import org.apache.http.util.TextUtils;
import com.google.gson.Gson;
import com.yunos.cloudkit.django.DjangoClient;
import com.yunos.cloudkit.django.api.IdcFileListener;
import com.yunos.cloudkit.django.api.NetFileManager;
import com.yunos.cloudkit.django.config.Env;
import com.yunos.cloudkit.django.exception.TransferCanceledException;
import com.yunos.cloudkit.django.impl.HttpDjangoClient;
import com.yunos.cloudkit.django.io.DownloadResponseHelper;
import com.yunos.cloudkit.django.io.IOUtils;
import com.yunos.cloudkit.django.io.TransferredListener;
import com.yunos.cloudkit.django.io.output.ProgressOutputStream;
import com.yunos.cloudkit.django.module.req.FileUpReq;
import com.yunos.cloudkit.django.module.req.FilesDownReq;
import com.yunos.cloudkit.django.module.req.GetFilesMetaReq;
import com.yunos.cloudkit.django.module.resp.FileUpResp;
import com.yunos.cloudkit.django.module.resp.FilesDownResp;
import com.yunos.cloudkit.django.module.resp.GetFilesMetaResp;
import com.yunos.cloudkit.django.util.DjangoConstant;
import com.yunos.cloudkit.django.util.FilenameUtils;
import com.yunos.cloudkit.django.util.MD5Utils;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.UTMini;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NetFileManagerImpl extends NetFileManager{
	private static final String TAG = NetFileManagerImpl.class.getName();
	private static final String ACL = "acl";
	private static final String UID = "uid";
	private static final String APP_KEY = "YOUR_APP_KEY";
	private static final String APP_SECRET = "YOUR_APP_SECRET";
	/**
	 * Every client registered in this class uses this environment.
	 */
	private static final Env env = Env.ONLINE;
	
	
	/**
	 * 上传文件
	 *@param cuuid
	 *		设备cuuid
	 *@param file
	 *		待上传的文件
	 *@param listener
	 *		监听器：回调上传进度和结果
	 *@return 操作成功返回true;操作失败 返回false。
	 */
	@Override
	public boolean uploadFile(String cuuid, File file,IdcFileListener listener){
		UTMini.sendUTData(UTMini.DJANGO_UPLOADFILE);
		CKLOG.Debug(TAG, "开始计算MD5，用于秒传...");
		// Stays null if hashing fails; the exception is only printed and the upload continues
		// without an MD5.
		String fileMd5 = null;
		try{
			fileMd5 = MD5Utils.getFileMD5String(file);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Captured once for progress, e.g. 250 of 1000 bytes completed gives 25.
		final long fileLength = file.length(); 
		FileUpReq upReq = new FileUpReq(file,new TransferredListener() {
			
			@Override
			public void onTransferred(long completed) {
				if(listener!=null){
					// The product is formed in long before the cast, so 30,000,000 of 60,000,000
					// bytes gives 3,000,000,000 / 60,000,000 = 50 without int overflow.
					int progress =  (int) (completed * 100 /fileLength);
					listener.onProgress(progress);
				}
				// This log line reads file.length() again on each callback instead of the captured
				// value.
				CKLOG.Debug(TAG,"已上传："+completed+";length="+file.length()+";progress="+completed*100/file.length());
			}
		});
		String ext = FilenameUtils.getExtension(file.getName());
		upReq.setExt(ext);
		// The MD5 is set only when hashing succeeded; otherwise the request carries just the file
		// and extension.
		if(fileMd5 != null){
			CKLOG.Debug(TAG, "MD5为：" + fileMd5);
			upReq.setMd5(fileMd5);
		}
		String time = String.valueOf(System.currentTimeMillis());
		// A fresh client is registered on every call, keyed by the current time.
		DjangoClient client = HttpDjangoClient.regeisterClient(cuuid, time, CloudKitProfile.getKp(), env);
		FileUpResp resp = client.getFileApi().uploadDirect(upReq);
		// Success needs both a non-null response and isSuccess(); anything else takes the failure
		// branch.
		if(null !=resp && resp.isSuccess()){
			Gson gson = new Gson();
			StringBuffer sb = new StringBuffer();
			sb.append("上传文件成功");
			// The rapid flag from the response only changes the log text.
			if(resp.isRapid()){
				sb.append(",此文件为秒传 ");
			}
			sb.append("\n").append(gson.toJson(resp.getFileInfo()));
			CKLOG.Debug(TAG,sb.toString());
			if(listener!=null){
				// Success reports code 0 and the id of the stored file.
				listener.onUpLoadResult(true, 0, resp.getFileInfo().getId());
			}
			UTMini.sendUTData(UTMini.DJANGO_UPLOADFILE_SUCCESS);
			return true;
		}
		else{
			CKLOG.Debug(TAG,"上传文件失败, Code: "+(null==resp?DjangoConstant.DJANGO_400:resp.getCode())+resp);
			// A null response is reported as DjangoConstant.DJANGO_400; otherwise the server's
			// code is passed on.
			int code = null==resp?DjangoConstant.DJANGO_400:resp.getCode();
			if(listener!=null){
				listener.onUpLoadResult(false, code, "");
				UTMini.sendUTData(UTMini.DJANGO_UPLOADFILE_FAILED, code, null==resp?"":resp.getMsg());
			}
			return false;
		}
	}

	@Override
	public String downloadFile(String cuuid, String fileID,IdcFileListener listener){
		UTMini.sendUTData(UTMini.DJANGO_DOWNLOADFILE);
		// Remains empty on every failure path, so callers get "" unless the file was fully
		// written.
		String filePath = "";
		// Without mounted external storage the server is never contacted and the result code is
		// -1.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			CKLOG.Debug(TAG,"没有外置存储,无法下载！");
			if(listener!=null){
				listener.onDownLoadResult(false, -1, "");
			}
			UTMini.sendUTData(UTMini.DJANGO_DOWNLOADFILE_FAILED, -1, "没有外置存储,无法下载！");
			return "";
		}
		String fName ;
		final long totalSize ;
		GetFilesMetaReq getFilesMetaReq = new GetFilesMetaReq(fileID);
		String time = String.valueOf(System.currentTimeMillis());
		DjangoClient client = HttpDjangoClient.regeisterClient(cuuid, time, CloudKitProfile.getKp(), env);
		GetFilesMetaResp metaResp = client.getFileApi().getFilesMeta(getFilesMetaReq);
		// Only the first metadata entry is used for the name and size.
		if(metaResp.getFilesMeta().size() > 0){
			totalSize = metaResp.getFilesMeta().get(0).getSize();
			fName = metaResp.getFilesMeta().get(0).getName();
			if(!TextUtils.isEmpty(fName)){
				// Keeps only the last path segment, so a name like "a/b/c.txt" becomes "c.txt" and
				// the file stays inside the download directory.
				fName = new File(fName).getName();
			}
			// Empty, "." or ".." names would not give a usable file, so the current millisecond
			// time is used instead.
			if(TextUtils.isEmpty(fName) || ".".equals(fName) || "..".equals(fName)){
				fName = String.valueOf(System.currentTimeMillis());
			}
		}else{
			// With no metadata the name is "test" and the size is 0, which makes every progress
			// callback report 0.
			fName = "test";
			totalSize = 0l;
		}
		//下载完整文件
		long from = 0l;

		// The offset is 0, so writeSingleFile below takes its fresh-file branch and the whole file
		// is downloaded.
		FilesDownReq req = new FilesDownReq(fileID);
		FilesDownResp resp =client.getFileApi().downloadBatch(req);
		if(resp!=null && resp.isSuccess()){
			try{
				File dir = FilenameUtils.getDjangoTestDir();
				InputStream inputStream = resp.getResp().getEntity().getContent();
				if(inputStream == null){
					CKLOG.Debug(TAG, "InputStream is null!");
					if(listener!=null){
						listener.onDownLoadResult(false, 0, "");
					}
					// The response is released here because this early return skips the release at
					// the end.
					client.release(resp);
					return "";
				}
				final File file = new File(dir,fName);
				TransferredListener trans = new TransferredListener() {
					@Override
					public void onTransferred(long completed) {
						CKLOG.Debug(TAG, file.getName() + " 已下载 :"+completed+";total size="+totalSize);
						if(listener!=null){
							// A zero size would divide by zero, so progress is reported as 0
							// instead.
							if(totalSize==0){
								listener.onProgress(0);
							}else{
								// For example, 512 of 2048 bytes gives 51200 / 2048 = 25.
								listener.onProgress((int) ((completed * 100)/totalSize));
							}
						}

					}
				};
				filePath = writeSingleFile(file, inputStream, from, trans);
				if(listener!=null){
					listener.onDownLoadResult(true, 0, filePath);
				}
				UTMini.sendUTData(UTMini.DJANGO_DOWNLOADFILE_SUCCESS);
			}catch(TransferCanceledException e){
				CKLOG.Debug(TAG,"已取消下载文件！");
				if(listener!=null){
					listener.onDownLoadResult(false, 0, "");
				}
				UTMini.sendUTData(UTMini.DJANGO_DOWNLOADFILE_FAILED, 0, "已取消下载文件！");
			}catch (Exception exception) {
				CKLOG.Error(TAG, "下载文件流时产生异常： "+exception.getMessage());
				exception.printStackTrace();
				if(listener!=null){
					listener.onDownLoadResult(false, 0, "");
				}
				UTMini.sendUTData(UTMini.DJANGO_DOWNLOADFILE_FAILED, 0, "下载文件流时产生异常： "+exception.getMessage());
			}
		}else{
			CKLOG.Debug(TAG,"文件不分块下载失败:" + resp);
			if(listener!=null){
				listener.onDownLoadResult(false, 0, "");
			}
			UTMini.sendUTData(UTMini.DJANGO_DOWNLOADFILE_FAILED, null==resp?DjangoConstant.DJANGO_400:resp.getCode(), null==resp?"":resp.getMsg());
		}
		// Reached after both the success and the failure branches, so the response is released
		// once on each of those paths.
		client.release(resp);
		return filePath;
	}
	/**
	 * With offset 0 it wraps a new FileOutputStream, which truncates any existing file, in a
	 * ProgressOutputStream and closes it quietly even on error; any other offset is left to the
	 * helper's offset overload. It returns the absolute path, and IOExceptions go to the caller.
	 */
	private String writeSingleFile(File file,InputStream in, long from,
			TransferredListener listener) throws IOException {
		String filePath;
		DownloadResponseHelper downloadResponseHelper = new DownloadResponseHelper();
		if(from == 0){
			ProgressOutputStream progressOutputStream = null; 
			try {
				progressOutputStream =  new ProgressOutputStream(new FileOutputStream(file), listener);
				downloadResponseHelper.writeSingleFile(in, progressOutputStream);
				CKLOG.Debug(TAG,"已全部下载完成:"+file.getAbsolutePath());
				filePath = file.getAbsolutePath();
			} finally {
				IOUtils.closeQuietly(progressOutputStream);
			}
		}else{
			downloadResponseHelper.writeSingleFile(in, file, from,listener);
			filePath = file.getAbsolutePath();
		}
		return filePath;
	}
	/**
	 * 异步上传文件
	 *@param cuuid
	 *		设备cuuid
	 *@param file
	 *		待上传的文件
	 *@param listener
	 *		监听器：回调上传进度和结果
	 */
	@Override
	public void asyncUploadFile(final String cuuid,final File file,final IdcFileListener listener){
		// Each call starts a new unpooled thread and drops the boolean result, so the outcome
		// arrives only through the listener.
		new Thread(new Runnable() {
			@Override
			public void run() {
				uploadFile(cuuid,file, listener);
			}
		}).start();
	}
	@Override
	public void asyncDownloadFile(final String cuuid,final String fileID,final IdcFileListener listener){
		// The returned path is dropped; the listener's download result is the only way to learn
		// it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadFile(cuuid,fileID, listener);
			}
		}).start();
	}

}
