/*
 * Each call opens the file in append mode, writes one line and closes it. A failed write is logged
 * to logcat and not thrown.
 */
package com.syderia.marathon.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Error log that also keeps each line in marathon_log.txt on the external storage.
 */
public class L {
    public static void eLogOnFile(String tag, String msg) {
        Log.e(tag, msg);
        File file = new File(Environment.getExternalStorageDirectory(), "marathon_log.txt");
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            // The timestamp is local time in yyyy-MM-dd HH:mm:ss, from the current milliseconds
            // cut down to seconds.
            writer.write(DataUtils.longToString(System.currentTimeMillis() / 1000L, null) + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e(tag, "log file: " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
