/*
 * Gates entry to the settings screen behind a saved gesture pattern. Each drawn pattern is turned
 * into a string and compared with the one from SettingsManager; a match opens SettingActivity and
 * closes this screen. Each miss counts down a try counter, and when tries run out a dialog that
 * cannot be cancelled deletes the login session and sends the user to LoginActivity. The
 * forget-gesture dialog also deletes the session and clears the saved pattern, while the
 * other-account link goes to login without either. isShowPhone is shared state that must be set
 * before gotoLoginActivity reads it.
 */
package cn.com.ralmetec.psycassessment.activity.splash;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.activity.login.LoginActivity;
import cn.com.ralmetec.psycassessment.activity.setting.GestureSettingActivity;
import cn.com.ralmetec.psycassessment.activity.setting.SettingActivity;
import cn.com.ralmetec.psycassessment.manager.LoginManager;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.model.User;
import cn.com.ralmetec.psycassessment.util.AndroidUtil;

import com.selnonix.LockPatternView;

import java.util.List;

public class GestureActivity extends BaseActivity{
	private LockPatternView vGesture;
	private TextView tvUserName;
	private TextView tvTopMessage;
	private TextView rlForgetGesture;
	/** 手势密码剩余次数*/
	private int remainingNumber = 5;
	/** 强制重新登录窗口*/
	private AlertDialog forceReLoginDialog;
	private AlertDialog forgetGestureDialog;
	private TextView tvLoginOther;
	/**
	 * Sent to LoginActivity as the "showPhone" extra; it also decides whether gotoLoginActivity
	 * finishes this screen.
	 */
	private boolean isShowPhone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture);
		// Views are looked up first because setUp and registerListener use these fields directly.
		findViews();
		setUp();
		registerListener();
	}
	private void findViews(){
		 vGesture = (LockPatternView) findViewById(R.id.lockGesture);
		 tvUserName = (TextView) findViewById(R.id.tvUserName);
		 tvTopMessage = (TextView) findViewById(R.id.tvTopMessage);
		 rlForgetGesture = (TextView) findViewById(R.id.rlForgetGesture);
		 tvLoginOther = (TextView) findViewById(R.id.tvLoginOtherAccount);
	}
	private void setUp(){
		this.hideHeaderView();
		setTvUserName();
	}
	private void setTvUserName(){
		User user = SettingsManager.getLoginUser();
		if (user != null && tvUserName != null) {
			tvUserName.setText(AndroidUtil.nullToEmptyString(user.nickname));
		}
	}
	private void registerListener(){
		vGesture.setOnPatternListener(new LockPatternView.OnPatternListener() {
			
			@Override
			public void onPatternStart() {
				
			}
			
			@Override
			public void onPatternDetected(List<LockPatternView.Cell> pattern) {
				// The check uses equals on the entered string, so a null stored pattern never
				// matches and counts as a wrong try.
				String patternEntered = LockPatternView.patternToString(pattern);
				String lockedPattern = SettingsManager.getGestureLock();
				if(patternEntered.equals(lockedPattern)){
					gotoSettingActivity();
					// Finishing after starting SettingActivity removes this lock screen from the
					// back stack, so Back does not return to it.
					finish();
				}else{
					wrongError();
				}
			}
			
			@Override
			public void onPatternCleared() {
				
			}
			
			@Override
			public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
				
			}
		});
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v == rlForgetGesture){
					showForgetGestureDialog();
				}
				else if(v == tvLoginOther){
					// False keeps this screen open under LoginActivity, because gotoLoginActivity
					// finishes only when the flag is true.
					isShowPhone = false;
					gotoLoginActivity();
				}
			}
		};
		tvLoginOther.setOnClickListener(listener);
		rlForgetGesture.setOnClickListener(listener);
		
		
	}
	private void showForgetGestureDialog() {
		
		// Any earlier dialog is dismissed first, so repeated taps never stack dialogs.
		if (forgetGestureDialog != null) {
			forgetGestureDialog.dismiss();
		    forgetGestureDialog = null;
		}
		forgetGestureDialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.dialog_message_forget_gesture))
				 .setPositiveButton(getResources().getString(R.string.dialog_button_positive_reLogin), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginManager.getInstance(GestureActivity.this).deleteLoginSession();
						// Set before gotoLoginActivity so that login gets showPhone=true and this
						// screen finishes.
						isShowPhone = true;
						// Clearing the saved pattern means the old gesture no longer unlocks after
						// the new login.
						SettingsManager.clearGestureLock();
						gotoLoginActivity();
					}
				})
				.setNegativeButton(getResources().getString(R.string.dialog_button_negative), null)
				.create();
		forgetGestureDialog.show();
		
		
	}
	/**
	 * With remainingNumber starting at 5, misses one to four show 4, 3, 2 and then 1 try left. On
	 * the fifth miss the counter is 1, which fails the >1 test, so the forced re-login dialog
	 * opens instead.
	 */
	private void wrongError(){
		if(remainingNumber>1)
			showErrorMessage("输入错误，还可以输入"+(--remainingNumber)+"次");
		else
			showForceReLoginDialog();
		// Runs in both branches, so the drawn pattern is always wiped after a miss.
		vGesture.clearPattern();
	}
	private void showErrorMessage(String errorMessage) {
		if (tvTopMessage != null) {
			tvTopMessage.setText(AndroidUtil.nullToEmptyString(errorMessage));
			showTopMessage();
		}
	}
	private void showTopMessage() {
		if (tvTopMessage != null) {
			tvTopMessage.setVisibility(View.VISIBLE);
		}
	}
	
	private void showForceReLoginDialog() {
		if (forceReLoginDialog != null) {
			forceReLoginDialog.dismiss();
			forceReLoginDialog = null;
		}
		
		// Not cancelable, so re-login is the only way out. The button ends the session, so this
		// screen cannot be reopened for fresh tries, and finishes this screen itself, because
		// gotoLoginActivity finishes only when isShowPhone is true.
		forceReLoginDialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.dialog_message_force_relogin))
				.setPositiveButton(getResources().getString(R.string.dialog_button_positive_reLogin), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginManager.getInstance(GestureActivity.this).deleteLoginSession();
						gotoLoginActivity();
						finish();
					}
				})
				.setCancelable(false)
				.create();
		
		forceReLoginDialog.show();
		
	}
	private void gotoSettingActivity() {
		Intent intent = new Intent();
		intent.setClass(this, SettingActivity.class);
		startActivity(intent);
	}
	private void gotoGestureSettingActivity() {
		Intent intent = new Intent();
		intent.setClass(this, GestureSettingActivity.class);
		startActivity(intent);
	}

	/**
	 * Tells LoginActivity it was opened from here, and passes the current isShowPhone value.
	 */
	private void gotoLoginActivity(){
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		intent.putExtra("EXTRA_STRING_FROM", "GestureActivity");
		intent.putExtra("showPhone", isShowPhone);
		startActivity(intent);
		if(isShowPhone){
			finish();
		}
	}
}
