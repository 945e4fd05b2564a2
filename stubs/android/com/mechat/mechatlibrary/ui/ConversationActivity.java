// Stand-in for the chat SDK's conversation screen: shows the channel and the user's name; no chat service here.
package com.mechat.mechatlibrary.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.mechat.mechatlibrary.MCClient;
import com.mechat.mechatlibrary.MCOnlineConfig;
import com.mechat.mechatlibrary.MCUserConfig;

public class ConversationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MCOnlineConfig onlineConfig = (MCOnlineConfig) getIntent().getSerializableExtra(MCClient.EXTRA_ONLINE_CONFIG);
        String channel = onlineConfig == null ? null : onlineConfig.getChannel();
        String realName = MCUserConfig.getUserInfo().get("realName");

        TextView infoText = new TextView(this);
        infoText.setGravity(Gravity.CENTER);
        infoText.setText("客服会话\n渠道: " + (channel == null ? "" : channel)
                + "\n用户: " + (realName == null ? "" : realName));
        setContentView(infoText);
    }
}
