/*
 * Opens a customer-chat conversation after filling in the chat library's user configuration from
 * the logged-in user returned by SettingsManager. Visitor details go into one map and marital
 * status into a separate extra map. Both are registered through setUserInfo before the
 * conversation activity is started.
 */
package cn.com.ralmetec.psycassessment.util;

import android.content.Context;

import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.model.User;

import com.mechat.mechatlibrary.MCClient;
import com.mechat.mechatlibrary.MCOnlineConfig;
import com.mechat.mechatlibrary.MCUserConfig;

import java.util.HashMap;
import java.util.Map;

public class MCUtil {

    public static void startChat(Context context){
        User user = SettingsManager.getLoginUser();

        MCOnlineConfig onlineConfig = new MCOnlineConfig();
        onlineConfig.setChannel("channel");

        MCUserConfig mcUserConfig = new MCUserConfig();
        Map<String, String> userInfo = new HashMap<>();
        // Default name that is overwritten below when a user is logged in; with no user, only this
        // entry is sent and the extra map stays empty.
        userInfo.put("realName", "未知用户");
        Map<String, String> userInfoExtra = new HashMap<>();
        if (user != null) {
            userInfo.put("tel", user.phone);
            userInfo.put("email", user.email);
            userInfo.put("realName", user.nickname);
            userInfo.put("age", user.age+"");
            // Any value other than 0 gets the male label; for example, 0 gives the female label
            // and 2 gives the male one.
            userInfo.put("sex", user.sex==0 ?"女" : "男");
            // The stored avatar path is turned into a full URL by APIManager before it is handed
            // to the chat.
            userInfo.put("avatar", APIManager.toAbsoluteUrl(user.avatar));
            userInfo.put("appNickName", user.nickname);
            userInfo.put("appUserName", user.id+"");

            userInfoExtra.put("婚否", user.married==0 ? "未婚" : "已婚");
        }
        mcUserConfig.setUserInfo(context, userInfo, userInfoExtra, null);
        MCClient.getInstance().startMCConversationActivity(onlineConfig);
    }
}
