/*
 * Stand-in for the Taobao image library's ImageBinder (android.taobao.imagebinder), an outside image
 * loader: puts the picture at a URL into an ImageView.
 */
package android.taobao.imagebinder;

import android.widget.ImageView;

public abstract class ImageBinder {

    /**
     * Loads the picture in the background and shows it in the view; false when it can't start.
     */
    public abstract boolean setImageDrawable(String url, ImageView view);
}
