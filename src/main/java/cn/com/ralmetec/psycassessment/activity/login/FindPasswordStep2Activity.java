/*
 * Second step of resetting a password. It takes the phone number and SMS verification string
 * passed by the previous step, and the user enters a new password twice. A tap on the complete
 * button first checks those extras, then validates the passwords, then sends phone, the MD5 of the
 * password and the verification string through APIManager. On success it clears the gesture lock
 * for that phone and returns to LoginActivity with the phone filled in. The isLoading flag, set
 * and cleared by showLoading and hideLoading, makes taps do nothing while a request is in flight.
 */
package cn.com.ralmetec.psycassessment.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestResult;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.util.MD5;
import cn.com.ralmetec.psycassessment.util.ToastUtil;
import cn.com.ralmetec.psycassessment.util.Validator;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Hashtable;

/**
 * 忘记密码步骤2：重置密码
 * 
 */
public class FindPasswordStep2Activity extends BaseActivity {
	private EditText mPassword;
	private EditText mPasswordAgain;
	private TextView mComplete;

	/**
	 * True from showLoading until hideLoading runs in either network callback.
	 */
	private boolean isLoading;
	private String phone;
	private String smsVerify; // 上一步传入的短信验证串

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpwd);

		findViews();
		setUp();
		registerListeners();
	}

	private void findViews() {
		mPassword = (EditText) findViewById(R.id.activity_resetpwd_input_password);
		mPasswordAgain = (EditText) findViewById(R.id.activity_resetpwd_input_password_again);
		mComplete = (TextView) findViewById(R.id.activity_resetpwd_complete);
	}

	private void setUp() {
		setTitle("找回密码");

		phone = getIntent().getStringExtra("phone");
		smsVerify = getIntent().getStringExtra("sms_verify");
	}

	private void registerListeners() {
		mComplete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isLoading == false) {
					doResetPassword();
				}
			}
		});
	}

	/**
	 * 重置密码功能
	 */
	private void doResetPassword() {
		// checkInfo runs first, so missing data from the previous step is reported before the
		// passwords are looked at.
		if (checkInfo()) {
			String password = mPassword.getText().toString().trim();
			String passwordAgain = mPasswordAgain.getText().toString().trim();
			// Checks run in this order: password empty, password shorter than 6, confirmation
			// empty, the two not equal. Both values are trimmed first, so "  abc12  " counts as 5
			// characters and is rejected as too short.
			if (TextUtils.isEmpty(password)) {
				ToastUtil.show(this, "密码不能为空");
			} else if (password.length() < 6) {
				ToastUtil.show(this, "密码长度不能少于6个字符");
				return;
			} else if (TextUtils.isEmpty(passwordAgain)) {
				ToastUtil.show(this, "请输入确认密码");
			} else if (!password.equals(passwordAgain)) {
				ToastUtil.show(this, "两次输入的密码不一致");
			} else {
				callAPIResetPassword(password);
			}
		}
	}

	/**
	 * 重置密码API
	 */
	private void callAPIResetPassword(String password) {
		showLoading();
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("phone", phone);
		// Only the MD5 hash of the password goes out; phone and smsVerify are sent as they were
		// received.
		parameters.put("password", MD5.encode(password));
		parameters.put("sms_verify", smsVerify);
		APIManager.getInstance(this).userResetPassword(parameters, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Both callbacks go through weakThis.get() and skip all work when it returns null,
				// so a reply that arrives after the screen is gone changes nothing.
				FindPasswordStep2Activity weakActivity = (FindPasswordStep2Activity) weakThis.get();
				if (weakActivity != null) {
					weakActivity.hideLoading();
					weakActivity.showException(error);
				}
			}
		}, new Response.Listener<RequestResult<?>>() {

			@Override
			public void onResponse(RequestResult<?> response) {
				FindPasswordStep2Activity weakActivity = (FindPasswordStep2Activity) weakThis.get();
				if (weakActivity != null) {
					weakActivity.hideLoading();
					// When hasError flags the response, the loading dialog is already hidden and
					// the user stays on this screen to try again.
					if (weakActivity.hasError(response))
						return;
					// The gesture lock for this phone is cleared only after the server has
					// accepted the reset.
					SettingsManager.clearGestureLock(phone);
					weakActivity.goToLoginActivity(weakActivity);
				}
			}
		});
	}

	private void goToLoginActivity(FindPasswordStep2Activity weakActivity) {
		Intent intent = new Intent();
		intent.setClass(weakActivity, LoginActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing LoginActivity in the
		// back stack, and finish closes this screen as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("phone", phone);
		startActivity(intent);
		finish();
	}

	private boolean checkInfo() {
		// The phone must pass Validator.isPhone and the verification string must be non-empty;
		// either failure stops the reset.
		if (Validator.isPhone(phone) == false || TextUtils.isEmpty(smsVerify)) {
			ToastUtil.show(this, "必要信息不完整，请返回上一步重新填写");
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void showLoading() {
		// Setting the flag before the dialog appears blocks another tap from sending a second
		// request.
		isLoading = true;
		super.showProgressDialog(getApplication().getString(R.string.dialog_message_reset_password));
	}

	@Override
	public void hideLoading() {
		isLoading = false;
		super.hideProgressDialog();
	}
}
