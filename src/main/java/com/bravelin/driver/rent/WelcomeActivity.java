/*
 * Splash screen that animates in, then either forwards a logged-in user to MainActivity or waits
 * for a logged-out user to choose login or the driver survey. onCreate uses ModelHelper's login
 * check to hide or show the login button and survey panel, then schedules loadAnimator after a
 * short delay. loadAnimator checks login status again to decide whether the button slides in and
 * whether the animation's end leaves the screen.
 */
package com.bravelin.driver.rent;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.bravelin.driver.rent.utils.DdHttpClient;
import com.bravelin.driver.rent.utils.ModelHelper;
import com.umeng.analytics.MobclickAgent;

public class WelcomeActivity extends DbBaseActivity {
    private Button      btnLogin;
    private ImageView   imvWel,imvDesc;
    private ViewGroup   layoutInvest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int flag = getIntent().getFlags();
        // A launch that only brings an existing task to the front finishes this screen at once,
        // without building the layout or starting the animation.
        if((Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT & flag) != 0){
            finish();
        }else {
            setContentView(R.layout.activity_welcome);
            imvWel = (ImageView) findViewById(R.id.imv_wel_image);
            layoutInvest = (ViewGroup) findViewById(R.id.llayout_driver_invest);
            layoutInvest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The survey opens in MainActivity's web view with the header shown;
                    // DdHttpClient.getCompleteH5Url builds the full address from the signup path.
                    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    intent.putExtra(MainActivity.KEY_EDIT_ITEM, "司机调查问卷");
                    intent.putExtra(MainActivity.KEY_SHOW_HEAD,true);
                    intent.putExtra(MainActivity.KEY_WEBVIEW_URL, DdHttpClient.getCompleteH5Url(WelcomeActivity.this,"/rent/driver/signup"));
                    startActivity(intent);
                }
            });
            imvDesc = (ImageView) findViewById(R.id.imv_desc);
            btnLogin = (Button) findViewById(R.id.btn_login);
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent goLogin = new Intent(WelcomeActivity.this, LoginByPwdActivity.class);
                    // The welcome screen finishes after starting login, so it is not left on the
                    // back stack.
                    goLogin.putExtra(LoginByPwdActivity.IS_BACK, false);
                    startActivity(goLogin);
                    WelcomeActivity.this.finish();
                }
            });

            // Logged-in users see neither entry point, because the animation's end forwards them
            // automatically.
            if(ModelHelper.checkLoginStatus(this)) {
                btnLogin.setVisibility(View.GONE);
                layoutInvest.setVisibility(View.GONE);
            }else{
                btnLogin.setVisibility(View.VISIBLE);
                layoutInvest.setVisibility(View.VISIBLE);
            }

            Handler handler = new Handler();
            // The 200 ms delay leaves time for layout, since loadAnimator reads the window height
            // and on-screen positions, and the height is 0 before layout.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAnimator();
                }
            }, 200);
        }
    }

    /**
     * Moves the description image and the login button away from their resting spots, then
     * animates both back to translation 0 over 2500 ms while the welcome image scales from 1.0 to
     * 1.2.
     */
    public void loadAnimator() {
        int WindowHeight     = getWindow().getDecorView().getHeight();
        int[] btnLoginXy     = new int[2];
        btnLogin.getLocationInWindow(btnLoginXy);
        // Shifting by window height minus the button's y puts its top at the window's bottom edge:
        // with a height of 1920 and y 1700 the shift is 220.
        btnLogin.setTranslationY(WindowHeight-btnLoginXy[1]);

        int[] imvDescXy     = new int[2];
        imvDesc.getLocationInWindow(imvDescXy);
        // Shifting up by its own y moves the image's top to the window's top edge; for example, y
        // 400 gives -400.
        imvDesc.setTranslationY(-imvDescXy[1]);

        AnimatorSet animatorSet           = new AnimatorSet();
        ObjectAnimator imvWelAniY         = ObjectAnimator.ofFloat(imvWel, "scaleY", 1.0f, 1.2f).setDuration(2500);
        ObjectAnimator imvWelAniX         = ObjectAnimator.ofFloat(imvWel, "scaleX", 1.0f, 1.2f).setDuration(2500);
        // The start values are read after the translations above are set, so each animator runs
        // from the shifted spot back to the layout position.
        ObjectAnimator imvDescAniY        = ObjectAnimator.ofFloat(imvDesc,"translationY", imvDesc.getTranslationY(), 0).setDuration(2500);
        imvDescAniY.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator imvBtnLoginAniY    = ObjectAnimator.ofFloat(btnLogin,"translationY", btnLogin.getTranslationY(), 0).setDuration(2500);
        imvBtnLoginAniY.setInterpolator(new AccelerateDecelerateInterpolator());
        // When logged in, the hidden button is left out of the set, and only this branch moves on
        // to MainActivity when the set ends.
        if(ModelHelper.checkLoginStatus(this)){
            animatorSet.play(imvWelAniX).with(imvWelAniY).with(imvDescAniY);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation){

                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    Intent intent   = new Intent(WelcomeActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
                @Override
                public void onAnimationCancel(Animator animation) {

                }
                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }else{
            // When logged out, the button slides in as well and the screen stays up for the user
            // to choose.
            animatorSet.play(imvWelAniX).with(imvWelAniY).with(imvBtnLoginAniY).with(imvDescAniY);
        }
        animatorSet.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Page end and pause pair with the start and resume calls in onResume, so the analytics
        // agent records how long this page is shown under TAG.
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }
}
