/*
 * Keeps app settings in the private "Settings.sp" preferences file, and keeps the logged-in User
 * as a serialized "User.cache" file through FileUtil. The state is static: init must run before
 * any method that uses sharedPreferences, and destroy clears it. Per-user settings use keys ending
 * with the user's phone, so each account on the device has its own values. When no user is logged
 * in, reads of these settings return defaults and writes are skipped. A remembered password is
 * stored as Base64 with random padding on both sides.
 */
package cn.com.ralmetec.psycassessment.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.com.ralmetec.psycassessment.Constant;
import cn.com.ralmetec.psycassessment.model.User;
import cn.com.ralmetec.psycassessment.util.AndroidUtil;
import cn.com.ralmetec.psycassessment.util.FileUtil;
import cn.com.ralmetec.psycassessment.util.StringUtil;

import it.sauronsoftware.base64.Base64;

/**
 * 程序设置或一些信息持久化系统配置
 */
public final class SettingsManager {

	private static SettingsManager instance;
	private static Context mContext;
	private static SharedPreferences sharedPreferences;

	private SettingsManager(Context context) {
		mContext = context.getApplicationContext();

		// 操作系统配置数据
		sharedPreferences = mContext.getSharedPreferences("Settings.sp", Context.MODE_PRIVATE);
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 *            上下文
	 */
	public static void init(Context context) {
		// Builds a new instance only when none exists or after destroy; a second init with another
		// context is ignored.
		if (instance == null || mContext == null) {
			destroy();
			instance = new SettingsManager(context);
		}
	}

	/**
	 * 销毁
	 */
	public static void destroy() {

		if (instance != null) {

			mContext = null;
			sharedPreferences = null;
			instance = null;
		}
	}

	/**
	 * 获取该类实例
	 */
	public static SettingsManager getInstance() {
		// Returns null before init and after destroy.
		return instance;
	}

	/**
	 * 持有登录的亲友信息
	 * 
	 * @param user
	 *            登录的亲友信息
	 */
	public static void saveLoginUser(User user) {
		FileUtil.writeSerializableForDefaultPath("User.cache", user);
	}

	/**
	 * 获取登录的亲友信息
	 * 
	 * @return 登录的亲友信息
	 */
	public static User getLoginUser() {
		// The user is read from the file on every call instead of being cached, and callers such
		// as FactorRecordDbHelper check the result for null.
		return (User) FileUtil.readSerializableFromDefaultPath("User.cache");
	}

	/**
	 * 持有是否显示全部量表
	 * 
	 * @param showAll
	 *            是否显示全部量表
	 */
	public static void saveShowAllLibrary(int showAll) {
		User user = getLoginUser();
		if (user == null) {
			return;
		}

		// The key is the prefix followed by the phone, for example phone "123" gives
		// "SP_KEY_SHOW_ALL_LIBRARY123".
		sharedPreferences.edit().putInt("SP_KEY_SHOW_ALL_LIBRARY" + user.phone, showAll).commit();
	}

	/**
	 * 获取是否显示全部量表
	 * 
	 * @return 是否显示全部量表
	 */
	public static int getShowAllLibrary() {
		User user = getLoginUser();
		if (user == null) {
			return 0;
		}
		return sharedPreferences.getInt("SP_KEY_SHOW_ALL_LIBRARY" + user.phone, 0);
	}

	/**
	 * 清除手势密码信息
	 */
	public static void clearGestureLock() {
		User user = getLoginUser();
		if (user == null) {
			return;
		}
		// Clearing stores "" rather than removing the key, so getGestureLock returns "" both for a
		// cleared lock and for one never set.
		sharedPreferences.edit().putString("SP_KEY_GESTURE_LOCK" + user.phone, "").commit();
	}
	
	/**
	 * 清除手势密码信息
	 */
	public static void clearGestureLock(String phoneNumber) {
		// This overload clears the lock for a given phone number without needing a logged-in user.
		if (TextUtils.isEmpty(phoneNumber)) {
			return;
		}
		sharedPreferences.edit().putString("SP_KEY_GESTURE_LOCK" + phoneNumber, "").commit();
	}

	/**
	 * 设置手势密码
	 * 
	 * @param gestureLockValue
	 *            手势密码值
	 */
	public static void setGestureLock(String gestureLockValue) {
		User user = getLoginUser();
		if (user == null) {
			return;
		}
		sharedPreferences.edit()
				.putString("SP_KEY_GESTURE_LOCK" + user.phone, AndroidUtil.nullToEmptyString(gestureLockValue))
				.commit();
	}

	/**
	 * 获取手势密码
	 * 
	 * @return 手势密码值
	 */
	public static String getGestureLock() {
		User user = getLoginUser();
		if (user == null) {
			return "";
		}
		String key = "SP_KEY_GESTURE_LOCK" + user.phone;
		return sharedPreferences.getString(key, "");
	}

	/**
	 * 设置登入的手机号
	 */
	public static void setPhone(String value) {
		sharedPreferences.edit().putString("Phone", value).commit();
	}

	/**
	 * 获取登入的手机号
	 */
	public static String getPhone() {

		return sharedPreferences.getString("Phone", "");
	}

	/**
	 * 是否记住过密码
	 * 
	 * @return true(记住过) false(未记住过)
	 */
	public static boolean isRememberPwd() {
		return sharedPreferences.getBoolean("RememberFlag", false);
	}

	/**
	 * 保存密码
	 * 
	 * @param isRememberPwd
	 *            是否记住密码
	 * @param pwd
	 *            登录密码
	 */
	public static void setRememberPwd(boolean isRememberPwd, String pwd) {

		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (isRememberPwd) {
			// The encoded password gets 5 random characters before and after it, and
			// getRememberPwd removes exactly 5 from each end, so both methods must keep the same
			// length.
			editor.putString("UserToken", constructSecretaryString(Base64.encode(pwd)));
		} else {
			editor.putString("UserToken", "");
		}

		editor.putBoolean("RememberFlag", isRememberPwd);
		editor.commit();
	}

	/**
	 * 获取密码
	 * 
	 * @return 密码
	 */
	public static String getRememberPwd() {

		boolean flag = isRememberPwd();
		String userToken = sharedPreferences.getString("UserToken", null);
		// The length check keeps substring in range. For example, an 18-character token gives
		// substring(5, 13), and those 8 characters are decoded. When the flag is false the method
		// returns "" even if a token is stored.
		if (flag && !TextUtils.isEmpty(userToken) && userToken.length() >= 10) {
			return Base64.decode(userToken.substring(5, userToken.length() - 5));
		}
		return "";
	}

	/**
	 * 是否第一次运行
	 * 
	 * @return 第一次为true
	 */
	public boolean isFirstLaunch() {
		// Returns true until setFirstLaunchDone is called. This is an instance method, so it is
		// reached through getInstance.
		return sharedPreferences.getBoolean("FirstLaunch", true);
	}

	/**
	 * 设置第一次运行所有操作完毕
	 */
	public void setFirstLaunchDone() {
		sharedPreferences.edit().putBoolean("FirstLaunch", false).commit();
	}

	/**
	 * 获取旧版本versionCode
	 * 
	 * @return oldVersionCode
	 */
	public int getVersionCode() {
		return sharedPreferences.getInt("VersionCode", 0);
	}

	/**
	 * 设置旧版本versionCode
	 * 
	 * @param oldVersionCode
	 *            旧版本versionCode
	 */
	public void setVersionCode(int oldVersionCode) {
		sharedPreferences.edit().putInt("VersionCode", oldVersionCode).commit();
	}

	/**
	 * 退出登录
	 */
	public static void destroyLogin() {
		// When Constant.IGNORE_KICK_USER is true the cached user file is kept, so getLoginUser
		// still returns the user after logout.
		if (!Constant.IGNORE_KICK_USER) {
			FileUtil.deleteSerializableFileForDefaultPath("User.cache");
		}
	}

	/**
	 * 是否当前用户是否已登录
	 * 
	 * @return 已登录 true
	 */
	public static boolean isUserLogin() {
		// Login state comes from LoginManager's session, not from the cached User, so the two can
		// disagree. If LoginManager has not been created yet, init must have run so that mContext
		// is set.
		return LoginManager.getInstance(mContext).isLogin();
	}

	/**
	 * 在字符串前后各拼接5个随机字符
	 */
	private static String constructSecretaryString(String src) {
		// The two 5-character pads must match the 5 characters that getRememberPwd strips from
		// each end.
		String prefix = StringUtil.randomChar(5);
		String suffix = StringUtil.randomChar(5);
		return prefix + src + suffix;
	}

}
