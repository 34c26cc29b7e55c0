/*
 * Wraps content under a text header whose height follows the finger. dispatchTouchEvent sees every
 * gesture before the children. Once a downward move starts while the contained PullableWebView
 * reports isPullable, it cancels the child's gesture and takes over the following moves. On
 * release past threshold it enters the refreshing state, pins the header at threshold height and
 * calls the listener. The caller must later call refreshFinish, which shows the result and hides
 * the header after 500 ms. The pulling and refreshing flags keep a new pull from starting while a
 * refresh is running.
 */
package com.bravelin.driver.rent.pullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds a PullableWebView under a header. A pull down past the threshold while the page is at
 * its top shows the header and, on release, asks the listener to refresh; refreshFinish ends it.
 */
public class PullToRefreshLayout extends LinearLayout {
    public static final int SUCCEED = 0;
    public static final int FAIL = 1;

    private final TextView header;
    /**
     * 60 dp in pixels. At density 2, for example, the header must reach 120 px, which takes 240 px
     * of finger travel because moves are halved.
     */
    private final float threshold;
    private OnRefreshListener listener;
    private float downY;
    private float pullDistance;
    private boolean pulling;
    private boolean refreshing;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        threshold = 60 * getResources().getDisplayMetrics().density;
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        // A height of 0 hides the header until setHeader grows it.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Depth-first search starting from this layout itself; the first PullableWebView met in child
     * order wins.
     */
    private PullableWebView findPullable(View view) {
        if (view instanceof PullableWebView) {
            return (PullableWebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                PullableWebView found = findPullable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void setHeader(float distance, String text) {
        pullDistance = distance;
        header.setText(text);
        header.getLayoutParams().height = (int) distance;
        header.requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Halved so the header grows at half the finger's speed: 100 px of travel gives a
                // 50 px header.
                float distance = (ev.getY() - downY) / 2;
                if (!pulling && !refreshing && distance > 0) {
                    PullableWebView pullable = findPullable(this);
                    if (pullable != null && pullable.isPullable()) {
                        pulling = true;
                        // A copy of the current event turned into ACTION_CANCEL goes to the
                        // children, so the web view drops its own gesture before this layout
                        // starts consuming moves.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (pulling) {
                    // Moving back above the start point clamps the header at 0 instead of giving
                    // it a negative height.
                    distance = Math.max(distance, 0);
                    setHeader(distance, distance >= threshold ? "释放立即刷新" : "下拉刷新");
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    // The last height set by a move decides, not the release position.
                    if (pullDistance >= threshold) {
                        refreshing = true;
                        setHeader(threshold, "正在刷新...");
                        if (listener != null) {
                            listener.onRefresh(this);
                        }
                    } else {
                        setHeader(0, "");
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Shows the refresh's result (SUCCEED or FAIL) for a moment, then hides the header.
     */
    public void refreshFinish(int refreshResult) {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        setHeader(pullDistance, refreshResult == SUCCEED ? "刷新成功" : "刷新失败");
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped if a new pull or refresh began within the 500 ms, so the delayed hide
                // does not collapse a header that is in use.
                if (!refreshing && !pulling) {
                    setHeader(0, "");
                }
            }
        }, 500);
    }

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);
    }
}
