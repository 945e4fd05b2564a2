/*
 * Keeps the login session string in a private SharedPreferences file and caches it in the value
 * field. isLogin counts any non-empty stored session as logged in. One instance is shared, built
 * with the application context.
 */
package cn.com.ralmetec.psycassessment.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class LoginManager {

	private static final String KEY_SESSION = "Session";

	private static LoginManager instance;

	private static SharedPreferences preferences;
	private String value;

	private LoginManager(Context context) {
		preferences = context.getSharedPreferences(KEY_SESSION, Context.MODE_PRIVATE);
	}

	/**
	 * The instance is created once; later calls ignore the context they pass.
	 */
	public static LoginManager getInstance(Context context) {
		synchronized (LoginManager.class) {
			if (instance == null) {
				synchronized (LoginManager.class) {
					instance = new LoginManager(context.getApplicationContext());
				}
			}
		}

		return instance;
	}

	public String getLoginSession() {
		// An empty cache causes a reread, so after deleteLoginSession the next call reads "" from
		// preferences.
		if (TextUtils.isEmpty(value)) {
			value = preferences.getString(KEY_SESSION, "");
		}
		return value;
	}

	public void deleteLoginSession() {
		value = null;
		preferences.edit().remove(KEY_SESSION).commit();
	}

	public void saveLoginSession(String sessionId) {
		// Skips the write when the id is empty or equals the cached value.
		if (!TextUtils.isEmpty(sessionId) && !sessionId.equals(value)) {
			preferences.edit().putString(KEY_SESSION, sessionId).commit();
			value = sessionId;
		}
	}

	public boolean isLogin() {
		String sessionStr = getLoginSession();
		if (TextUtils.isEmpty(sessionStr)) {
			return false;
		}
		return true;
	}

}
