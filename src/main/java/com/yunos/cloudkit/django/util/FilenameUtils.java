package com.yunos.cloudkit.django.util;

import android.os.Environment;

import java.io.File;

public class FilenameUtils {
    /**
     * The text after the last dot of the name, or "" when it has none.
     */
    public static String getExtension(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The download directory on external storage, made if missing.
     */
    public static File getDjangoTestDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "django");
        dir.mkdirs();
        return dir;
    }
}
