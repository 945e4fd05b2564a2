/*
 * Records, verifies or clears the gesture lock pattern, with the mode taken from EXTRA_INT: 498
 * creates, 499 cancels and 500 changes the gesture. Each finished pattern goes to
 * onPatternDetected, which uses the isDraw flag and the cells list as a small state machine:
 * verify the stored gesture, take a first drawing, then compare a second drawing with it. Patterns
 * are compared as strings from LockPatternView.patternToString against the string SettingsManager
 * stores. Results go to the caller as 501 created, 502 cancelled or 503 changed, and five wrong
 * verification attempts force a re-login.
 */
package cn.com.ralmetec.psycassessment.activity.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.activity.login.LoginActivity;
import cn.com.ralmetec.psycassessment.manager.LoginManager;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.util.AndroidUtil;

import com.selnonix.LockPatternView;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置手势密码界面
 */
public class SetupGestureActivity extends BaseActivity {

    private LockPatternView vGestureLock;
    private TextView tvMessageTop, tvMessageBottom;    //两个提示信息
    private int extraInt;
    private AlertDialog forceReLoginDialog;
    /**
     * This flag also decides whether the four-cell minimum is checked.
     */
    private boolean isDraw = false;    //判断是否是第一次绘制，true为第一次绘制，false为第二次绘制
    /**
     * The first drawing, kept for comparison with the second; it is null before that drawing is
     * taken and is reset to null by drawGesture.
     */
    private ArrayList<LockPatternView.Cell> cells;
    /**
     * Verification tries left; wrongError shows the count after decrementing it.
     */
    private int remainingNumber = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_gesture);
        findView();
        setUp();
        registerListener();
    }

    private void findView() {
        vGestureLock = (LockPatternView) findViewById(R.id.vGestureLock);
        tvMessageTop = (TextView) findViewById(R.id.tvMessageTop);
        tvMessageBottom = (TextView) findViewById(R.id.tvMessageBottom);
    }

    private void setUp() {
        initView();
    }

    private void initView() {
        // Defaults to -20 when the extra is absent; that matches no mode, so isDraw stays false
        // and the screen starts in verification, like mode 500.
        extraInt = getIntent().getIntExtra("EXTRA_INT", -20);

        if (extraInt == 498) {                    //手势锁创建
            isDraw = true;
            setTitle(R.string.gesture_lock);
            setTopMessage(getResources().getString(R.string.draw_gesture));
        } else if (extraInt == 499) {         //取消手势解锁
            setTitle(R.string.input_old_gesture);
            setTopMessage(getResources().getString(R.string.input_gesture));
        } else if (extraInt == 500) {      //创建新的手势密码
            setTitle(R.string.gesture_lock);
            setTopMessage(getResources().getString(R.string.input_old_gesture));
        }
        hideBottomMessage();
    }

    private void registerListener() {
        vGestureLock.setOnPatternListener(new LockPatternView.OnPatternListener() {

            @Override
            public void onPatternStart() {
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            }

            // Branch order matters: verification applies only in modes other than 498 and only
            // before any drawing has started, and the length check applies only while isDraw is
            // true, so a second drawing is compared rather than rejected as too short. For
            // example, in mode 500 the first pattern is verified, then drawGesture sets isDraw,
            // and a following three-cell pattern is rejected.
            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                //取消或修改手势密码时，先验证已有的手势密码
                if (cells == null && extraInt != 498 && !isDraw) {
                    //验证手势
                    validateGesture(pattern);
                } else if (isDraw && pattern.size() < 4) {
                    showErrorMessage(SetupGestureActivity.this.getResources().getString(R.string.lockpattern_recording_incorrect_too_short));
                    // The Wrong display mode keeps the rejected pattern on screen; cells stays
                    // null, so the next attempt again counts as a first drawing.
                    vGestureLock.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                } else {
                    if (cells == null) {    //第一次绘制手势密码
                        // Copied into a new list, so later changes to the list the view passed in
                        // do not affect the stored drawing.
                        cells = new ArrayList<>(pattern);
                        //这里记录第一次收入的手势密码，再进行第二次验证
                        drawGestureAgain();
                    } else {
                        //第二次绘制手势密码
                        equalsResult(pattern);
                    }
                }
            }
        });

        tvMessageBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawGesture();
            }
        });
    }

    /**
     * On a mismatch cells is kept, so each further drawing is compared with the same first drawing
     * until a tap on the bottom message restarts through drawGesture.
     */
    private void equalsResult(List<LockPatternView.Cell> pattern) {
        String patternStr1 = LockPatternView.patternToString(cells);
        String patternStr2 = LockPatternView.patternToString(pattern);
        //第二次手势绘制结果
        if (patternStr1.equals(patternStr2)) {
            //两次手势密码一致，创建成功，存入并返回结果
            SettingsManager.setGestureLock(patternStr1);
            //如果是创建手势锁，返回501，如果是修改，返回503
            setResult(extraInt == 498 ? 501 : 503);
            finish();
        } else {
            //两次手势密码不一致，重绘
            showErrorMessage(getResources().getString(R.string.gesture_error_redraw));
        }
    }

    /**
     * A null stored gesture never equals the drawn string, so it counts as a wrong attempt.
     */
    private void validateGesture(List<LockPatternView.Cell> pattern) {
        String patternStr = LockPatternView.patternToString(pattern);

        String gestureStr = SettingsManager.getGestureLock();
        //返回结果与已经存在的手势密码一致
        if (patternStr.equals(gestureStr)) {
            if (extraInt == 499) {
                //取消手势密码成功
                SettingsManager.clearGestureLock();
                setResult(502);
                finish();
            } else {
                //创建新手势密码，进入第一次手势绘制界面
                drawGesture();
            }
        } else {
            //手势密码不一致
            wrongError();
        }
    }

    /**
     * Starting from 5, the messages count down 4, 3, 2, 1; the fifth wrong attempt finds
     * remainingNumber at 1 and shows the re-login dialog instead.
     */
    private void wrongError() {
        if (remainingNumber > 1) {
            showErrorMessage("输入错误，还可以输入" + (--remainingNumber) + "次");
        } else {
            showForceReLoginDialog();
        }
        // Cleared after every wrong attempt, including the one that opens the dialog.
        vGestureLock.clearPattern();
    }

    /**
     * Restarts the first drawing: clears the recorded cells and the view, then sets the prompt for
     * the current mode.
     */
    private void drawGesture() {
        cells = null;
        isDraw = true;
        vGestureLock.clearPattern();
        if (extraInt == 498) {
            setTopMessage(getResources().getString(R.string.draw_gesture));
        } else if (extraInt == 499
                || extraInt == 500) {
            setTopMessage(getResources().getString(R.string.draw_gesture_new));
        }
        hideBottomMessage();
    }

    /**
     * Clearing isDraw routes the next pattern to the comparison, and the bottom message becomes a
     * tap target that restarts through drawGesture.
     */
    private void drawGestureAgain() {
        isDraw = false;
        vGestureLock.clearPattern();
        setTopMessage(getResources().getString(R.string.draw_gesture_again));
        setBottomMessage(getResources().getString(R.string.reset_gesture));
    }

    /**
     * The dialog cannot be cancelled. The only way out is re-login, which ends the session and
     * finishes this screen without setting a result.
     */
    private void showForceReLoginDialog() {
        if (forceReLoginDialog != null) {
            forceReLoginDialog.dismiss();
            forceReLoginDialog = null;
        }

        forceReLoginDialog = new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.dialog_message_force_relogin))
                .setPositiveButton(getResources().getString(R.string.dialog_button_positive_reLogin), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoginManager.getInstance(SetupGestureActivity.this).deleteLoginSession();
                        gotoLoginActivity();
                        finish();
                    }
                })
                .setCancelable(false)
                .create();
        forceReLoginDialog.show();
    }

    private void gotoLoginActivity() {
        Intent intent = new Intent(SetupGestureActivity.this, LoginActivity.class);
        intent.putExtra("EXTRA_STRING_FROM", "EXTRA_STRING_FROM_GESTURE");
        startActivity(intent);
    }

    /**
     * The top text also serves as the error line: the same view shown in red, while setTopMessage
     * restores the normal color.
     */
    private void showErrorMessage(String message) {
        if (tvMessageTop != null) {
            tvMessageTop.setText(AndroidUtil.nullToEmptyString(message));
            tvMessageTop.setTextColor(getResources().getColor(R.color.red));
            showTopMessage();
        }
    }

    private void setBottomMessage(String message) {
        if (tvMessageBottom != null) {
            tvMessageBottom.setText(AndroidUtil.nullToEmptyString(message));
            showBottomMessage();
        }
    }

    private void setTopMessage(String message) {
        if (tvMessageTop != null) {
            tvMessageTop.setText(AndroidUtil.nullToEmptyString(message));
            tvMessageTop.setTextColor(getResources().getColor(R.color.gesture_lock_txt));
            showTopMessage();
        }
    }

    private void showTopMessage() {
        if (tvMessageTop != null) {
            tvMessageTop.setVisibility(View.VISIBLE);
        }
    }

    private void showBottomMessage() {
        if (tvMessageBottom != null) {
            tvMessageBottom.setVisibility(View.VISIBLE);
        }
    }

    private void hideBottomMessage() {
        if (tvMessageBottom != null) {
            tvMessageBottom.setVisibility(View.GONE);
        }
    }


}
