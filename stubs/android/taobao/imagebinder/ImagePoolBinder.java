/*
 * Stand-in for the Taobao image library's ImagePoolBinder (android.taobao.imagebinder), an outside
 * image loader with its own pool of loading threads: fetches the picture over HTTP, decodes it and
 * sets it on the ImageView on the main thread.
 */
package android.taobao.imagebinder;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImagePoolBinder extends ImageBinder {
    private final String mPoolName;
    private final ExecutorService mPool;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    /**
     * threads: how many pictures load at once; the last argument is not used here.
     */
    public ImagePoolBinder(String poolName, Application application, int threads, int unused) {
        mPoolName = poolName;
        mPool = Executors.newFixedThreadPool(Math.max(1, threads));
    }

    @Override
    public boolean setImageDrawable(final String url, final ImageView view) {
        if (mPool.isShutdown()) {
            return false;
        }
        mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap != null) {
                        mMain.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(mPoolName, "can't load " + url + ": " + e);
                }
            }
        });
        return true;
    }

    public void destroy() {
        mPool.shutdownNow();
    }
}
