/*
 * Lets the user turn the gesture lock on or off, or change it, by launching SetupGestureActivity
 * for a result with a mode code in EXTRA_INT (498 create, 499 cancel, 500 change). Whether a
 * gesture exists is read from the string SettingsManager stores, and the lock icon's selected
 * state and the modify row's visibility follow it. The icon click flips that state first, and the
 * launch reads the mode back from the icon. On return, onActivityResult shows a toast for the
 * result code, and onResume syncs both views again from storage.
 */
package cn.com.ralmetec.psycassessment.activity.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.activity.login.LoginActivity;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.util.ToastUtil;

/**
 * 手势解锁设置主页
 */
public class GestureSettingActivity extends BaseActivity {

    private RelativeLayout rlModifyGesture;
    private ImageView ivGestureLock;
    private String from;
    /**
     * Cached copy of whether a stored gesture exists; showViewByIsGestureExisted refreshes it, and
     * an icon click flips it before launching setup.
     */
    private boolean isGestureExisted;
    private AlertDialog forgetGestureDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_setting);
        findView();
        setUp();
        registerListener();
    }

    private void setUp() {
        from = this.getIntent().getStringExtra("EXTRA_STRING_FROM");
        initViewByFrom();
    }

    private void initViewByFrom() {
        setTitle(this.getResources().getString(R.string.gesture_lock));
    }

    private void findView() {
        rlModifyGesture = (RelativeLayout) findViewById(R.id.rlModifyGesture);
        ivGestureLock = (ImageView) findViewById(R.id.ivGestureLock);
    }

    private void registerListener() {
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.rlModifyGesture) {
                    //修改手势密码
                    gotoSetupGestureActivity("resetGestureLock");
                } else if (v.getId() == R.id.ivGestureLock) {
                    // Flipped before launching because gotoSetupGestureActivity picks the mode
                    // from the icon's selected state; with no stored gesture the icon becomes
                    // selected and mode 498 is sent.
                    isGestureExisted = !isGestureExisted;
                    ivGestureLock.setSelected(isGestureExisted);

                    gotoSetupGestureActivity("ivGestureLock");
                }
            }
        };

        rlModifyGesture.setOnClickListener(listener);
        ivGestureLock.setOnClickListener(listener);
    }

    private void showForgetGestureDialog() {
        // Any earlier dialog is dismissed first so only one is on screen; confirming opens the
        // login screen marked as coming from the gesture flow.
        if (forgetGestureDialog != null) {
            forgetGestureDialog.dismiss();
            forgetGestureDialog = null;
        }

        forgetGestureDialog = new AlertDialog.Builder(this)
                .setMessage(this.getResources().getString(R.string.dialog_message_forget_gesture))
                .setPositiveButton(this.getResources().getString(R.string.dialog_button_positive_reLogin), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gotoLoginActivity();
                    }
                })
                .setNegativeButton(this.getResources().getString(R.string.dialog_button_negative), null)
                .create();
        forgetGestureDialog.show();
    }

    private void gotoLoginActivity() {
        Intent intent = new Intent(GestureSettingActivity.this, LoginActivity.class);
        intent.putExtra("EXTRA_STRING_FROM", "EXTRA_STRING_FROM_GESTURE");
        startActivity(intent);
    }

    /**
     * The parameter shadows the field of the same name. Any other value leaves EXTRA_INT unset,
     * which SetupGestureActivity reads as -20.
     */
    private void gotoSetupGestureActivity(String from) {
        Intent intent = new Intent();
        intent.setClass(this, SetupGestureActivity.class);
        if ("ivGestureLock".equals(from)) {
            if (ivGestureLock.isSelected()) {
                //创建
                intent.putExtra("EXTRA_INT", 498);
            } else {
                //取消输入已有手势密码
                intent.putExtra("EXTRA_INT", 499);
            }
        } else if ("resetGestureLock".equals(from)) {
            //创建新的手势密码
            intent.putExtra("EXTRA_INT", 500);
        }
        // Request code 497 is the only one onActivityResult handles.
        startActivityForResult(intent, 497);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 497) {
            if (resultCode == 501) {
                //设置手势解锁成功，设置解锁按钮为选中状态
                ivGestureLock.setSelected(true);
                ToastUtil.show(this, "手势密码创建成功");
            } else if (resultCode == 502) {
                //取消手势解锁，设置解锁按钮为未选中状态
                ivGestureLock.setSelected(false);
                ToastUtil.show(this, "手势密码已取消");
            } else if (resultCode == 503) {
                ivGestureLock.setSelected(true);
                ToastUtil.show(this, "修改成功，请记住新手势密码");
            }
            // Runs for every result code, including a back-out that returns none of the three, so
            // the modify row always matches what is stored.
            showViewByIsGestureExisted();
        }
    }

    /**
     * A null or empty stored string counts as no gesture.
     */
    private boolean isGestureExisted() {
        return !TextUtils.isEmpty(SettingsManager.getGestureLock());
    }

    private void showViewByIsGestureExisted() {
        isGestureExisted = isGestureExisted();
        if (isGestureExisted) {
            isShowModifyGestureRL(true);
        } else {
            isShowModifyGestureRL(false);
        }
    }

    private void isShowModifyGestureRL(boolean isShow) {
        if (rlModifyGesture != null) {
            rlModifyGesture.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showViewByIsGestureExisted();
        // When returning from setup, onResume runs after onActivityResult, so if setup was backed
        // out, the icon state toggled on click is reset here to the stored state.
        ivGestureLock.setSelected(isGestureExisted());
    }
}
