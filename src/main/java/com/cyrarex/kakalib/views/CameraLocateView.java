/*
 * Plays a locating effect in which four corner groups fly from the corners of a reference box view
 * to the corners of a rectangle given in camera coordinates. Each group is an image plus three
 * trailing shadows. setCameraResolution and onMeasure together fix the scale ratios once both a
 * measured size and a resolution are known. setRects rotates and scales the camera rectangle,
 * computes the box rectangle in this view's coordinates on first use, and starts one translate
 * animation group per corner. Children are drawn only while dispatch is true, and the LT group's
 * end callback hides the corners and clears dispatch again.
 */
package com.cyrarex.kakalib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.syderia.aliwearapp.R;

public class CameraLocateView extends FrameLayout implements Animation.AnimationListener {
    private static final String TAG = "CameraLocateView";
    CornerImageGroup cornerLT;
    CornerImageGroup cornerLB;
    CornerImageGroup cornerRT;
    CornerImageGroup cornerRB;
    View viewBox;

    Context context;
    /**
     * Cached corner image size; 0 means it has not been read yet and will be read on the next
     * call.
     */
    int cornerHeight = 0;
    int cornerWidth = 0;
    boolean dispatch = false;
    /**
     * Box view bounds in this view's coordinates, computed once, with the corner size already
     * taken off its right and bottom edges.
     */
    private Rect mRectBox;
    private Point mCameraResolution;
    /**
     * Both ratios stay 0 until setParams has a measured size and a resolution; once both are set,
     * they are not recomputed.
     */
    float ratioh = 0;
    float ratiow = 0;

    public CameraLocateView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CameraLocateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        // Inflating with this as root makes the corner and shadow images children of this layout.
        View root = View.inflate(context, KakaLibResourceUtil.getLayoutIdByName(context, "kakalib_layout_left_shadow", R.layout.kakalib_layout_left_shadow), this);
        cornerLT = new CornerImageGroup((ImageView) root.findViewById(KakaLibResourceUtil.getIdByName(context, "corner_lt", R.id.corner_lt)),
                (ImageView) root.findViewById(KakaLibResourceUtil.getIdByName(context, "corner_lt_shadow0", R.id.corner_lt_shadow0)),
                (ImageView) root.findViewById(KakaLibResourceUtil.getIdByName(context, "corner_lt_shadow1", R.id.corner_lt_shadow1)),
                (ImageView) root.findViewById(KakaLibResourceUtil.getIdByName(context, "corner_lt_shadow2", R.id.corner_lt_shadow2))
        );

        cornerLB = new CornerImageGroup((ImageView) root.findViewById(KakaLibResourceUtil.getIdByName(context, "corner_lb", R.id.corner_lb)),
                (ImageView) root.findViewById(KakaLibResourceUtil.getIdByName(context, "corner_lb_shadow0", R.id.corner_lb_shadow0)),
                (ImageView) root.findViewById(KakaLibResourceUtil.getIdByName(context, "corner_lb_shadow1", R.id.corner_lb_shadow1)),
                (ImageView) root.findViewById(KakaLibResourceUtil.getIdByName(context, "corner_lb_shadow2", R.id.corner_lb_shadow2))
        );

        cornerRT = new CornerImageGroup((ImageView) root.findViewById(KakaLibResourceUtil.getIdByName(context, "corner_rt", R.id.corner_rt)),
                (ImageView) root.findViewById(KakaLibResourceUtil.getIdByName(context, "corner_rt_shadow0", R.id.corner_rt_shadow0)),
                (ImageView) root.findViewById(KakaLibResourceUtil.getIdByName(context, "corner_rt_shadow1", R.id.corner_rt_shadow1)),
                (ImageView) root.findViewById(KakaLibResourceUtil.getIdByName(context, "corner_rt_shadow2", R.id.corner_rt_shadow2))
        );

        cornerRB = new CornerImageGroup((ImageView) root.findViewById(KakaLibResourceUtil.getIdByName(context, "corner_rb", R.id.corner_rb)),
                (ImageView) root.findViewById(KakaLibResourceUtil.getIdByName(context, "corner_rb_shadow0", R.id.corner_rb_shadow0)),
                (ImageView) root.findViewById(KakaLibResourceUtil.getIdByName(context, "corner_rb_shadow1", R.id.corner_rb_shadow1)),
                (ImageView) root.findViewById(KakaLibResourceUtil.getIdByName(context, "corner_rb_shadow2", R.id.corner_rb_shadow2))
        );

