/*
 * First registration step. It collects a phone number, asks for an SMS code through
 * APIManager.userRegisterSms, and hands the phone and the typed code to SubmitRegisterActivity as
 * the phone and sms_verify extras. A KWTimer built with 60 drives the code button: a successful
 * request disables the button, onRunning writes the reported seconds into its label, and the
 * timer's onStop re-enables it. Timer callbacks post their view changes through
 * MyApplication.uiHandler. isLoading, toggled by showLoading and hideLoading, blocks a new request
 * while one is pending.
 */
package cn.com.ralmetec.psycassessment.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.MyApplication;
import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestResult;
import cn.com.ralmetec.psycassessment.util.AndroidUtil;
import cn.com.ralmetec.psycassessment.util.KWTimer;
import cn.com.ralmetec.psycassessment.util.ToastUtil;
import cn.com.ralmetec.psycassessment.util.Validator;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Hashtable;

public class RegisterActivity extends BaseActivity {
    private TextView mGetVerifyCode;
    private TextView mRegister;

    private EditText mPhone, mVerifyCode;
    /**
     * onStop replaces this timer with a new instance. registerTimer must be called for each new
     * instance, or the new timer has no listener.
     */
    private KWTimer mKWTimer;

    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        setUp();
        findView();
        registerListener();
    }

    private void setUp() {
        setTitle("注册");
    }

    private void findView() {
        mPhone = (EditText) findViewById(R.id.activity_register_phoneET);
        mVerifyCode = (EditText) findViewById(R.id.activity_register_codeET);
        mGetVerifyCode = (TextView) findViewById(R.id.activity_register_codetxt);
        mRegister = (TextView) findViewById(R.id.activity_register_registertxt);

        // Built here because registerListener, which runs next, attaches the timer listener to it.
        mKWTimer = new KWTimer(60);
    }

    private void registerListener() {
        registerTimer();
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mRegister == v) {
                    goNext();
                } else if (mGetVerifyCode == v) {
                    // The button is disabled while the countdown runs, and this check ignores any
                    // tap in that state.
                    if (mGetVerifyCode.isEnabled())
                        requestVerifyCode();
                }
            }
        };

        mGetVerifyCode.setOnClickListener(listener);
        mRegister.setOnClickListener(listener);
    }

    private void registerTimer() {
        mKWTimer.setTimerListener(new KWTimer.TimerListener() {

            @Override
            public void onStop() {

                // Timer callbacks never touch the button directly. They post each change through
                // MyApplication.uiHandler.
                MyApplication.uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mGetVerifyCode != null)
                            mGetVerifyCode.setEnabled(true);
                    }
                });
            }

            @Override
            public void onRunning(final int currentSeconds) {
                MyApplication.uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mGetVerifyCode != null) {
                            // Most values just show the count: for example, 42 gives 获取42秒. At 1
                            // the label shows 获取1秒, and a delayed task resets it one second later
                            // to the default get-code text.
                            if (currentSeconds == 1) {
                                mGetVerifyCode.setText(String.format("获取%d秒", currentSeconds));
                                // mPhone only serves as the view whose postDelayed schedules the
                                // label reset.
                                mPhone.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        mGetVerifyCode.setText("获取验证码");
                                    }
                                }, 1000);
                            } else
                                mGetVerifyCode.setText(String.format("获取%d秒", currentSeconds));
                        }
                    }
                });

            }
        });
    }

    /**
     * Validates the trimmed phone with Validator.isPhone. A failure is shown on the field through
     * AndroidUtil.setError instead of a toast.
     */
    private void requestVerifyCode() {
        if (isLoading) {
            return;
        }

        if (!Validator.isPhone(mPhone.getText().toString().trim())) {
            AndroidUtil.setError(mPhone, "请输入正确的手机号码");
            return;
        }

        showLoading();

        Hashtable<String, String> parameters = new Hashtable<>();
        parameters.put("phone", mPhone.getText().toString().trim());
        APIManager.getInstance(this).userRegisterSms(parameters,
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        RegisterActivity activity = (RegisterActivity) weakThis.get();
                        if (activity != null) {
                            activity.hideLoading();
                            activity.showException(error);
                        }
                    }
                }, new Response.Listener<RequestResult<?>>() {

                    @Override
                    public void onResponse(RequestResult<?> response) {
                        RegisterActivity activity = (RegisterActivity) weakThis.get();
                        if (activity != null) {
                            activity.hideLoading();
                            // Only a successful reply disables the button and starts the
                            // countdown. After an error the button stays enabled, so the user can
                            // ask again at once.
                            if (!activity.hasError(response) && activity.mKWTimer != null) {
                                if (activity.mGetVerifyCode != null)
                                    activity.mGetVerifyCode.setEnabled(false);
                                activity.mKWTimer.start();
                                // The message from the reply is shown as the toast text.
                                ToastUtil.show(RegisterActivity.this, response.message);
                            }
                        }
                    }
                });
    }


    /**
     * Requires a valid phone, then a non-empty code. Nothing is sent to the server here: the code
     * is only passed on as sms_verify.
     */
    private void goNext() {
        if (isLoading) {
            return;
        }

        String phone = mPhone.getText().toString().trim();
        String verifyCode = mVerifyCode.getText().toString().trim();
        if (!Validator.isPhone(phone)) {
            AndroidUtil.setError(mPhone, "请输入正确的手机号码");
            return;
        }

        if ("".equals(verifyCode)) {
            AndroidUtil.setError(mVerifyCode, "请输入手机收到的验证码");
            return;
        }

        Intent intent = new Intent();
        intent.setClass(this, SubmitRegisterActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("sms_verify", verifyCode);
        startActivity(intent);
    }


    /**
     * Leaving the screen ends the countdown. The old timer is destroyed, a fresh one is created
     * and re-registered, and the button gets back its enabled state and default text.
     */
    @Override
    protected void onStop() {
        if (mKWTimer != null) {
            mKWTimer.destroy();
            mKWTimer = new KWTimer(60);
            mGetVerifyCode.setEnabled(true);
            mGetVerifyCode.setText("获取验证码");

            registerTimer();
        }
        super.onStop();
    }

    @Override
    public void showLoading() {
        isLoading = true;
        // The dialog cannot be cancelled, so isLoading clears only through hideLoading in a
        // callback.
        super.showProgressDialog(getApplication().getString(R.string.dialog_message_get_verify)).setCancelable(false);
    }

    @Override
    public void hideLoading() {
        isLoading = false;
        super.hideProgressDialog();
    }


}
