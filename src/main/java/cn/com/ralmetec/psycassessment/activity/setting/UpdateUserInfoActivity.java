/*
 * Shows and edits the signed-in user's profile and avatar. Fields are first filled from the cached
 * user in SettingsManager; a refresh request then replaces that user with the server copy and
 * refills them. Sex and marital status come from single-choice dialogs whose indexes are copied
 * into mUser on confirm, after which the user is sent to the server and, on success, saved and the
 * screen closed. The avatar goes through a camera or gallery chooser, a crop screen and an upload,
 * with the chooser type and path saved so the chooser can be rebuilt after recreation.
 */
package cn.com.ralmetec.psycassessment.activity.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.Constant;
import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestResult;
import cn.com.ralmetec.psycassessment.component.CircleImageView;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.model.User;
import cn.com.ralmetec.psycassessment.util.DialogUtil;
import cn.com.ralmetec.psycassessment.util.StringUtil;
import cn.com.ralmetec.psycassessment.util.ToastUtil;
import cn.com.ralmetec.psycassessment.util.Validator;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import eu.janmuller.android.simplecropimage.CropImage;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class UpdateUserInfoActivity extends BaseActivity implements ImageChooserListener {
	private LinearLayout mHeaderLayout;
	private CircleImageView mImage;
	private TextView mPhone;
	private EditText mNickname;
	private EditText mEmail;
	private LinearLayout mSexLayout;
	private TextView mSex;
	private EditText mAge;
	private LinearLayout mMarryLayout;
	private TextView mMarry;
	private TextView mOk;
	
	/**
	 * Set by showLoading, callAPIUpdateUser and callAPIUpdateHead, and cleared by hideLoading;
	 * doComplete ignores taps while it is true.
	 */
	private boolean isLoading;

	/**
	 * Starts as the cached login user and may be null; in that case doComplete does nothing until
	 * a refresh supplies a user.
	 */
	private User mUser;
	// 0 表示男，1 表示女
	private int mSexValue;
	/**
	 * Serves both as the index into the marital dialog items and as the value of mUser.married: 0
	 * is unmarried, 1 married, so it is copied across without conversion.
	 */
	private int mMarriedValue;
	private AlertDialog mSexDialog;
	private AlertDialog mMarryDialog;
	
	private ImageChooserManager mImageChooserManager;
	/**
	 * Request code of the current chooser, 294 for the camera branch and 291 for the gallery
	 * branch; it is saved with the image path so reinitializeImageChooser can rebuild the same
	 * kind of chooser.
	 */
	private int mChooserType;
	private String mImageFilePath;
	
	/**
	 * Request callbacks reach the activity only through this weak reference and skip their work
	 * when get() returns null, so a pending request neither keeps a closed screen reachable nor
	 * updates it.
	 */
	private final WeakReference<UpdateUserInfoActivity> weakThis = new WeakReference<UpdateUserInfoActivity>(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_update_info);
		
		// setUp must run before findView, because findView fills the fields from the cached mUser;
		// the refresh started afterwards then overwrites them with server data.
		setUp();
		findView();
		initChooseTypeValue(savedInstanceState);
		callApiUserRefresh();
		registerListener();
	}
	
	private void setUp() {
		setTitle("修改资料");
		
		mUser = SettingsManager.getLoginUser();
	}
	
	private void findView() {
		mHeaderLayout = (LinearLayout) findViewById(R.id.activity_update_info_iconLayout);
		mImage = (CircleImageView) findViewById(R.id.activity_update_info_image);
		mPhone = (TextView) findViewById(R.id.activity_update_info_name);
		mNickname = (EditText) findViewById(R.id.activity_update_info_nickname);
		mEmail = (EditText) findViewById(R.id.activity_update_info_email);
		mSexLayout = (LinearLayout) findViewById(R.id.activity_update_info_sexLayout);
		mSex = (TextView) findViewById(R.id.activity_update_info_sex);
		mAge = (EditText) findViewById(R.id.activity_update_info_age);
		mMarryLayout = (LinearLayout) findViewById(R.id.activity_update_info_marryLayout);
		mMarry = (TextView) findViewById(R.id.activity_update_info_marry);
		mOk = (TextView) findViewById(R.id.activity_update_info_ok);
		
		mImage.setErrorImageResId(R.drawable.img_header_big);
		mImage.setDefaultImageResId(R.drawable.img_header_big);
		
		if(mUser != null)
			initUserData();
	}
	
	// 初始化所选图片的类型（由于设备、状态等原因导致程序重新初始化）
	private void initChooseTypeValue(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// 0xc is only a marker for a missing key: when it comes back, the current mChooserType
			// is kept, just as an empty path keeps mImageFilePath.
			int chooseType = savedInstanceState.getInt("chooseType", 0xc);
			String imageFilePath = savedInstanceState.getString("imageFilePath");

			if (!TextUtils.isEmpty(imageFilePath))
				mImageFilePath = imageFilePath;

			if (chooseType != 0xc)
				mChooserType = chooseType;
		}
	}
	
	private void registerListener() {
		// One listener serves all four views and picks the action by comparing the clicked view.
		View.OnClickListener clickable = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v == mHeaderLayout) {
					doUpdateHead();
				} else if(v == mSexLayout) {
					doSelectSex();
				} else if(v == mMarryLayout) {
					doSelectMarried();
				} else if(v == mOk) {
					doComplete();
				}
			}
		};
		
		mHeaderLayout.setOnClickListener(clickable);
		mSexLayout.setOnClickListener(clickable);
		mMarryLayout.setOnClickListener(clickable);
		mOk.setOnClickListener(clickable);
	}
	
	private void doUpdateHead() {
		DialogUtil.showTakePhotoDialog(this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0) { // 拍摄照片
					mChooserType = 294;
					mImageChooserManager = new ImageChooserManager(UpdateUserInfoActivity.this,
																   294,
																   Constant.PATH_IMAGE_TEMP_FOLDER, true);
					mImageChooserManager.setImageChooserListener(UpdateUserInfoActivity.this);
					try {
						// choose() returns the path where the chooser expects its output; keeping
						// it lets reinitializeImageChooser resume if the activity is recreated
						// before the result arrives. If choose() throws, the trace is printed and
						// nothing else happens.
						mImageFilePath = mImageChooserManager.choose();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else { // 从相册中选取
					mChooserType = 291;
					mImageChooserManager = new ImageChooserManager(UpdateUserInfoActivity.this,
																   291,
																   Constant.PATH_IMAGE_TEMP_FOLDER, true);
					mImageChooserManager.setImageChooserListener(UpdateUserInfoActivity.this);
					try {
						mImageFilePath = mImageChooserManager.choose();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// 保存所选图片的类型和路径
		outState.putInt("chooseType", mChooserType);
		// Read back under the same keys by initChooseTypeValue and onRestoreInstanceState.
		outState.putString("imageFilePath", mImageFilePath);
	}

	// 另外一种恢复系统状态的方法，如果不喜欢在onCreate中恢复，那么可以使用这个方法
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Repeats the restore that initChooseTypeValue already did in onCreate; both keep current
		// values when a key is absent, so running both gives the same result.
		super.onRestoreInstanceState(savedInstanceState);

		int chooseType = savedInstanceState.getInt("chooseType", 0xc);
		String imageFilePath = savedInstanceState.getString("imageFilePath");

		if (!TextUtils.isEmpty(imageFilePath))
			mImageFilePath = imageFilePath;

		if (chooseType != 0xc)
			mChooserType = chooseType;
	}
	
	private void doSelectSex() {
		// A dialog from an earlier tap is dismissed first so only one is open; the new one
		// preselects the current mSexValue.
		if(mSexDialog != null) {
			mSexDialog.dismiss();
		}
		
		final String[] items = { "男", "女" };
		mSexDialog = new AlertDialog.Builder(this).setTitle("请选择性别")
				  .setSingleChoiceItems(items, mSexValue, new DialogInterface.OnClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog, int which) {
					  // which is the item index, so tapping "女" stores 1 and shows that label.
					  mSexValue = which;
					  mSex.setText(items[mSexValue]);
					  dialog.dismiss();
				  }
				}).create();
		mSexDialog.show();
	}

	private void doSelectMarried() {
		// As with the sex dialog, an earlier dialog is closed first and the current mMarriedValue
		// is preselected.
		if(mMarryDialog != null) {
			mMarryDialog.dismiss();
		}
		
		final String[] items = { "未婚", "已婚" };
		mMarryDialog = new AlertDialog.Builder(this).setTitle("请选择婚否")
				  .setSingleChoiceItems(items, mMarriedValue, new DialogInterface.OnClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog, int which) {
					  mMarriedValue = which;
					  mMarry.setText(items[mMarriedValue]);
					  dialog.dismiss();
				  }
				}).create();
		mMarryDialog.show();
	}
	
	private void doComplete() {
		if(!isLoading && mUser != null) {
			String nickname = mNickname.getText().toString().trim();
			String sex = mSex.getText().toString().trim();
			String married = mMarry.getText().toString().trim();
			String age = mAge.getText().toString().trim();
			String email = mEmail.getText().toString().trim();
			
			// Only the first failing check is toasted; an empty email is accepted, and only a
			// non-empty one must pass Validator.isEmail.
			if(TextUtils.isEmpty(nickname))
				ToastUtil.show(this, "昵称不能为空");
			else if(TextUtils.isEmpty(sex))
				ToastUtil.show(this, "请选择性别");
			else if(TextUtils.isEmpty(married))
				ToastUtil.show(this, "请选择婚否");
			else if(!TextUtils.isEmpty(email) && !Validator.isEmail(email))
				ToastUtil.show(this, "请输入正确邮箱地址");
			else {
				// mUser is changed in memory before the server answers; if the request fails these
				// edits stay in mUser but are not saved through SettingsManager.
				mUser.nickname = nickname;
				// Example: choosing "女" gives mSexValue 1, so sex becomes 0.
				mUser.sex = 1 - mSexValue;	// 0表示女，1表示男
				mUser.married = mMarriedValue;
				mUser.email = email;
				
				try {
					// An empty age leaves mUser.age unchanged, and a non-numeric one such as "abc"
					// throws, is printed and also keeps the old age; the finally block sends the
					// update in every case.
					if(!TextUtils.isEmpty(age))
						mUser.age = Integer.parseInt(age);
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					callAPIUpdateUser();
				}
			}
		}
	}
	
	private void callAPIUpdateUser() {
		// Sets isLoading itself instead of calling showLoading so the dialog can show the
		// update-user message; hideLoading still clears it in both callbacks.
		isLoading = true;
		super.showProgressDialog(getApplication().getString(R.string.dialog_message_update_user)).setCancelable(false);
		
		APIManager.getInstance(this).userUpdate(mUser, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				UpdateUserInfoActivity weakActivity = weakThis.get();
				if(weakActivity != null) {
					weakActivity.hideLoading();
					weakActivity.showException(error);
				}
			}
		}, new Response.Listener<RequestResult<?>>() {
			@Override
			public void onResponse(RequestResult<?> response) {
				UpdateUserInfoActivity weakActivity = weakThis.get();
				if(weakActivity != null) {
					weakActivity.hideLoading();
					if(!weakActivity.hasError(response)) {
						ToastUtil.show(weakActivity, response.message);
						// Only a confirmed update is persisted, and the toast shows the server's
						// message.
						SettingsManager.saveLoginUser(weakActivity.mUser);
						weakActivity.finish();
					}
				}
			}
		});
	}

	private void callApiUserRefresh() {
		showLoading();
		
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		// The refresh goes out with an empty parameter table.
		APIManager.getInstance(this).userRefresh(parameters, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				UpdateUserInfoActivity weakActivity = weakThis.get();
				if(weakActivity != null) {
					weakActivity.hideLoading();
					weakActivity.showException(error);
				}
			}
		}, new Response.Listener<RequestResult<User>>() {
			@Override
			public void onResponse(RequestResult<User> response) {
				UpdateUserInfoActivity weakActivity = weakThis.get();
				if(weakActivity != null) {
					weakActivity.hideLoading();
					// A response with no data leaves the cached user and the fields as they were.
					if(!weakActivity.hasError(response) && response.data != null) {				
						weakActivity.mUser = response.data;
						SettingsManager.saveLoginUser(weakActivity.mUser);
						weakActivity.initUserData();
					}
				}
			}
		});
	}
	
	private void initUserData() {
		mImage.setImageUrl(APIManager.toAbsoluteUrl(StringUtil.showMessage(mUser.avatar)),
						   APIManager.getInstance(this).getImageLoader());
		// The placeholder avatar follows sex: 0 gets the lady image, any other value the default
		// one, replacing the defaults set in findView.
		mImage.setErrorImageResId(mUser.sex == 0 ? R.drawable.img_header_lady : R.drawable.img_header_big);
		mImage.setDefaultImageResId(mUser.sex == 0 ? R.drawable.img_header_lady : R.drawable.img_header_big);
		mPhone.setText(StringUtil.showMessage(mUser.phone));
		mNickname.setText(StringUtil.showMessage(mUser.nickname));
		mEmail.setText(StringUtil.showMessage(mUser.email));
		
		mSex.setText(mUser.sex == 0 ? "女" : "男");
		// An age of 0 shows as an empty field, and doComplete then leaves the stored age
		// untouched.
		mAge.setText(mUser.age == 0 ? "" : String.valueOf(mUser.age));
		mMarry.setText(mUser.married == 0 ? "未婚" : "已婚");
		
		// Example: a stored sex of 1 gives mSexValue 0, the index of "男" in the dialog.
		mSexValue = 1 - mUser.sex;
		mMarriedValue = mUser.married;
	}
	
	@Override
	public void showLoading() {
		isLoading = true;
		// The dialog can't be cancelled, so it stays until a refresh callback calls hideLoading.
		super.showProgressDialog(getApplication().getString(R.string.dialog_message_loading)).setCancelable(false);
	}
	
	@Override
	public void hideLoading() {
		isLoading = false;
		super.hideProgressDialog();
	}
	
	@Override
	public void onImageChosen(final ChosenImage image) {
		if (image != null) {
			// The work is posted with runOnUiThread because it touches the dialog and starts an
			// activity.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideProgressDialog();
					// The thumbnail path replaces the path from choose(); it is what the crop
					// screen opens and what callAPIUpdateHead later sends.
					mImageFilePath = image.getFileThumbnail();
					
					// 裁剪所选图片
					Intent intent = new Intent(UpdateUserInfoActivity.this, CropImage.class);
					intent.putExtra("image-path", mImageFilePath);
					intent.putExtra("scale", true);
					// Equal aspect values make the crop square, and the output is 256 by 256
					// pixels; the result returns under request code 2000.
					intent.putExtra("aspectX", 3);
					intent.putExtra("aspectY", 3);
					intent.putExtra("outputX", 256);
					intent.putExtra("outputY", 256);
					startActivityForResult(intent, 2000);
				}
            });
		}
	}
		
	@Override
	public void onError(final String reason) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On a chooser error, only the dialog shown in onActivityResult is closed; no
				// message is shown.
				hideProgressDialog();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 291
					|| requestCode == 294) {
				// After recreation the manager is gone, so it is rebuilt from the saved type and
				// path before submit.
				if (mImageChooserManager == null)
					reinitializeImageChooser();
				
				// This dialog stays up until onImageChosen or onError hides it.
				super.showProgressDialog();
				mImageChooserManager.submit(requestCode, data);
			} else if (requestCode == 2000) { // 裁剪完成
				// Returning here, or on a null path below, skips the super.onActivityResult call
				// at the end.
				if (data == null)
					return;
				
				String path = data.getStringExtra("image-path");
				if (path == null)
					return;

				try {
					BitmapFactory.decodeFile(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
			
				callAPIUpdateHead();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void reinitializeImageChooser() {
		// Relies on mChooserType and mImageFilePath as restored from saved state; reinitialize
		// gives the new manager the earlier output path.
		mImageChooserManager = new ImageChooserManager(this, mChooserType, Constant.PATH_IMAGE_TEMP_FOLDER, true);
		mImageChooserManager.setImageChooserListener(this);
		mImageChooserManager.reinitialize(mImageFilePath);
	}
	
	private void callAPIUpdateHead() {
		isLoading = true;
		// Like callAPIUpdateUser, it raises isLoading directly so the dialog can carry the upload
		// message.
		super.showProgressDialog(getApplication().getString(R.string.dialog_message_upload)).setCancelable(false);
		
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("file", mImageFilePath);		// 文件路径
		APIManager.getInstance(this).updateHead(parameters, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				UpdateUserInfoActivity weakActivity = weakThis.get();
				if(weakActivity != null) {
					weakActivity.hideLoading();
					weakActivity.showException(error);
				}
			}
		}, new Response.Listener<RequestResult<?>>() {
			@Override
			public void onResponse(RequestResult<?> response) {
				UpdateUserInfoActivity weakActivity = weakThis.get();
				if(weakActivity != null) {
					weakActivity.hideLoading();
					if(!weakActivity.hasError(response)) {
						try {
							// mUser can be null when no cached user existed at start and no
							// refresh succeeded, so the cached user is read again here.
							if(weakActivity.mUser == null)
								weakActivity.mUser = SettingsManager.getLoginUser();
							// response.data is cast to String as the new avatar path; a failed
							// cast or a still-null user throws, is caught below, and leaves the
							// stored user unchanged.
							weakActivity.mUser.avatar = (String) response.data;
							SettingsManager.saveLoginUser(weakActivity.mUser);
							
							if(weakActivity.mImage != null) {
								// The new avatar is loaded from its absolute URL, and the server's
								// message is toasted only when the image view exists.
								weakActivity.mImage.setImageUrl(APIManager.toAbsoluteUrl(weakActivity.mUser.avatar),
										APIManager.getInstance(weakActivity).getImageLoader());
								ToastUtil.show(weakActivity, response.message);
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	
}
