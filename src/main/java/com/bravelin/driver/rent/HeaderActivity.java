/*
 * Activity base for screens with a shared header bar: a title, plus a left and a right slot that
 * each hold either a text button or an image button. setContentView(int) looks up the header views
 * after the layout is inflated, and the other methods show, hide or fill them. leftBtnClick
 * finishes the activity and rightBtnClick does nothing, so subclasses override them.
 */
package com.bravelin.driver.rent;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HeaderActivity extends DbBaseActivity {
    private FrameLayout headerLayout;
    private RelativeLayout headerButtonLayout;
    private Button headerLeftButton;
    private Button headerRightButton;
    private TextView headerTitleView;
    private ImageButton headerLeftButtonImg;
    private ImageButton headerRightButtonImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Treats "" and "-" as 0 and parses anything else, so "12" gives 12 and "abc" throws
     * NumberFormatException.
     */
    public int getInteger(String value) throws NumberFormatException {
        if (value.equals("") || value.equals("-"))
            return 0;
        else
            return Integer.valueOf(value).intValue();
    }

    /**
     * Only this int overload looks up the header, so a layout set any other way leaves the header
     * fields null.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        lookupHeaderFooter();
    }

    public void setShowHeadLayout() {
        headerLayout.setVisibility(View.VISIBLE);
    }

    public void setHideHeadLaout() {
        headerLayout.setVisibility(View.GONE);
    }

    public int getHeaderLayoutVisibility() {
        return headerLayout.getVisibility();
    }

    /**
     * The layout must contain these ids; a missing id leaves its field null.
     */
    protected void lookupHeaderFooter() {
        headerLayout = (FrameLayout) findViewById(R.id.header);
        headerButtonLayout = (RelativeLayout) findViewById(R.id.headerButtonLayout);
        headerLeftButton = (Button) findViewById(R.id.headerLeftButton);
        headerLeftButtonImg = (ImageButton) findViewById(R.id.headerLeftButtonImg);
        headerRightButton = (Button) findViewById(R.id.headerRightButton);
        headerRightButtonImg = (ImageButton) findViewById(R.id.headerRightButtonImg);
        headerTitleView = (TextView) findViewById(R.id.headerTitleView);
    }

    public void rightBtnClick(View srcView) {

    }

    /**
     * The default left action closes this screen.
     */
    public void leftBtnClick(View srcView) {
        finish();
    }

    public void leftBtnClickFinish(View srcView) {

    }

    /**
     * Hides both the text form and the image form of the slot.
     */
    public void leftBntGone() {
        headerLeftButton.setVisibility(View.GONE);
        headerLeftButtonImg.setVisibility(View.GONE);
    }

    public void rightBntGone() {
        headerRightButton.setVisibility(View.GONE);
        headerRightButtonImg.setVisibility(View.GONE);
    }

    /**
     * Each of these setters shows one form of a slot and hides the other, so after the call the
     * slot shows text or an image, not both.
     */
    public void setLeftBntText(String text) {
        headerLeftButton.setVisibility(View.VISIBLE);
        headerLeftButton.setText(text);
        headerLeftButtonImg.setVisibility(View.GONE);
    }

    public void setLeftBntImg(int img) {
        headerLeftButton.setVisibility(View.GONE);
        headerLeftButtonImg.setVisibility(View.VISIBLE);
        headerLeftButtonImg.setImageResource(img);

    }

    public void setRightBntText(String text) {
        headerRightButton.setVisibility(View.VISIBLE);
        headerRightButton.setText(text);
        headerRightButtonImg.setVisibility(View.GONE);
    }

    public void setRightBntImg(int img) {
        headerRightButton.setVisibility(View.GONE);
        headerRightButtonImg.setVisibility(View.VISIBLE);
        headerRightButtonImg.setImageResource(img);
    }

    public void setActivityHeaderTitle(String text) {
        headerTitleView.setText(text);
    }

    public String getActivityHeaderTitle() {
        return headerTitleView.getText().toString();
    }

    public void setActivityHeaderTitle(int id) {
        headerTitleView.setText(id);
    }

    public ViewGroup getHeaderLayout() {
        return headerLayout;
    }

    public Button getHeaderLeftButton() {
        return headerLeftButton;
    }

    public Button getHeaderRightButton() {
        return headerRightButton;
    }

    public TextView getHeaderTitleView() {
        return headerTitleView;
    }

    /**
     * @return the headerButtonLayout
     */
    public RelativeLayout getHeaderButtonLayout() {
        return headerButtonLayout;
    }

    public void setHeaderTitleOnclick(View.OnClickListener onclick) {
        headerTitleView.setOnClickListener(onclick);

    }

    /**
     * Drawables keep their own size, and null leaves that side empty.
     */
    public void setHeaderTitleCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        headerTitleView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }
}
