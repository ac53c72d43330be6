/*
 * A base custom view that lets subclasses draw in a fixed reference space, 320 by 320 unless
 * setActualSize changes it, and scales those coordinates to the view's real size. Each onDraw
 * records the current width, height and center, then calls drawWatch, which subclasses override to
 * do the drawing. The drawImg helpers read those recorded sizes, so they place images correctly
 * only when called during or after the first onDraw. All helpers share one paint, so a color or
 * typeface set by one call carries into the next.
 */
package com.syderia.marathon.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class DrawView extends View {
    /**
     * 设置实际画图的大小尺寸
     */
    private float actualW = 320;
    private float actualH = 320;
    private static final String TAG = "devlog_DrawView";
    /**
     * 控件中心点及实际大小
     */
    public int centerX;
    public int centerY;
    private int mDialWidth, mDialHeight;

    /**
     * 画笔
     */
    private Paint paint;

    public DrawView(Context context) {
        super(context);
        init(context);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * 设置实际画图的参考尺寸,绘制坐标按此尺寸与控件大小的比例换算
     * @param width 实际宽度
     * @param height 实际高度
     */
    public void setActualSize(float width, float height){
        actualW = width;
        actualH = height;
    }
    /**
     * 获取画笔对象
     */
    public Paint getPaint() {
        return paint;
    }

    public void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);//粗体
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mDialWidth = getWidth();
        mDialHeight = getHeight();
        centerX =  mDialWidth/ 2;
        centerY = mDialHeight / 2;
        setMeasuredDimension(mDialWidth, mDialHeight);
        Log.d(TAG,"getWidth:"+getWidth()+"--getHeight:"+getHeight());
        drawWatch(canvas);
    }

    /**
     * 此方法在子view重写绘制自定义图形
     */
    public void drawWatch(Canvas canvas) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * 以 (x, y) 为中心绘制文字
     */
    public void drawText(Canvas canvas, String text, int textcolor, float x, float y, String typeface) {
        // The paint is aligned to the center, so x is the text's horizontal middle. A non-null
        // typeface is loaded from assets on every call and stays on the shared paint for later
        // calls. The baseline is moved down by half of ViewUtil.getTextRectHeight so that y falls
        // near the vertical middle of the text.
        paint.setColor(textcolor);
        if (typeface != null) {
            paint.setTypeface(Typeface.createFromAsset(getResources().getAssets(), typeface));
        }
        canvas.drawText(text, x,
                y + ViewUtil.getTextRectHeight(paint, text) / 2, paint);
    }

    public void drawImg(Canvas canvas, Bitmap img, float x, float y) {
        // x is the image's left edge and y its vertical center, both in reference units. With a
        // reference width of 320 and a view 640 pixels wide, x = 160 maps to 320. A zero
        // coordinate skips the division and stays 0.
        if (x != 0) {
            x = mDialWidth*(x / actualW);
        }
        if (y != 0) {
            y = mDialHeight*(y / actualH);
        }
        y -= img.getHeight() / 2;
        canvas.drawBitmap(img, x, y, paint);
    }

    public void drawImg(Canvas canvas, Drawable img, float x, float y,
                        float width, float height) {
        if (x != 0) {
            x = mDialWidth*(x / actualW);
        }
        if (y != 0) {
            y =  mDialHeight*(y / actualH);
        }
        // The drawable is centered on the scaled point. With a reference size of 1080, a view 720
        // pixels wide, x = 540 and width 100, the center is 360, so left is 310 and right is 410.
        int left = (int) (x - width/2);
        int top = (int) (y - height/2);
        int bottom = (int) (top + height);
        int right = (int) (left + width);
        img.setBounds(left, top, right, bottom);
        img.draw(canvas);
        Log.d("devlog",left+" "+top+" "+bottom+" "+right);
    }
}
