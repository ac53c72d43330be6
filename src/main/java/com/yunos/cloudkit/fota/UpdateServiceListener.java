/*
 * Keeps IUpdateServiceListener callbacks grouped by a caller key, fans update events out to them,
 * and runs firmware downloads on its own looper thread. download posts runDownload to mHandler, so
 * start() must have run first; runDownload streams each SystemAppXmlInfo through fetch, sends
 * percent progress to all listeners, records each saved file through AppDBUtils and ends by
 * setting a status on UpdateService. cancelDownload only raises a volatile flag that fetch reads
 * between chunks.
 */
package com.yunos.cloudkit.fota;

import android.os.RemoteException;

import com.yunos.cloudkit.IUpdateServiceListener;
import com.yunos.cloudkit.fota.db.AppDBUtils;
import com.yunos.cloudkit.fota.db.AppProcessInfo;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.fotasdk.client.IFotaEnvironment;
import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.model.SystemAppXmlInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The update service's listeners, by key, and its downloader: download() fetches the update's file
 * on this thread with progress, then sets STATUS_DOWNLOAD_OK, or STATUS_DOWNLOAD_ERROR with a
 * NETWORK_ERROR or STORAGE_ERROR to the listeners, or STATUS_CANCEL after cancelDownload.
 */
public class UpdateServiceListener extends AbstractHandlerThread {
    private static final String TAG = "UpdateServiceListener";

    private final UpdateService service;
    /**
     * Key to its listeners; every read or change holds this map's lock. One listener may sit under
     * several keys and then hears an all-key event once per key.
     */
    private final Map<String, List<IUpdateServiceListener>> listeners =
            new HashMap<String, List<IUpdateServiceListener>>();
    /**
     * Written by cancelDownload from any thread and read by the download thread between chunks,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Last percent sent, 0 to 100; getProgress reads it from other threads.
     */
    private volatile int progress;

    public UpdateServiceListener(UpdateService service) {
        super("UpdateServiceListener");
        this.service = service;
    }

