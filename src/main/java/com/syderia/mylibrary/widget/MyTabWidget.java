/*
 * Builds a bottom tab bar from a string array attribute, with one horizontal tab per label. The
 * three-argument constructor reads the labels and, when there are any, init inflates one tab view
 * per label, tags each text view with its index and wires a click handler. A click calls
 * setTabsDisplay to swap each tab's top icon between its normal and selected images and to change
 * its text color, then notifies the listener set with setOnTabSelectedListener. mCheckedList,
 * mIndicateImgs, mViewList and the rows of mDrawableIds all share the same tab order, which
 * setIndicateDisplay also uses.
 */
package com.syderia.mylibrary.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syderia.mylibrary.R;

import java.util.ArrayList;
import java.util.List;

public class MyTabWidget extends LinearLayout {
    private static final String TAG = "MyTabWidget";
    /**
     * Each row belongs to the tab at the same index; column 0 holds the normal icon and column 1
     * the selected one.
     */
    private int[][] mDrawableIds = new int[][]{
            {R.mipmap.home_nor, R.mipmap.home_press},
            {R.mipmap.device_nor, R.mipmap.device_press},
            {R.mipmap.me_nor, R.mipmap.me_press},
    };
    private List<TextView> mCheckedList = new ArrayList<>();
    private List<View> mViewList = new ArrayList<>();
    private List<ImageView> mIndicateImgs = new ArrayList<>();
    private CharSequence[] mLabels;

    public MyTabWidget(Context context) {
        this(context, null);
    }

    /**
     * 在此构造中，获取到属性集
     */
    public MyTabWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabWidget, defStyleAttr, 0);
        mLabels = a.getTextArray(R.styleable.TabWidget_bottom_labels);

        // With no labels, the exception is only printed, the typed array is still recycled, and
        // the widget stays empty.
        if (mLabels == null || mLabels.length <= 0) {
            try {
                throw new Exception("底部菜单的文字数组未添加...");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                a.recycle();
            }
        } else {
            // The array is recycled before init because init uses only mLabels, not the typed
            // array.
            a.recycle();
            init(context);
        }
    }

    /**
     * 不指定style的构造
     */
    public MyTabWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 添加Tab的ITEM，初始化第一个ITEM的显示。
     */
    private void init(final Context context) {
        this.setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater inflater = LayoutInflater.from(context);

        // Width wraps content with weight 1, so leftover width is split evenly and each tab gets
        // an equal share on top of its content width.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        params.gravity = Gravity.CENTER;

        int size = mLabels.length;
        for (int i = 0; i < size; i++) {
            final int index = i;
            // Inflated with no parent, so addView then applies the shared params.
            View v = inflater.inflate(R.layout.tab_item, null);
            TextView textView = (TextView) v.findViewById(R.id.item_name);
            textView.setText(mLabels[i]);

            ImageView imgView = (ImageView) v.findViewById(R.id.indicate_img);

            this.addView(v, params);

            // The tag holds the index that setTabsDisplay compares against the selected index.
            textView.setTag(i);
            mCheckedList.add(textView);
            mIndicateImgs.add(imgView);
            mViewList.add(v);

            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Captures index rather than i, so each tab reports its own position; the
                    // display is updated before the listener is told.
                    setTabsDisplay(context, index);
                    if (mTabListener != null) {
                        mTabListener.onTabSelected(index);
                    }
                }
            });

            // Tab 0 starts selected without calling setTabsDisplay or the listener.
            if (i == 0) { // 显示第一个ITEM的选中图片
                textView.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(context, mDrawableIds[i][1]), null, null);
                textView.setTextColor(getResources().getColor(R.color.text_yellow));
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(context, mDrawableIds[i][0]), null, null);
                textView.setTextColor(getResources().getColor(R.color.text_normal));
            }
        }
    }

    /**
     * 设置INDICATE的可见性
     */
    public void setIndicateDisplay(Context context, int position, boolean visi) {
        int size = mIndicateImgs.size();
        // Positions at or past the tab count are ignored.
        if (size > position) {
            ImageView img = mIndicateImgs.get(position);
            img.setVisibility(visi ? VISIBLE : GONE);
        }
    }

    /**
     * 更新底部菜单的显示
     */
    public void setTabsDisplay(Context context, int index) {
        int size = mCheckedList.size();
        for (int i = 0; i < size; i++) {
            TextView textView = mCheckedList.get(i);
            // With three tabs and index 1, tab 1 gets its column 1 icon and yellow text, while
            // tabs 0 and 2 get column 0 and normal text. An index that matches no tag leaves every
            // tab in the normal state.
            if ((Integer) textView.getTag() == index) {// 当i等于当前选中 ITEM的索引时，则表示当前点击了 此ITEM
                textView.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(context, mDrawableIds[i][1]), null, null);
                textView.setTextColor(getResources().getColor(R.color.text_yellow));
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(context, mDrawableIds[i][0]), null, null);
                textView.setTextColor(getResources().getColor(R.color.text_normal));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Each dimension ends as the larger of the size measured by super and the spec size when
        // the mode is EXACTLY, and as the measured size otherwise. For example, a measured width
        // of 300 with an exact spec of 320 gives 320, while an AT_MOST spec of 320 keeps 300.
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        int desiredWidth = 0;
        int desiredHeight = 0;

        //Measure Width
        if (modeWidth == MeasureSpec.EXACTLY) {
            desiredWidth = sizeWidth;
        }

        //Measure Height
        if (modeHeight == MeasureSpec.EXACTLY) {
            desiredHeight = sizeHeight;
        }

        desiredWidth = Math.max(getMeasuredWidth(), desiredWidth);
        desiredHeight = Math.max(getMeasuredHeight(), desiredHeight);

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int pos);
    }

    /**
     * Null until set; until then, clicks only update the display.
     */
    private OnTabSelectedListener mTabListener;

    public void setOnTabSelectedListener(OnTabSelectedListener tabListener) {
        mTabListener = tabListener;
    }

    /**
     * From Lollipop on, the overload that takes a theme is used, here with a null theme; earlier
     * versions use the single-argument call.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Drawable getDrawable(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(resId, null);
        } else {
            return context.getResources().getDrawable(resId);
        }
    }

}
