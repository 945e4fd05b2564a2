/*
 * First step of password recovery: the user enters a phone number, asks the server to send a reset
 * code, then types the code and moves on. requestVerifyCode validates the number and calls
 * userResetPasswordSms. goNext checks both fields locally and hands them to
 * FindPasswordStep2Activity. The isLoading flag, set by showLoading and cleared by hideLoading,
 * blocks both actions while the request runs.
 */
package cn.com.ralmetec.psycassessment.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestResult;
import cn.com.ralmetec.psycassessment.util.AndroidUtil;
import cn.com.ralmetec.psycassessment.util.ToastUtil;
import cn.com.ralmetec.psycassessment.util.Validator;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Hashtable;

/**
 * 忘记密码步骤1：验证手机号
 * 
 */
public class FindPasswordStep1Activity extends BaseActivity {
    private TextView mGetVerifyCode;
    private TextView mNext;

    private EditText mPhone, mVerifyCode;

    /**
     * True between showLoading and hideLoading; both click handlers return early while it is set.
     */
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
        setTitle("找回密码");
    }

    private void findView() {
        mPhone = (EditText) findViewById(R.id.activity_register_phoneET);
        mVerifyCode = (EditText) findViewById(R.id.activity_register_codeET);
        mGetVerifyCode = (TextView) findViewById(R.id.activity_register_codetxt);
        mNext = (TextView) findViewById(R.id.activity_register_registertxt);
    }

    private void registerListener() {
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One listener serves both buttons and tells them apart by reference.
                if (mNext == v) {
                    goNext();
                } else if (mGetVerifyCode == v) {
                    requestVerifyCode();
                }
            }
        };

        mGetVerifyCode.setOnClickListener(listener);
        mNext.setOnClickListener(listener);
    }

    private void requestVerifyCode() {
        if (isLoading) {
            return;
        }

        // The phone is checked before any loading state is entered, so an invalid number shows an
        // inline error without a dialog.
        if (!Validator.isPhone(mPhone.getText().toString().trim())) {
            AndroidUtil.setError(mPhone, "请输入正确的手机号码");
            return;
        }

        showLoading();

        Hashtable<String, String> parameters = new Hashtable<>();
        parameters.put("phone", mPhone.getText().toString().trim());
        APIManager.getInstance(this).userResetPasswordSms(parameters,
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Both callbacks go through weakThis and do nothing when it yields null,
                        // so loading state is only cleared on an activity that still exists.
                        FindPasswordStep1Activity activity = (FindPasswordStep1Activity) weakThis.get();
                        if (activity != null) {
                            activity.hideLoading();
                            activity.showException(error);
                        }
                    }
                }, new Response.Listener<RequestResult<?>>() {

                    @Override
                    public void onResponse(RequestResult<?> response) {
                        FindPasswordStep1Activity activity = (FindPasswordStep1Activity) weakThis.get();
                        if (activity != null) {
                            activity.hideLoading();
                            // On success the server's message is shown as a toast. No timer or
                            // button lock follows, so the code can be requested again once the
                            // dialog closes.
                            if (!activity.hasError(response)) {
                                ToastUtil.show(activity, response.message);
                            }
                        }
                    }
                });
    }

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

        // Only emptiness is checked here; the code itself is not verified in this step but passed
        // along as sms_verify.
        if ("".equals(verifyCode)) {
            AndroidUtil.setError(mVerifyCode, "请输入手机收到的验证码");
            return;
        }

        Intent intent = new Intent();
        intent.setClass(this, FindPasswordStep2Activity.class);
        // The next screen receives the trimmed values under the keys phone and sms_verify.
        intent.putExtra("phone", phone);
        intent.putExtra("sms_verify", verifyCode);
        startActivity(intent);
    }

    @Override
    public void showLoading() {
        isLoading = true;
        // The dialog cannot be cancelled by the user, so isLoading stays true until a callback
        // calls hideLoading.
        super.showProgressDialog(getApplication().getString(R.string.dialog_message_get_verify)).setCancelable(false);
    }

    @Override
    public void hideLoading() {
        isLoading = false;
        super.hideProgressDialog();
    }
}
