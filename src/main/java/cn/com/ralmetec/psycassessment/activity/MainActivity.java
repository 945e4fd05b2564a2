/*
 * Home screen with a header and four tiles. onCreate asks Umeng for updates, binds the views, sets
 * up the header bar, attaches one shared click listener and runs SafeUtil.check. It then builds,
 * without registering, a receiver for new chat messages. Each onResume re-reads login state from
 * SettingsManager. When logged in it refreshes the user from the server so the test tile can show
 * that user's icon, and it registers the chat receiver, which onPause unregisters.
 */
package cn.com.ralmetec.psycassessment.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.activity.exam.ExamIntroduceActivity;
import cn.com.ralmetec.psycassessment.activity.exam.ModuleListActivity;
import cn.com.ralmetec.psycassessment.activity.exam.WeatherTableActivity;
import cn.com.ralmetec.psycassessment.activity.login.LoginActivity;
import cn.com.ralmetec.psycassessment.activity.setting.SettingActivity;
import cn.com.ralmetec.psycassessment.activity.splash.GestureActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestListResult;
import cn.com.ralmetec.psycassessment.api.RequestResult;
import cn.com.ralmetec.psycassessment.component.MainHeaderView;
import cn.com.ralmetec.psycassessment.component.MainItemView;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.model.Library;
import cn.com.ralmetec.psycassessment.model.User;
import cn.com.ralmetec.psycassessment.util.Log;
import cn.com.ralmetec.psycassessment.util.MCUtil;
import cn.com.ralmetec.psycassessment.util.SafeUtil;
import cn.com.ralmetec.psycassessment.util.ToastUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mechat.mechatlibrary.MCMessageManager;
import com.mechat.mechatlibrary.bean.MCMessage;
import com.umeng.update.UmengUpdateAgent;