        // All corners start hidden; CornerImageGroup.startAnimation makes each image visible as
        // its animation begins.
        cornerLT.setVisibility(View.INVISIBLE);
        cornerLB.setVisibility(View.INVISIBLE);
        cornerRT.setVisibility(View.INVISIBLE);
        cornerRB.setVisibility(View.INVISIBLE);

    }

    /**
     * Uses the LT corner image for the size of all four corners. Before layout the measured height
     * is 0, so it keeps retrying until a real size is cached.
     */
    private int getCornerHeight() {
        if (cornerHeight == 0) {
            ImageView v;
            v = (ImageView) findViewById(KakaLibResourceUtil.getIdByName(context,"corner_lt",R.id.corner_lt));
            cornerHeight = v.getMeasuredHeight();
        }
        return cornerHeight;
    }

    private int getCornerWidth() {
        if (cornerWidth == 0) {
            ImageView v;
            v = (ImageView) findViewById(KakaLibResourceUtil.getIdByName(context,"corner_lt",R.id.corner_lt));
            cornerWidth = v.getMeasuredWidth();
        }
        return cornerWidth;
    }

    public void setRects(Rect rect) {
        // dispatch works as a busy flag. It is set once an animation starts; while it is true,
        // further setRects calls are ignored, and only onAnimationEnd sets it back to false.
        if (!dispatch) {
            Rect r = changeCoordinateSystem(rect);

            if (r != null) {
                // Taking the corner size off the right and bottom edges lets a corner image that
                // is moved to those edges end inside the rectangle; e.g. bottom 300 with a 20 px
                // corner gives 280.
                r.bottom -= getCornerHeight();
                r.right -= getCornerWidth();

                // If the box view is not measured yet, this stays null and no animation starts,
                // but it is retried on the next setRects call.
                if (mRectBox == null) {
                    mRectBox = computBoxRect();
                    if (mRectBox != null) {
                        mRectBox.bottom -= getCornerHeight();
                        mRectBox.right -= getCornerWidth();
                    }
                }

                if (mRectBox != null) {
                    // Set before the animations start so that dispatchDraw begins drawing the
                    // children.
                    dispatch = true;
                    ImageGroupAnimation[] imgAnimGroup = generateAnimation(mRectBox, r);
                    cornerLT.startAnimation(imgAnimGroup[0]);
                    // Only the LT group reports back; its end, after all four of its animations
                    // have finished, ends the cycle for every corner.
                    imgAnimGroup[0].setAnimationlistener(this);
                    cornerLB.startAnimation(imgAnimGroup[1]);
                    cornerRT.startAnimation(imgAnimGroup[2]);
                    cornerRB.startAnimation(imgAnimGroup[3]);

                }
                invalidate();

            }
        }


    }

    public void setBoxView(View view) {
        viewBox = view;
    }

    /**
     * Returns the box view's bounds relative to this view by subtracting window locations; e.g. a
     * 400x400 box at (100,300) inside this view at (0,200) gives Rect(100,100,500,500). Returns
     * null if no box view is set or it is unmeasured.
     */
    private Rect computBoxRect() {
        Rect ret = null;
        if (viewBox != null) {


            int boxw = viewBox.getMeasuredWidth();
            int boxh = viewBox.getMeasuredHeight();
            KakaLibLog.Logd(TAG,"boxw:" + boxw + "-boxh:" + boxh);
            if (boxw == 0 || boxh == 0) {
                return ret;
            }

            int[] viewBoxLoaction = new int[2];
            int[] thisLoaction = new int[2];
            this.getLocationInWindow(thisLoaction);
            KakaLibLog.Logd(TAG,"this locationx:" + thisLoaction[0] + "-this locationy:" + thisLoaction[1]);

            viewBox.getLocationInWindow(viewBoxLoaction);

            KakaLibLog.Logd(TAG,"viewBoxLocationx:" + viewBoxLoaction[0] + "-viewBoxLoactiony:" + viewBoxLoaction[1]);

            int lx = viewBoxLoaction[0] - thisLoaction[0];
            int ly = viewBoxLoaction[1] - thisLoaction[1];
            int rx = lx + boxw;
            int ry = ly + boxh;

            ret = new Rect(lx, ly, rx, ry);

        }

        return ret;

    }

    /**
     * Each corner moves from the matching corner of the box to the matching corner of the target.
     * The array order LT, LB, RT, RB is the order setRects relies on.
     */
    private ImageGroupAnimation[] generateAnimation(Rect boxRect, Rect rect) {
        ImageGroupAnimation[] imgAnimationGroup = new ImageGroupAnimation[4];
        Animation[] anims;
        anims = getAnimation(boxRect.left, rect.left, boxRect.top, rect.top);
        imgAnimationGroup[0] = new ImageGroupAnimation(anims[0], anims[1], anims[2], anims[3], cornerLT);

        anims = getAnimation(boxRect.left, rect.left, boxRect.bottom, rect.bottom);
        imgAnimationGroup[1] = new ImageGroupAnimation(anims[0], anims[1], anims[2], anims[3], cornerLB);

        anims = getAnimation(boxRect.right, rect.right, boxRect.top, rect.top);
        imgAnimationGroup[2] = new ImageGroupAnimation(anims[0], anims[1], anims[2], anims[3], cornerRT);

        anims = getAnimation(boxRect.right, rect.right, boxRect.bottom, rect.bottom);
        imgAnimationGroup[3] = new ImageGroupAnimation(anims[0], anims[1], anims[2], anims[3], cornerRB);
        return imgAnimationGroup;

    }

    /**
     * Index 0 moves the corner image in 150 ms. Indexes 1 to 3 are the shadows, which move in 200
     * ms while fading from 0.8, 0.6 and 0.3 alpha to 0.
     */
    private Animation[] getAnimation(int fx, int tx, int fy, int ty) {
        KakaLibLog.Logd(TAG,"getAnim:fx:" + fx + "-tox:" + tx + "-fy:" + fy + "-toy:" + ty);

        Animation[] ret = new Animation[4];

        ret[0] = getTranslateAnimation(fx, tx, fy, ty);
        ret[0].setDuration(150);

        ret[1] = getFadeTranslateAnimation(fx, tx, fy, ty, 0.8f, 0.0f);
        ret[1].setDuration(200);

        ret[2] = getFadeTranslateAnimation(fx, tx, fy, ty, 0.6f, 0.0f);
        ret[2].setDuration(200);

        ret[3] = getFadeTranslateAnimation(fx, tx, fy, ty, 0.3f, 0.0f);
        ret[3].setDuration(200);
        return ret;
    }

    private Animation getTranslateAnimation(int fx, int tx, int fy, int ty) {
        // The arguments are fromX, toX, fromY and toY deltas. Fill-after keeps the image at the
        // target until onAnimationEnd hides it.
        TranslateAnimation anim = new TranslateAnimation(fx, tx, fy, ty);
        anim.setFillAfter(true);
        return anim;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Outside an animation cycle the children are skipped, so any corner left at its
        // filled-after position is not drawn.
        if (dispatch) {
            super.dispatchDraw(canvas);
        } else {
            canvas.drawColor(Color.TRANSPARENT);
        }
    }

    private Animation getFadeTranslateAnimation(int fx, int tx, int fy, int ty, float alphaBegin, float alphaEnd) {
        // Passing false lets each child use its own interpolator; the alpha and translate children
        // run together over the set's duration.
        AnimationSet set = new AnimationSet(false);
        TranslateAnimation anim = new TranslateAnimation(fx, tx, fy, ty);
        AlphaAnimation alphaAnim = new AlphaAnimation(alphaBegin, alphaEnd);
        set.addAnimation(alphaAnim);
        set.addAnimation(anim);
        set.setFillAfter(true);
        return set;
    }

    public void setCameraResolution(Point r) {
        // Only the first non-null resolution is accepted, and later calls are ignored. setParams
        // runs here in case measurement already happened; otherwise onMeasure computes the ratios.
        if (mCameraResolution == null && r != null) {
            // the view is portrait while the camera resolution is landscape, so swap the axes
            mCameraResolution = new Point();
            mCameraResolution.x = r.y;
            mCameraResolution.y = r.x;
            KakaLibLog.Logd(TAG,"width:" + this.getMeasuredWidth() + "-height:" + this.getMeasuredHeight() + "-r.x:" + r.y + "-r.y:" + r.x);
            setParams(getMeasuredWidth(), getMeasuredHeight());
            KakaLibLog.Logd(TAG,"ratiow:" + ratiow + "-ratioh:" + ratioh);

        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setParams(getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Both size values must be nonzero and the resolution must be set. For example, a 540x960 view
     * with a 1280x720 camera, swapped to 720x1280, gives ratiow 0.75 and ratioh 0.75.
     */
    private void setParams(int measureWidth, int measureHeight) {
        if (measureHeight != 0 && measureWidth != 0) {
            if (mCameraResolution != null && (ratioh == 0 || ratiow == 0)) {
                Point r = mCameraResolution;

                ratiow = (float) measureWidth / r.x;

                ratioh = (float) measureHeight / r.y;

            }

        }
    }

    /**
     * Expects setCameraResolution to have been called before any non-null rect arrives. With
     * resolution x 720, r=(100,200,300,400) becomes left 320, top 100, right 520, bottom 300,
     * which are then multiplied by the ratios.
     */
    private Rect changeCoordinateSystem(Rect r) {

        Rect ret = null;
        if (r != null) {
            // rotate the camera rect into view coordinates, then scale it
            final int topToLeft = mCameraResolution.x - r.bottom;
            final int leftToTop = r.left;
            final int rightToBottom = mCameraResolution.x - r.top;
            final int bottomToRight = r.right;

            ret = new Rect();
            ret.left = (int) (topToLeft * ratiow);
            ret.top = (int) (leftToTop * ratioh);
            ret.right = (int) (rightToBottom * ratiow);
            ret.bottom = (int) (bottomToRight * ratioh);
        }

        return ret;

    }

    /**
     * Reached through the LT group once all four of its animations end. It hides every corner,
     * then clears dispatch so setRects accepts the next rect, and redraws without children.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        KakaLibLog.Logd(TAG,"onAnimationEnd");
        cornerLT.setVisibility(View.INVISIBLE);
        cornerLB.setVisibility(View.INVISIBLE);
        cornerRT.setVisibility(View.INVISIBLE);
        cornerRB.setVisibility(View.INVISIBLE);
        dispatch = false;
        invalidate();

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Inner class so that it can use the outer view's context for its handler.
     */
    class CornerImageGroup {
        ImageView img;
        ImageView shadow0;
        ImageView shadow1;
        ImageView shadow2;

        public CornerImageGroup(ImageView v, ImageView v0, ImageView v1, ImageView v2) {
            img = v;
            shadow0 = v0;
            shadow1 = v1;
            shadow2 = v2;
        }

        public void setVisibility(int visibility) {
            img.setVisibility(visibility);
            shadow0.setVisibility(visibility);
            shadow1.setVisibility(visibility);
            shadow2.setVisibility(visibility);
        }

        /**
         * Starts are staggered: the image starts at once and the shadows start at 100, 200 and 400
         * ms on the main looper. With 200 ms shadows, a group lasts about 600 ms.
         */
        public void startAnimation(final ImageGroupAnimation anim) {
            img.setVisibility(View.VISIBLE);
            img.startAnimation(anim.img);
            Handler handler = new Handler(context.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    shadow0.startAnimation(anim.shadow0);
                    shadow0.setVisibility(View.VISIBLE);
                }
            }, 100);

            handler.postDelayed(new Runnable() {
                public void run() {
                    shadow1.startAnimation(anim.shadow1);
                    shadow1.setVisibility(View.VISIBLE);
                }
            }, 200);

            handler.postDelayed(new Runnable() {
                public void run() {
                    shadow2.startAnimation(anim.shadow2);
                    shadow2.setVisibility(View.VISIBLE);
                }
            }, 400);

        }

    }

    /**
     * Collects the end callbacks of one corner's four animations and relays them to a single
     * listener.
     */
    class ImageGroupAnimation implements Animation.AnimationListener {
        Animation img;
        Animation shadow0;
        Animation shadow1;
        Animation shadow2;

        CornerImageGroup imageGroup;
        boolean isStart = false;
        /**
         * Never reset, so each instance serves one run; generateAnimation builds fresh instances
         * for every setRects call.
         */
        int endCount = 0;
        Animation.AnimationListener listener;

        public ImageGroupAnimation(Animation img, Animation shadow0, Animation shadow1, Animation shadow2, CornerImageGroup imgGroup) {
            this.img = img;
            this.shadow0 = shadow0;
            this.shadow1 = shadow1;
            this.shadow2 = shadow2;
            this.imageGroup = imgGroup;
            init();
        }

        private void init() {
            img.setAnimationListener(this);
            shadow0.setAnimationListener(this);
            shadow1.setAnimationListener(this);
            shadow2.setAnimationListener(this);
        }

        public void setAnimationlistener(Animation.AnimationListener l) {
            listener = l;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (!isStart) {
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            endCount++;

            // notify only once all four animations of the group have ended
            if (endCount == 4) {

                if (listener != null) {
                    // The animation passed on is the one that ended fourth, not necessarily the
                    // corner image's.
                    listener.onAnimationEnd(animation);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

    }

}
