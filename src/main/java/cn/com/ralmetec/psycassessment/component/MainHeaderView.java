/*
 * Header for a main screen that shows either a logged-out state or the logged-in user's avatar and
 * nickname. Construction inflates the layout and finds the views, which also applies the
 * logged-out defaults. It then wires the register link, which needs tvRegister to be found first.
 * setData(isLogin) toggles the register link, then either resets to the defaults or reads the user
 * from SettingsManager.
 */
package cn.com.ralmetec.psycassessment.component;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.login.RegisterActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.model.User;
import cn.com.ralmetec.psycassessment.util.StringUtil;

public class MainHeaderView extends LinearLayout {

	private CircleImageView mImageView;
	private TextView mUserName;
	private TextView tvRegister;

	public MainHeaderView(Context context) {
		super(context);
		initView();
	}

	public MainHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.view_main_header, this);

		findView(view);
		registerListener();

	}

	private void findView(View view) {
		mImageView = (CircleImageView) view.findViewById(R.id.view_main_header_image);
		mUserName = (TextView) view.findViewById(R.id.view_main_header_userName);
		tvRegister = (TextView) view.findViewById(R.id.tvRegister);
		valuePrevious();
	}

	public void setData(boolean isLogin) {
		// The register link is visible only while logged out.
		isShowRegister(!isLogin);
		if (!isLogin) {
			valuePrevious();
			return;
		}

		User user = SettingsManager.getLoginUser();
		// Without a stored user the header keeps whatever it showed before, while the register
		// link stays hidden.
		if (null == user || null == mImageView)
			return;

		// sex 0 picks the lady picture and any other value picks the big default picture, used
		// alike for placeholder, error and missing-avatar cases.
		mImageView.setDefaultImageResId(user.sex == 0 ? R.drawable.img_header_lady
				: R.drawable.img_header_big);
		mImageView.setErrorImageResId(user.sex == 0 ? R.drawable.img_header_lady
				: R.drawable.img_header_big);

		if (TextUtils.isEmpty(user.avatar)) {
			mImageView.setImageResource(user.sex == 0 ? R.drawable.img_header_lady
					: R.drawable.img_header_big);
		} else {
			mImageView.setImageUrl(APIManager.toAbsoluteUrl(StringUtil.showMessage(user.avatar)), APIManager
					.getInstance(getContext()).getImageLoader());
		}

		mUserName.setText(StringUtil.showMessage(user.nickname));

	}

	/**
	 * Resets to the logged-out look: the big default picture, the "tap to log in" text ("点击登录"),
	 * and an empty image URL so that an avatar URL set earlier is replaced.
	 */
	private void valuePrevious() {
		if (null == mImageView)
			return;

		mImageView.setDefaultImageResId(R.drawable.img_header_big);
		mImageView.setErrorImageResId(R.drawable.img_header_big);
		mImageView.setImageResource(R.drawable.img_header_big);
		mImageView.setImageUrl("", APIManager.getInstance(getContext()).getImageLoader());
		mUserName.setText("点击登录");
	}

	private void registerListener() {
		tvRegister.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), RegisterActivity.class);
				getContext().startActivity(i);
			}
		});
	}

	private void isShowRegister(boolean isShow) {
		if (tvRegister != null) {
			tvRegister.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

}