import java.lang.ref.WeakReference;

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    /**
     * Hides BaseActivity's field of the same name with a typed reference, so the apiRefreshUser
     * callbacks need no cast; they skip their work once the reference is cleared.
     */
    private final WeakReference<MainActivity> weakThis = new WeakReference<MainActivity>(this);;
    private MainHeaderView headerView;
    private MainItemView mItemTest;
    private MainItemView mItemChecklist;
    private MainItemView mItemAnswer;
    private MainItemView mItemOrder;
    /**
     * Cached login state read by the click listener; set in setUp and again in every onResume.
     */
    private boolean isLogin;
    /**
     * Built in meiqia during onCreate and registered only between onResume and onPause.
     */
    private BroadcastReceiver messageReceiver;

    private IntentFilter intentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        checkUmengUpdate();
        findView();
        setUp();
        registerListener();
        SafeUtil.check(this);
        // Must run in onCreate, because onResume registers messageReceiver with intentFilter and
        // both are created only here.
        meiqia();
    }

    /**
     * Listens for the chat library's new-message action; the message id arrives as the "msgId"
     * extra.
     */
    private void meiqia() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(MCMessageManager.getInstance().getNewMessageReceivedAction());

        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msgId = intent.getStringExtra("msgId");
                // Looks up the full message by id and shows its content both as a toast and in the
                // log.
                MCMessage message = MCMessageManager.getInstance().getMessage(msgId);
                String content = message.getContent();
                ToastUtil.show(getApplicationContext(),
                        "收到新消息: " + content);
                Log.e(TAG, "收到新消息: " + content);
            }
        };
    }
    private void checkUmengUpdate() {
        UmengUpdateAgent.update(this);
    }

    private void setUp() {
        hideHeaderView();
        showBackBtn(false);
        setHeaderTabBg(getResources().getColor(R.color.main_color));
        isLogin = SettingsManager.isUserLogin();
        // The right-hand header text is visible only while logged out.
        showRightTxt(!isLogin);
        hideHeaderLine();

    }

    private void findView() {
        headerView = (MainHeaderView)findViewById(R.id.activity_main_headerView);
        mItemTest = (MainItemView)findViewById(R.id.activity_main_headerView_test);
        mItemChecklist = (MainItemView)findViewById(R.id.activity_main_headerView_checklist);
        mItemAnswer = (MainItemView)findViewById(R.id.activity_main_headerView_answer);
        mItemOrder = (MainItemView)findViewById(R.id.activity_main_headerView_order);
        // Gives every tile a default icon and label before any server refresh, so the test tile
        // starts with icon 0.
        initData();
    }

    private void initData() {
        mItemTest.setData(R.drawable.ic_homepage_psychology_0, getString(R.string.my_psyc_inspection_sheet));
        mItemChecklist.setData(R.drawable.ic_homepage_table, "开始心检");
        mItemAnswer.setData(R.drawable.ic_homepage_question, getString(R.string.online_quiz));
        mItemOrder.setData(R.drawable.ic_homepage_bespeak, getString(R.string.experts_bespeak));
    }

    private void registerListener() {
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The answer and order tiles are checked before login, so they work logged out;
                // the header, test and checklist tiles all lead to LoginActivity while isLogin is
                // false. Example: logged out, tap mItemTest → gotoLoginActivity.
                if (v == mItemAnswer) {
                    MCUtil.startChat(MainActivity.this);
                } else if (v == mItemOrder) {
                    ToastUtil.show(MainActivity.this, "功能建设中...");
                 } else if(!isLogin) {
                    gotoLoginActivity();
                } else if (v == headerView) {
                    switchToGo();
                } else if (v ==mItemTest) {
                    startActivity(new Intent(MainActivity.this, WeatherTableActivity.class));
                } else if (v == mItemChecklist) {
                    gotoModuleListActivity();
                }
            }
        };

        headerView.setOnClickListener(listener);
        mItemTest.setOnClickListener(listener);
        mItemChecklist.setOnClickListener(listener);
        mItemAnswer.setOnClickListener(listener);
        mItemOrder.setOnClickListener(listener);
    }

    private void switchToGo() {
        // Reads login state fresh instead of using the field. Logged in with a non-empty gesture
        // lock → GestureActivity; logged out, or no gesture set → SettingActivity.
        boolean isLogin = SettingsManager.isUserLogin();
        String gesturePw = SettingsManager.getGestureLock();

        Intent intent = new Intent();
        if(isLogin && (!TextUtils.isEmpty(gesturePw))) {
            intent.setClass(this, GestureActivity.class);
        } else {
            intent.setClass(this, SettingActivity.class);
        }

        startActivity(intent);
    }

    private void gotoLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }

    private void gotoModuleListActivity() {
        Intent intent = new Intent();
        intent.setClass(this, ModuleListActivity.class);
        startActivity(intent);
    }

    private void apiRefreshUser() {
        // The first argument is passed as null. On a response without error, a non-null user is
        // saved as the login user and drives the test tile icon; a request error is shown as a
        // toast through BaseActivity.showException.
        APIManager.getInstance(this).userRefresh(null, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                MainActivity activity = weakThis.get();

                if(null != activity) {
                    activity.showException(volleyError);
                }
            }

        }, new Response.Listener<RequestResult<User>>() {

            @Override
            public void onResponse(RequestResult<User> response) {
                MainActivity activity = weakThis.get();

                if ((null != activity) && (!activity.hasError(response))) {
                    User data = response.data;

                    if (null != data) {
                        SettingsManager.saveLoginUser(response.data);
                        activity.updateTestImage(data);
                    }
                }
            }

        });
    }

    /**
     * Maps healthWeather 0–4 to icons psychology_0–psychology_4; any other value falls back to
     * icon 0. Example: 3 → psychology_3, 7 → psychology_0. The label is the same in every case.
     */
    private void updateTestImage(User user) {
        if (null != mItemTest) {
            switch (user.healthWeather) {
                case 0: {
                    mItemTest.setData(R.drawable.ic_homepage_psychology_0, getString(R.string.my_psyc_inspection_sheet));
                    break;
                }
                case 1: {
                    mItemTest.setData(R.drawable.ic_homepage_psychology_1, getString(R.string.my_psyc_inspection_sheet));
                    break;
                }
                case 2: {
                    mItemTest.setData(R.drawable.ic_homepage_psychology_2, getString(R.string.my_psyc_inspection_sheet));
                    break;
                }
                case 3: {
                    mItemTest.setData(R.drawable.ic_homepage_psychology_3, getString(R.string.my_psyc_inspection_sheet));
                    break;
                }
                case 4: {
                    mItemTest.setData(R.drawable.ic_homepage_psychology_4, getString(R.string.my_psyc_inspection_sheet));
                    break;
                }
                default: {
                    mItemTest.setData(R.drawable.ic_homepage_psychology_0, getString(R.string.my_psyc_inspection_sheet));
                    break;
                }
            }
        }
    }

    private void apiGetRecommendLibs() {
        // Both callbacks call hideLoading, which keeps BaseActivity's loading counter balanced
        // with this showLoading.
        showLoading();
        APIManager.getInstance(this).getRecommendLibs(new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideLoading();
                showException(volleyError);
            }

        }, new Response.Listener<RequestListResult<Library>>() {

            @Override
            public void onResponse(RequestListResult<Library> response) {
                hideLoading();

                if (!hasError(response)) {
                    // A null or empty list opens nothing; otherwise only the first library's id is
                    // passed to ExamIntroduceActivity as "EXTRA_LONG_ID".
                    boolean hasData = (null != response.data) && (response.data.size() != 0);

                    if (hasData) {
                        Intent intent = new Intent(MainActivity.this, ExamIntroduceActivity.class);
                        intent.putExtra("EXTRA_LONG_ID", response.data.get(0).id);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume, since login state can change while another screen is in front.
        isLogin = SettingsManager.isUserLogin();

        if (isLogin) {
            apiRefreshUser();
        } else {
            // When logged out the tile is reset to icon 0, so the previous user's icon is not left
            // showing.
            mItemTest.setData(R.drawable.ic_homepage_psychology_0, getString(R.string.my_psyc_inspection_sheet));
        }

        headerView.setData(isLogin);
        showRightTxt(!isLogin);

        // Registered with the Context, not LocalBroadcastManager; because it is paired with the
        // onPause unregister, message toasts appear only while this screen is in the foreground.
        registerReceiver(messageReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(messageReceiver);
    }
}
