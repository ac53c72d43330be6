/*
 * Stand-in for the FOTA client library's environment interface (com.yunos.fotasdk, not available):
 * where the host app keeps the downloads.
 */
package com.yunos.fotasdk.client;

public interface IFotaEnvironment {

    String getFileDownloadDir(String relativePath);

    boolean isDownloadDirEnough(long freeSpace);
}
