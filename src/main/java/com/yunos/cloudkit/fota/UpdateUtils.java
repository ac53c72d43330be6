package com.yunos.cloudkit.fota;

import java.io.File;
import java.io.IOException;

public class UpdateUtils {

    /**
     * The firmware of systemVersion as the downloader stores it in dir.
     */
    static File getFile(String dir, String systemVersion) {
        return new File(dir, systemVersion + ".zip");
    }

    /**
     * The path of the downloaded firmware of systemVersion in dir, or null when it is not there.
     */
    public static String getFileLocation(String dir, String systemVersion) {
        if (dir == null || dir.isEmpty() || systemVersion == null) {
            return null;
        }
        File file = getFile(dir, systemVersion);
        return file.isFile() ? file.getPath() : null;
    }

    /**
     * Deletes everything under path, and path itself too when deleteRoot is set.
     */
    public static void deleteDir(String path, boolean deleteRoot) throws IOException {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child.getPath(), true);
                } else if (!child.delete()) {
                    throw new IOException("can't delete " + child);
                }
            }
        }
        if (deleteRoot && dir.exists() && !dir.delete()) {
            throw new IOException("can't delete " + dir);
        }
    }
}
