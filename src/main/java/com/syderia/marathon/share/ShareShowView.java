/*
 * A DrawView subclass that sets the reference drawing size to 1080 by 2357 and loads the bottom
 * image both as a Drawable and as a Bitmap. Its draw only defers to View.draw, so whatever appears
 * comes from DrawView's onDraw and its empty drawWatch.
 */
package com.syderia.marathon.share;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.syderia.aliwearapp.R;

/**
 *
 * 分享 手表的 航迹地段图片
 */
public class ShareShowView extends DrawView {

    //底部图片
    private Drawable bottom;
    private Bitmap bitBottom;


    public ShareShowView(Context context) {
        super(context);
        init(context);
    }

    public ShareShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShareShowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * This replaces DrawView.init, so it runs once from DrawView's constructor through dynamic
     * dispatch and again from the constructor here.
     */
    @Override
    public void init(Context mContext) {
        setActualSize(1080,2357);
        Resources r = mContext.getResources();

        bottom = r.getDrawable(R.mipmap.share_bottom);

        bitBottom = BitmapFactory.decodeResource(r,R.mipmap.share_bottom);

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);


    }




}
