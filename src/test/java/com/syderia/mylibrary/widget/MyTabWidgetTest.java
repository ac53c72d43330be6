/*
 * Builds MyTabWidget from attribute sets and checks its tabs. The bottom_labels array gives one
 * child per label, and the first child starts in text_yellow. A click on another child reports
 * that child's position to the listener and moves the highlight to it. Without the attribute, or
 * with the context-only constructor, the widget has no children.
 */
package com.syderia.mylibrary.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syderia.mylibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyTabWidgetTest {

    @Test
    public void labelsFromAttributesBuildTabsAndATapSelectsOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attribute points at the tab_labels array, and the expected child count of 3 means
        // that array must hold three labels.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bottom_labels, "@array/tab_labels").build();
        MyTabWidget widget = new MyTabWidget(activity, attrs);
        final List<Integer> selected = new ArrayList<>();
        widget.setOnTabSelectedListener(new MyTabWidget.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int pos) {
                selected.add(pos);
            }
        });

        assertEquals(3, widget.getChildCount());
        TextView first = (TextView) widget.getChildAt(0).findViewById(R.id.item_name);
        TextView second = (TextView) widget.getChildAt(1).findViewById(R.id.item_name);
        // The colors are read from resources, so the test follows any change to text_yellow or
        // text_normal.
        int yellow = activity.getResources().getColor(R.color.text_yellow);
        int normal = activity.getResources().getColor(R.color.text_normal);
        assertEquals(yellow, first.getCurrentTextColor());

        // performClick goes through the click listener the widget set on the child, so the
        // listener records 1, the index of the second child.
        widget.getChildAt(1).performClick();

        assertEquals(1, (int) selected.get(0));
        assertEquals(yellow, second.getCurrentTextColor());
        // The first tab goes back to text_normal, so only one tab is highlighted at a time.
        assertEquals(normal, first.getCurrentTextColor());
    }

    @Test
    public void noLabelsLeavesTheWidgetEmpty() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An attribute set with no bottom_labels must build an empty widget rather than fail.
        MyTabWidget widget = new MyTabWidget(activity, Robolectric.buildAttributeSet().build());
        assertEquals(0, widget.getChildCount());
        assertEquals(0, new MyTabWidget(activity).getChildCount());
    }
}
