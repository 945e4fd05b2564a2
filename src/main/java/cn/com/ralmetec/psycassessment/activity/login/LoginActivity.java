/*
 * Shows the phone-and-password login screen. It prefills the account, and the password when one
 * was remembered, from intent extras or SettingsManager, then validates the input and sends an
 * MD5-hashed password through APIManager.userLogin. onCreate must run findView before setUp and
 * registerListener, because both use the view fields. The isLoading flag is set by showLoading and
 * cleared by hideLoading, and it blocks repeat submissions while a request is pending. On a
 * successful reply it saves the user, phone and remember-password choice, clears the gesture lock
 * when the screen came from the gesture flow, and replaces this screen with MainActivity.
 */
package cn.com.ralmetec.psycassessment.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.MainActivity;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestResult;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.model.User;
import cn.com.ralmetec.psycassessment.util.AndroidUtil;
import cn.com.ralmetec.psycassessment.util.MD5;
import cn.com.ralmetec.psycassessment.util.ToastUtil;
import cn.com.ralmetec.psycassessment.util.Validator;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Hashtable;

public class LoginActivity extends BaseActivity {
    private TextView mLogin;
    private EditText mAccount;
    private EditText mPassword;
    private TextView mRemember;
    private TextView mForgetPassword;
    private TextView mRegister;

