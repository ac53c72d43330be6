package com.syderia.marathon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syderia.aliwearapp.R;

/**
 * A ListView with pull-down-to-refresh at its head and a load-more footer. The footer shows one of
 * the states 0 (more can be loaded), 1 (loading), 2 (pull up), 3 (release), 4 (failed), 5 (empty)
 * and 6 (no more); a tap on it, or scrolling to the end, asks the load-more listener with the
 * current state, and the listener decides whether to load.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface IOnLoadMoreListener {
        void OnLoadMore(int state);
    }

    public interface IOnRefreshListener {
        void OnRefresh();
    }

    /**
     * How far, in pixels, the list must be pulled down before a release refreshes it.
     */
    private static final int PULL_DISTANCE = 120;

    private TextView header;
    private TextView footer;
    private String[] footerTexts;
    private int loadMoreState = 0;
    private boolean refreshing = false;
    private float startY = -1;
    private IOnLoadMoreListener onLoadMoreListener;
    private IOnRefreshListener onRefreshListener;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footerTexts = context.getResources().getStringArray(R.array.refresh_footer_states);

        LinearLayout headerLayout = new LinearLayout(context);
        header = new TextView(context);
        header.setPadding(0, 24, 0, 24);
        header.setVisibility(View.GONE);
        headerLayout.addView(header);
        addHeaderView(headerLayout, null, false);

        footer = new TextView(context);
        footer.setPadding(0, 24, 0, 24);
        footer.setText(footerTexts[loadMoreState]);
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        addFooterView(footer, null, false);
        setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(IOnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    public void setOnRefreshListener(IOnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /**
     * Shows footer state flag (0 to 6).
     */
    public void onLoadMoreComplete(int flag) {
        loadMoreState = flag;
        footer.setText(footerTexts[flag]);
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(View.GONE);
    }

    private void loadMore() {
        if (onLoadMoreListener != null) {
            onLoadMoreListener.OnLoadMore(loadMoreState);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A pull counts only when it starts with the list at its top.
                startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startY >= 0 && !refreshing && ev.getY() > startY) {
                    header.setVisibility(View.VISIBLE);
                    header.setText(ev.getY() - startY > PULL_DISTANCE ? R.string.release_to_refresh : R.string.pull_to_refresh);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (startY >= 0 && !refreshing) {
                    if (ev.getY() - startY > PULL_DISTANCE && onRefreshListener != null) {
                        refreshing = true;
                        header.setText(R.string.refreshing);
                        onRefreshListener.OnRefresh();
                    } else {
                        header.setVisibility(View.GONE);
                    }
                }
                startY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
