/*
 * Shows the logged-in user's psychological barometer. On creation it reads the user's
 * healthWeather value, picks one of five images and appends the matching weather word to the
 * description text. Tapping tvMyTestList opens HeartLibraryListActivity.
 */
package cn.com.ralmetec.psycassessment.activity.exam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.model.User;

/**
 * 晴雨表
 */
public class WeatherTableActivity extends BaseActivity {
    private ImageView ivWeather;
    private TextView tvDescription;
    private TextView tvMyTestList;

    /**
     * Base sentence that updateDesc appends the weather word to; because it is a field, each call
     * lengthens the stored text.
     */
    private String desc = "根据你的测评结果，当前你的心理气象状况：";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_table);
        findViews();
        setUp();
        registerListeners();
    }

    private void findViews() {
        ivWeather = (ImageView) findViewById(R.id.ivWeather);
        tvDescription = (TextView) findViewById(R.id.tvDesc);
        tvMyTestList = (TextView) findViewById(R.id.tvMyTestList);
    }

    private void setUp() {
        setTitle("晴雨表");
        updateWeatherImg();
    }

    private void updateWeatherImg() {
        User user = SettingsManager.getLoginUser();
        // With no logged-in user, or a healthWeather outside 0 to 4, the image and the description
        // keep their layout defaults.
        if (user != null) {
            switch (user.healthWeather) {
                case 0://0晴
                    ivWeather.setImageResource(R.drawable.ic_homepage_psychology_0);
                    updateDesc("晴");
                    break;
                case 1://1晴转多云
                    ivWeather.setImageResource(R.drawable.ic_homepage_psychology_1);
                    updateDesc("晴转多云");
                    break;
                case 2://2多云
                    ivWeather.setImageResource(R.drawable.ic_homepage_psychology_2);
                    updateDesc("多云");
                    break;
                case 3://多云转阴
                    ivWeather.setImageResource(R.drawable.ic_homepage_psychology_3);
                    updateDesc("多云转阴");
                    break;
                case 4://暴雨
                    ivWeather.setImageResource(R.drawable.ic_homepage_psychology_4);
                    updateDesc("暴雨");
                    break;
            }
        }
    }

    private void registerListeners() {
        tvMyTestList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到该用户的测评列表
                startActivity(new Intent(WeatherTableActivity.this, HeartLibraryListActivity.class));
            }
        });
    }

    /**
     * Appends rather than replaces: one call with "多云" shows the base sentence followed by "多云",
     * and a second call would add its word after that.
     */
    private void updateDesc(String weather) {
        desc += weather;
        tvDescription.setText(desc);
    }

}
