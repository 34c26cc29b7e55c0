package com.bravelin.driver.rent.pullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that PullToRefreshLayout may pull down while pulling is on and the page is at its top.
 */
public class PullableWebView extends WebView {
    private boolean canPullDown = true;

    public PullableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanPullDown(boolean canPullDown) {
        this.canPullDown = canPullDown;
    }

    public boolean isPullable() {
        return canPullDown && getScrollY() == 0;
    }
}