    /**
     * The list for a key is made on first use; adding the same listener twice under one key is
     * ignored.
     */
    public void registerListener(String key, IUpdateServiceListener listener) {
        synchronized (listeners) {
            List<IUpdateServiceListener> list = listeners.get(key);
            if (list == null) {
                list = new ArrayList<IUpdateServiceListener>();
                listeners.put(key, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void unregisterListener(String key, IUpdateServiceListener listener) {
        synchronized (listeners) {
            List<IUpdateServiceListener> list = listeners.get(key);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    public void unregisterListener(String key) {
        synchronized (listeners) {
            listeners.remove(key);
        }
    }

    /** The listeners of key, or of every key when key is null. */
    private List<IUpdateServiceListener> listenersOf(String key) {
        // Copied under the lock so callbacks run without holding it; a listener added or removed
        // meanwhile may miss or still get this event.
        List<IUpdateServiceListener> result = new ArrayList<IUpdateServiceListener>();
        synchronized (listeners) {
            for (Map.Entry<String, List<IUpdateServiceListener>> e : listeners.entrySet()) {
                // A null key matches every key, so events sent with null reach all registered
                // listeners.
                if (key == null || key.equals(e.getKey())) {
                    result.addAll(e.getValue());
                }
            }
        }
        return result;
    }

    /** type tells which stage failed (1: check, 2: download); the listeners get code and msg. */
    public void onDownloadError(String key, int type, int code, String msg) {
        CKLOG.Debug(TAG, "error " + type + "/" + code + ": " + msg);
        for (IUpdateServiceListener l : listenersOf(key)) {
            try {
                // A RemoteException from one listener is logged and the rest are still told; the
                // other notifiers below do the same.
                l.onDownloadError(code, msg);
            } catch (RemoteException e) {
                CKLOG.Error(TAG, "onDownloadError: " + e.getMessage());
            }
        }
    }

    public void onGotUpdate(String key, FotaRootXmlInfo info) {
        for (IUpdateServiceListener l : listenersOf(key)) {
            try {
                l.onGotUpdate(info);
            } catch (RemoteException e) {
                CKLOG.Error(TAG, "onGotUpdate: " + e.getMessage());
            }
        }
    }

    public void onServiceStatusChange(String key, int status) {
        for (IUpdateServiceListener l : listenersOf(key)) {
            try {
                l.onServiceStatusChange(status);
            } catch (RemoteException e) {
                CKLOG.Error(TAG, "onServiceStatusChange: " + e.getMessage());
            }
        }
    }

    private void onDownloadProgress(int value) {
        progress = value;
        // Progress always goes to every key's listeners, whatever key started the download.
        for (IUpdateServiceListener l : listenersOf(null)) {
            try {
                l.onDownloadProgress(value);
            } catch (RemoteException e) {
                CKLOG.Error(TAG, "onDownloadProgress: " + e.getMessage());
            }
        }
    }

    public int getProgress() {
        return progress;
    }

    /** Stops a running download; the downloader then sets STATUS_CANCEL. */
    public void cancelDownload(String key) {
        CKLOG.Debug(TAG, "cancel download for " + key);
        // key is only logged; the flag stops whichever download is running.
        cancelled = true;
    }

    public void download(final FotaRootXmlInfo info) {
        // Reset on the caller's thread before posting, so a cancel left from an earlier download
        // does not stop this one.
        cancelled = false;
        progress = 0;
        // The looper runs posted downloads one at a time, in post order.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                runDownload(info);
            }
        });
    }

    /**
     * A watch firmware update carries one file; it is kept as UpdateUtils names it for the version.
     */
    private void runDownload(FotaRootXmlInfo info) {
        // Sum of the listed sizes, used for the space check and as the 100 percent mark; e.g.
        // sizes 3 MB and 1 MB give 4 MB.
        long total = 0;
        for (SystemAppXmlInfo app : info.getSystemAppXmlInfos()) {
            total += app.getSize();
        }
        IFotaEnvironment environment = service.getEnvironment();
        String dir = environment.getFileDownloadDir("rom");
        // A null dir or too little space fails with STORAGE_ERROR before any network work.
        if (dir == null || !environment.isDownloadDirEnough(total)) {
            fail(UpdateService.STORAGE_ERROR, "not enough space");
            return;
        }
        AppDBUtils dbUtils = new AppDBUtils(service);
        try {
            long done = 0;
            for (SystemAppXmlInfo app : info.getSystemAppXmlInfos()) {
                File file = UpdateUtils.getFile(dir, info.getSystemVersion());
                try {
                    // done carries across files, so progress counts bytes of all of them; fetch
                    // returns the new running total.
                    done = fetch(app, file, done, total);
                } catch (IOException e) {
                    file.delete();
                    // A cancel surfaces as an IOException from fetch; the flag tells it apart from
                    // network or checksum failures, which both go out as NETWORK_ERROR after the
                    // partial file is deleted.
                    if (cancelled) {
                        CKLOG.Debug(TAG, "download cancelled");
                        service.setStatus(UpdateService.STATUS_CANCEL);
                    } else {
                        fail(UpdateService.NETWORK_ERROR, e.getMessage());
                    }
                    return;
                }
                // Recorded only after the file is fully fetched and its checksum passed.
                dbUtils.saveAppProcessInfo(new AppProcessInfo(app.getPackageName(), file.getPath()));
            }
        } finally {
            // Closed on every exit, including the early returns after a failure.
            dbUtils.close();
        }
        // 100 is sent only here, since fetch caps its percent at 99 until every file is done.
        onDownloadProgress(100);
        service.setStatus(UpdateService.STATUS_DOWNLOAD_OK);
    }

    private void fail(int code, String msg) {
        // Status is set before listeners hear the error; type 2 marks the download stage, and the
        // event goes to every key.
        service.setStatus(UpdateService.STATUS_DOWNLOAD_ERROR);
        onDownloadError(null, 2, code, msg);
    }

    /**
     * Fetches app's file into file with progress over all files (done of total bytes before it);
     * throws when cancelled, cut off or not as the server listed it.
     */
    private long fetch(SystemAppXmlInfo app, File file, long done, long total) throws IOException {
        // Ten-second limits for connecting and for each read, so a stalled server ends as an
        // IOException instead of blocking the thread.
        HttpURLConnection http = (HttpURLConnection) new URL(app.getUrl()).openConnection();
        http.setConnectTimeout(10000);
        http.setReadTimeout(10000);
        InputStream in = null;
        OutputStream out = null;
        try {
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("server answered " + http.getResponseCode());
            }
            // The digest is fed the same chunks written to disk, so the saved bytes are checked
            // without reading the file back.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            in = http.getInputStream();
            out = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                // Checked after each chunk is read and before it is written, so a cancel takes
                // effect within one 4 KB chunk.
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                out.write(buf, 0, n);
                md5.update(buf, 0, n);
                done += n;
                // Capped at 99 and sent only on change; e.g. done 2,500,000 of total 4,000,000
                // gives 62, and a zero total keeps 0.
                int percent = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
                if (percent != progress) {
                    onDownloadProgress(percent);
                }
            }
            StringBuilder sum = new StringBuilder();
            for (byte b : md5.digest()) {
                sum.append(String.format("%02x", b & 0xff));
            }
            // No MD5 in the listing skips the check; case is ignored, so upper-case hex from the
            // server matches.
            if (app.getMd5() != null && !app.getMd5().equalsIgnoreCase(sum.toString())) {
                throw new IOException("checksum mismatch");
            }
            return done;
        } catch (java.security.NoSuchAlgorithmException e) {
            // A platform without MD5 becomes an IOException, so runDownload handles it like any
            // other failed fetch.
            throw new IOException(e);
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            http.disconnect();
        }
    }
}
