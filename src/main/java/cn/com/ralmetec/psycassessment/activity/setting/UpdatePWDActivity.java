/*
 * Lets a signed-in user change their password. The confirm button runs a chain of local checks on
 * the three fields. Only when all of them pass does it send the old and new passwords, each run
 * through MD5.encode, to the server through APIManager. The isLoading flag, raised by showLoading
 * and lowered by hideLoading, makes repeat taps do nothing while a request is pending. On a
 * response without error the stored gesture lock is cleared and the screen closes; on a failure
 * the dialog is dismissed and the error shown.
 */
package cn.com.ralmetec.psycassessment.activity.setting;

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
import cn.com.ralmetec.psycassessment.util.AndroidUtil;
import cn.com.ralmetec.psycassessment.util.MD5;
import cn.com.ralmetec.psycassessment.util.ToastUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Hashtable;

public class UpdatePWDActivity extends BaseActivity{
	private EditText mOldPw;
	private EditText mNewPw;
	private EditText mReNewPw;
	private TextView mOk;
	/**
	 * True from showLoading until either request callback calls hideLoading; doUpdatePWD checks it
	 * so taps during a request are dropped.
	 */
	private boolean isLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_updatepw);
		
		setUp();
		findView();
		registerListener();
	}
	
	private void setUp() {
		setTitle("修改密码");
	}
	
	private void findView() {
		mOldPw = (EditText) findViewById(R.id.activity_updatepw_oldET);
		mNewPw = (EditText) findViewById(R.id.activity_updatepw_newET);
		mReNewPw = (EditText) findViewById(R.id.activity_updatepw_renewET);
		mOk = (TextView) findViewById(R.id.activity_updatepw_ok);
	}
	
	private void registerListener() {
		mOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doUpdatePWD();
			}
		});
	}
	
	/**
	 * Checks run in order and only the first failing one is reported. For example, old "abc" with
	 * new and repeat both "123456" passes every field check, then hits the old-password length
	 * test, so a toast appears and no request is sent. Input is trimmed, so surrounding spaces
	 * never count toward the 6-character minimum.
	 */
	private void doUpdatePWD() {
		if(!isLoading) {
			String oldPWD = mOldPw.getText().toString().trim();
			String newPWD = mNewPw.getText().toString().trim();
			String reNewPWD = mReNewPw.getText().toString().trim();
			
			if(TextUtils.isEmpty(oldPWD))
				AndroidUtil.setError(mOldPw, "请输入原密码");
			else if(TextUtils.isEmpty(newPWD))
				AndroidUtil.setError(mNewPw, "请输入新密码");
			else if(newPWD.length() < 6)
				AndroidUtil.setError(mNewPw, "新密码长度不能少于6个字符");
			else if(TextUtils.isEmpty(reNewPWD))
				AndroidUtil.setError(mReNewPw, "请再次输入新密码");
			else if(!newPWD.equals(reNewPWD))
				AndroidUtil.setError(mReNewPw, "两次输入的密码不一致");
			else if(oldPWD.length() < 6)
				ToastUtil.show(this, "旧密码不正确");
			else
				callAPIUserUpdatePassword(oldPWD, newPWD);
		}
	}
	
	private void callAPIUserUpdatePassword(String oldPassword, String newPassword) {
		showLoading();
		
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("old_password", MD5.encode(oldPassword));
		parameters.put("new_password", MD5.encode(newPassword));
		APIManager.getInstance(this).userUpdatePassword(parameters, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// weakThis.get() can return null, and then the callback does nothing, so a screen
				// that is gone is never touched.
				UpdatePWDActivity weakActivity = (UpdatePWDActivity) weakThis.get();
				if(weakActivity != null) {
					weakActivity.hideLoading();
					weakActivity.showException(error);
				}
			}
		}, new Response.Listener<RequestResult<?>>() {
			@Override
			public void onResponse(RequestResult<?> response) {
				UpdatePWDActivity weakActivity = (UpdatePWDActivity) weakThis.get();
				if(weakActivity != null) {
					weakActivity.hideLoading();
					if(!weakActivity.hasError(response)) {
						SettingsManager.clearGestureLock();	// 清除之前的图案密码，因为修改了密码
						weakActivity.finish();
					}
				}
			}
		});
	}
	
	@Override
	public void showLoading() {
		isLoading = true;
		super.showProgressDialog(getApplication().getString(R.string.dialog_message_update_pwd));
	}
	
	@Override
	public void hideLoading() {
		isLoading = false;
		super.hideProgressDialog();
	}
	
}