    /**
     * Phone from the phone extra. onNewIntent rereads it, and autoFillForm falls back to the
     * stored phone when it is empty.
     */
    private String phone;
    /**
     * Remember-password checkbox state. mRemember toggles it, autoFillForm loads it from
     * SettingsManager, and the login success handler passes it to setRememberPwd.
     */
    private boolean isSelect = false;
    /**
     * Caller tag from EXTRA_STRING_FROM. nullToEmptyString turns a missing extra into an empty
     * string, so from.equals in setUp cannot throw.
     */
    private String from;
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findView();
        setUp();
        registerListener();
    }

    private void findView() {
        mAccount = (EditText) findViewById(R.id.activity_login_accountNumberET);
        mPassword = (EditText) findViewById(R.id.activity_login_passwordET);
        mLogin = (TextView) findViewById(R.id.activity_login_loginTV);
        mRemember = (TextView) findViewById(R.id.activity_login_remember);
        mRegister = (TextView) findViewById(R.id.activity_login_registerTV);
        mForgetPassword = (TextView) findViewById(R.id.activity_login_forgetPasswordTV);
    }

    private void setUp() {
        setTitle(getString(R.string.login));
        phone = getIntent().getStringExtra("phone");
        from = AndroidUtil.nullToEmptyString(getIntent().getStringExtra("EXTRA_STRING_FROM"));
        // A caller tagged GestureActivity skips autoFillForm. The account is filled only when
        // showPhone is true, and in that case the stored remembered password is also cleared
        // through setRememberPwd(false, ...).
        if (from.equals("GestureActivity")) {
            boolean showPhone = getIntent().getBooleanExtra("showPhone", false);
            if (showPhone) {
                mAccount.setText(SettingsManager.getPhone());
                SettingsManager.setRememberPwd(false, "");
            }
        } else {
            autoFillForm();
        }
    }

    private void registerListener() {
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == mLogin) {
                    doLogin();
                } else if (v == mForgetPassword) {
                    doResetPassword();
                } else if (v == mAccount) {
                    mPassword.setText("");
                } else if (v == mRemember) {
                    isSelect = !isSelect;
                    doRemember();
                } else if (v == mRegister) {
                    startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                }
            }
        };

        mRemember.setOnClickListener(listener);
        mLogin.setOnClickListener(listener);
        mForgetPassword.setOnClickListener(listener);
        mAccount.setOnClickListener(listener);
        mRegister.setOnClickListener(listener);
    }

    /**
     * Only swaps the checkbox icon to match isSelect. The choice is saved in the login success
     * handler, not here.
     */
    private void doRemember() {
        if (isSelect) {
            mRemember.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_keep_password_sl, 0, 0, 0);
        } else {
            mRemember.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_keep_password, 0, 0, 0);
        }
    }

    private void autoFillForm() {
        // 如果是重新登陆，phone不为空
        if (!TextUtils.isEmpty(phone)) {
            mAccount.setText(phone);
        }
        // 如果是重新启动，获取上一次登陆的phone填充
        else {
            phone = SettingsManager.getPhone();
            if (!TextUtils.isEmpty(phone)) {
                mAccount.setText(phone);
                // 如果是GestureActivity来的用户登陆，则忽略以前的记住密码
                if (!"EXTRA_STRING_FROM_GESTURE".equals(this.from)) {
                    // isSelect is restored from settings only on this branch. When phone came from
                    // the extra, isSelect keeps its current value.
                    isSelect = SettingsManager.isRememberPwd();
                    if (isSelect) {
                        mPassword.setText(SettingsManager.getRememberPwd());
                    }
                    doRemember();
                }
            }
        }
    }

    /**
     * Checks run in order: phone format, then a non-empty password, then a length of at least 6.
     * For example, 12345 passes the first two checks and stops at the third with a toast. Only the
     * MD5 of the trimmed password is sent.
     */
    private void doLogin() {
        if (isLoading) {
            return;
        }

        final String account = mAccount.getText().toString().trim();
        final String password = mPassword.getText().toString().trim();

        if (!Validator.isPhone(account)) {
            ToastUtil.show(this, "请输入正确的手机号码");
            return;
        }

        if (TextUtils.isEmpty(password)) {
            ToastUtil.show(this, "密码不能为空");
            return;
        }

        if (password.length() < 6) {
            ToastUtil.show(this, "密码错误");
            return;
        }

        // isLoading is set before the request, so a second tap returns at the guard above.
        showLoading();

        Hashtable<String, String> parameters = new Hashtable<>();
        parameters.put("account", account);
        parameters.put("password", MD5.encode(password));
        APIManager.getInstance(this).userLogin(parameters,
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The callbacks look the activity up through weakThis and do nothing if it
                        // has been cleared.
                        LoginActivity activity = (LoginActivity) weakThis.get();
                        if (activity != null) {
                            activity.hideLoading();
                            activity.showException(error);
                        }
                    }
                }, new Response.Listener<RequestResult<User>>() {

                    @Override
                    public void onResponse(RequestResult<User> response) {
                        LoginActivity activity = (LoginActivity) weakThis.get();
                        if (activity != null) {
                            activity.hideLoading();
                            // hasError handles the failure reply. A success without data only
                            // hides the dialog and leaves the user on this screen.
                            if (!activity.hasError(response) && response.data != null) {
                                SettingsManager.saveLoginUser(response.data);
                                SettingsManager.setPhone(response.data.phone);

                                // Saves the password typed in this attempt together with the
                                // checkbox state. The next autoFillForm restores it only when
                                // isSelect was true.
                                SettingsManager.setRememberPwd(isSelect, password);

                                // Both tags are accepted: setUp checks GestureActivity, while
                                // autoFillForm checks EXTRA_STRING_FROM_GESTURE.
                                if ("EXTRA_STRING_FROM_GESTURE".equals(from) || "GestureActivity".equals(from)) {
                                    SettingsManager.clearGestureLock();
                                }
                                activity.goToMainActivity();
                            }
                        }
                    }
                });
    }

    private void goToMainActivity() {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity in the task, and the finish
        // call that follows keeps Back from returning to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        LoginActivity.this.finish();
    }

    private void doResetPassword() {
        Intent intent = new Intent(this, FindPasswordStep1Activity.class);
        startActivity(intent);
    }

    @Override
    public void showLoading() {
        isLoading = true;
        // The dialog cannot be cancelled, so isLoading is reset only by hideLoading from a
        // callback.
        super.showProgressDialog(getApplication().getString(R.string.dialog_message_login)).setCancelable(false);
    }

    @Override
    public void hideLoading() {
        isLoading = false;
        super.hideProgressDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only phone is reread from the new intent. from keeps its value from the launch intent.
        phone = intent.getStringExtra("phone");
        autoFillForm();
    }
}
