/*
 * Shows the about screen: sets the title, then fills one text view with the app version string
 * that AndroidUtil reads using the application context.
 */
package cn.com.ralmetec.psycassessment.activity.setting;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.util.AndroidUtil;

/**
 * 关于我们界面
 */
public class AboutUsActivity extends BaseActivity {

    private TextView mVersionNameTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findView runs, since findViewById looks up views inside
        // it.
        setContentView(R.layout.activity_about);
        setUp();
        findView();
        registerListener();
    }

    private void setUp() {
        setTitle("关于我们");
    }

    private void findView() {
        mVersionNameTV = (TextView) findViewById(R.id.activity_about_versionName);
        mVersionNameTV.setText(AndroidUtil.getAppVersion(getApplicationContext()));
    }

    private void registerListener() {

    }
}
