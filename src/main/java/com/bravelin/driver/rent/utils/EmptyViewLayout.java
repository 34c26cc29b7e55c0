/*
 * The constructor swaps this layout into the content view's slot. It records the content's index
 * and layout params in its parent, moves the content inside itself, and adds itself back at the
 * same index with the same params, so the surrounding layout is unchanged. An error view with a
 * message and a button fills the same area and starts hidden. showError and showContentView swap
 * the two visibilities.
 */
package com.bravelin.driver.rent.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Takes the content view's place in its parent and holds it together with an error view (a
 * message and a button); one of the two shows at a time.
 */
public class EmptyViewLayout extends FrameLayout {
    private final View contentView;
    private final LinearLayout errorView;
    private final TextView errorMessage;
    private final Button errorButton;

    public EmptyViewLayout(Context context, View content) {
        super(context);
        contentView = content;
        // The content must already be attached to a parent ViewGroup when this layout is built.
        ViewGroup parent = (ViewGroup) content.getParent();
        int index = parent.indexOfChild(content);
        ViewGroup.LayoutParams params = content.getLayoutParams();
        // The content is detached first because a view that still has a parent cannot be added to
        // another.
        parent.removeView(content);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        errorView = new LinearLayout(context);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setGravity(Gravity.CENTER);
        errorMessage = new TextView(context);
        errorButton = new Button(context);
        errorView.addView(errorMessage);
        errorView.addView(errorButton);
        errorView.setVisibility(GONE);
        addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        parent.addView(this, index, params);
    }

    public void setErrorMessage(String message) {
        errorMessage.setText(message);
    }

    public void setShowErrorButton(boolean show) {
        errorButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setTitleErrorButton(String title) {
        errorButton.setText(title);
    }

    public void setErrorButtonClickListener(OnClickListener listener) {
        errorButton.setOnClickListener(listener);
    }

    public void showError() {
        errorView.setVisibility(VISIBLE);
        contentView.setVisibility(GONE);
    }

    public void showContentView() {
        errorView.setVisibility(GONE);
        contentView.setVisibility(VISIBLE);
    }
}
