// Stand-in for the chat SDK's user settings: keeps the last user details handed to the chat.
package com.mechat.mechatlibrary;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MCUserConfig {

    public interface OnUserInfoSetListener {
        void onSuccess();
    }

    private static Map<String, String> sUserInfo = Collections.emptyMap();
    private static Map<String, String> sUserInfoExtra = Collections.emptyMap();

    public void setUserInfo(Context context, Map<String, String> userInfo, Map<String, String> userInfoExtra,
                            OnUserInfoSetListener listener) {
        sUserInfo = userInfo == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(userInfo));
        sUserInfoExtra = userInfoExtra == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(userInfoExtra));
        if (listener != null)
            listener.onSuccess();
    }

    /** The user info last set (read-only; empty when none). */
    public static Map<String, String> getUserInfo() {
        return sUserInfo;
    }

    /** The extra user info last set (read-only; empty when none). */
    public static Map<String, String> getUserInfoExtra() {
        return sUserInfoExtra;
    }
}
