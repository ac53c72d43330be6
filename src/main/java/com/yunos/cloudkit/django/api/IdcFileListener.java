package com.yunos.cloudkit.django.api;

/**
 * Progress (0-100) and results of NetFileManager transfers. An upload reports the file id, a
 * download the absolute path of the written file; both report "" on failure.
 */
public interface IdcFileListener {
    void onProgress(int percent);

    void onUpLoadResult(boolean success, int code, String fileId);

    void onDownLoadResult(boolean success, int code, String path);
}
