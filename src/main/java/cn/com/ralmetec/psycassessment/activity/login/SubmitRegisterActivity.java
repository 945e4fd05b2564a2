/*
 * Second registration step. It reads phone and sms_verify from the intent, collects a nickname,
 * password, sex, marital status and optional invitation code, and submits them through
 * APIManager.userRegister. Sex and marital status are picked in single-choice dialogs that write
 * the chosen label into a TextView, and doCompleted turns those labels back into 0 or 1 codes. A
 * successful reply stores the user and phone in SettingsManager and opens MainActivity. isLoading,
 * set by showLoading and cleared by hideLoading, makes doCompleted ignore taps while a request is
 * pending.
 */
package cn.com.ralmetec.psycassessment.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import cn.com.ralmetec.psycassessment.util.MD5;
import cn.com.ralmetec.psycassessment.util.ToastUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class SubmitRegisterActivity extends BaseActivity {
    private EditText mNickname;
    private EditText mPassword;
    private TextView mSex;
    private TextView mMarry;
    private EditText mInvitaionCode;
    private TextView mOk;

    private boolean isLoading;
    private String phone;
    /**
     * The code typed on the previous screen. It is sent unchanged as sms_verify and cannot be
     * edited here.
     */
    private String smsVerify;

    /**
     * Each dialog is kept so that a repeat tap dismisses the old one before a new one is built,
     * leaving at most one of each open.
     */
    private AlertDialog mSelectSexDialog;
    private AlertDialog mSelectMarryDialog;

    /**
     * Indexes into the two-item arrays, starting at 0. The index last tapped is the row that is
     * checked when the dialog is opened again.
     */
    private int mSexValue, mMarriedValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_resister);

        setUp();
        findView();
        registerListener();
    }

    private void setUp() {
        setTitle(getString(R.string.register));
        phone = getIntent().getStringExtra("phone");
        smsVerify = getIntent().getStringExtra("sms_verify");
    }

    private void findView() {

        mNickname = (EditText) findViewById(R.id.activity_submit_register_name);
        mPassword = (EditText) findViewById(R.id.activity_submit_register_password);
        mSex = (TextView) findViewById(R.id.activity_submit_register_sex);
        mMarry = (TextView) findViewById(R.id.activity_submit_register_married);
        mOk = (TextView) findViewById(R.id.activity_submit_register_ok);
        mInvitaionCode = (EditText) findViewById(R.id.activity_submit_invitation_code);

    }

    private void registerListener() {
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mSex == v) {
                    selectSex();
                } else if (mMarry == v) {
                    selectMarried();
                } else if (mOk == v) {
                    doCompleted();
                }
            }
        };
        mSex.setOnClickListener(listener);
        mMarry.setOnClickListener(listener);
        mOk.setOnClickListener(listener);

    }

    private void selectSex() {
        if (mSelectSexDialog != null) {
            mSelectSexDialog.dismiss();
        }
        final String items[] = {"男", "女"};
        mSelectSexDialog = new AlertDialog.Builder(this)
                .setTitle("请选择性别")
                .setSingleChoiceItems(items, mSexValue,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped row, 0 or 1 here. It indexes items for the
                                // label and becomes the checked row next time.
                                mSexValue = which;
                                mSex.setText(items[mSexValue]);
                                dialog.dismiss();
                            }
                        }).create();
        mSelectSexDialog.show();
    }

    private void selectMarried() {
        if (mSelectMarryDialog != null) {
            mSelectMarryDialog.dismiss();
        }
        final String items[] = {"未婚", "已婚"};
        mSelectMarryDialog = new AlertDialog.Builder(this)
                .setTitle("请选择婚否")
                .setSingleChoiceItems(items, mMarriedValue,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mMarriedValue = which;
                                mMarry.setText(items[mMarriedValue]);
                                dialog.dismiss();
                            }
                        }).create();
        mSelectMarryDialog.show();
    }

    /**
     * Missing phone or sms_verify extras end the flow with a toast, because this screen has no
     * fields to enter them.
     */
    private void doCompleted() {
        if (isLoading) {
            return;
        } else if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(smsVerify)) {
            ToastUtil.show(this, "必要信息不完整，请返回上一步重新填写");
            return;
        }

        final String nickname = mNickname.getText().toString().trim();
        final String password = mPassword.getText().toString().trim();
        final String sex = mSex.getText().toString().trim();
        final String married = mMarry.getText().toString().trim();
        final String invitationCode = mInvitaionCode.getText().toString().trim();

        // Checks run in order, and only the first failure is shown. For example, an empty nickname
        // with a short password shows only the nickname message. The sex and married checks read
        // the TextView labels, so they pass only once those hold text.
        if (TextUtils.isEmpty(nickname)) {
            ToastUtil.show(this, "昵称不能为空");
        } else if (TextUtils.isEmpty(password)) {
            ToastUtil.show(this, "密码不能为空");
        } else if (password.length() < 6) {
            ToastUtil.show(this, "密码长度不能少于6个字符");
        } else if (TextUtils.isEmpty(sex)) {
            ToastUtil.show(this, "请选择性别");
        } else if (TextUtils.isEmpty(married)) {
            ToastUtil.show(this, "请选择婚否");
        } else {
            // Built only after every check above has passed, then handed to callAPIUserRegister.
            Hashtable<String, String> parameters = new Hashtable<>();
            parameters.put("phone", phone);
            parameters.put("sms_verify", smsVerify);
            parameters.put("nickname", nickname);
            parameters.put("password", MD5.encode(password));
            // Maps labels to codes: 女 becomes 0 and any other label becomes 1, so choosing 男 sends
            // 1. Marital status works the same way: 未婚 sends 0 and 已婚 sends 1.
            parameters.put("sex", sex.equals("女") ? "0" : "1");
            parameters.put("married", married.equals("未婚") ? "0" : "1");
            // Sent even when empty, since the invitation code has no check.
            parameters.put("invitation_code", invitationCode);

            callAPIUserRegister(parameters);
        }

    }

    private void callAPIUserRegister(Hashtable<String, String> parameters) {
        showLoading();

        // A local weak reference lets both callbacks skip all work if the activity has been
        // cleared before the reply arrives.
        final WeakReference<Activity> weakThis = new WeakReference<>(this);

        APIManager.getInstance(this).userRegister(parameters, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SubmitRegisterActivity activity = (SubmitRegisterActivity) weakThis.get();
                if (activity != null) {
                    activity.hideLoading();
                    activity.showException(error);
                }
            }
        }, new Response.Listener<RequestResult<User>>() {

            @Override
            public void onResponse(RequestResult<User> response) {
                SubmitRegisterActivity activity = (SubmitRegisterActivity) weakThis.get();
                if (activity != null) {
                    activity.hideLoading();
                    // A success without data only hides the dialog and leaves the form on screen.
                    if (!activity.hasError(response) && response.data != null) {
                        SettingsManager.saveLoginUser(response.data);
                        SettingsManager.setPhone(response.data.phone);

                        Intent intent = new Intent(activity, MainActivity.class);
                        // CLEAR_TOP removes activities above an existing MainActivity, and finish
                        // removes this form from the back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                }
            }
        });
    }

    @Override
    public void showLoading() {
        // Set before the dialog appears, so taps on OK return at the guard in doCompleted until a
        // callback calls hideLoading.
        isLoading = true;
        super.showProgressDialog(getApplication().getString(R.string.dialog_message_register));
    }

    @Override
    public void hideLoading() {
        isLoading = false;
        super.hideProgressDialog();
    }


}
