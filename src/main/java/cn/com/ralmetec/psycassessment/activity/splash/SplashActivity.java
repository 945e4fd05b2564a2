/*
 * Splash screen without a header that posts a delayed runnable on the shared main-thread handler;
 * after SPLASH_DELAY the runnable opens MainActivity and finishes the splash. onDestroy removes
 * the pending runnable, so a splash left early never launches the main screen later.
 */
package cn.com.ralmetec.psycassessment.activity.splash;

import android.content.Intent;
import android.os.Bundle;

import cn.com.ralmetec.psycassessment.MyApplication;
import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.MainActivity;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;

/**
 * 启动页：短暂停留后进入首页
 */
public class SplashActivity extends BaseActivity {
    /**
     * Delay in milliseconds, as postDelayed takes it: 1500 is one and a half seconds.
     */
    private static final long SPLASH_DELAY = 1500;

    private Runnable mGoMainRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        setUp();
        registerListener();
    }

    private void setUp() {
        hideHeaderView();
    }

    private void registerListener() {
        mGoMainRunnable = new Runnable() {

            @Override
            public void run() {
                SplashActivity activity = (SplashActivity) weakThis.get();
                // The weak lookup and the isFinishing check skip navigation if the splash is
                // already gone or closing, for example after the user backs out.
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(activity, MainActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        };
        MyApplication.uiHandler.postDelayed(mGoMainRunnable, SPLASH_DELAY);
    }

    @Override
    protected void onDestroy() {
        if (mGoMainRunnable != null) {
            MyApplication.uiHandler.removeCallbacks(mGoMainRunnable);
        }
        super.onDestroy();
    }
}
