// Stand-in for the ASimpleCache library's ACache (an outside library not on Maven Central): a small
// file cache in <cache dir>/ACache, one file per key. Every Context of the app gets the same store.
package simplecache;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ACache {
    private static final Map<String, ACache> caches = new HashMap<>();
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
    }

    public static synchronized ACache get(Context context) {
        File dir = new File(context.getCacheDir(), "ACache");
        ACache cache = caches.get(dir.getAbsolutePath());
        if (cache == null) {
            dir.mkdirs();
            cache = new ACache(dir);
            caches.put(dir.getAbsolutePath(), cache);
        }
        return cache;
    }

    private File file(String key) {
        return new File(dir, String.valueOf(key.hashCode()));
    }

    public synchronized void put(String key, JSONArray value) {
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            out.write(value.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e("ACache", "put " + key + ": " + e.getMessage());
        }
    }

    /**
     * The array stored under key, or null when there is none.
     */
    public synchronized JSONArray getAsJSONArray(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                read += in.read(data, read, data.length - read);
            }
            return new JSONArray(new String(data, "UTF-8"));
        } catch (IOException | JSONException e) {
            Log.e("ACache", "get " + key + ": " + e.getMessage());
            return null;
        }
    }
}
