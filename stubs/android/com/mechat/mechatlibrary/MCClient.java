// Stand-in for the chat SDK's client: opens the app's own conversation screen.
package com.mechat.mechatlibrary;

import android.content.Context;
import android.content.Intent;

public class MCClient {
    public static final String ACTION_CONVERSATION = "com.mechat.mechatlibrary.ACTION_CONVERSATION";
    public static final String EXTRA_ONLINE_CONFIG = "onlineConfig";

    private static final MCClient sInstance = new MCClient();

    private Context mContext;

    public static void init(Context context) {
        sInstance.mContext = context.getApplicationContext();
    }

    public static MCClient getInstance() {
        return sInstance;
    }

    public void startMCConversationActivity(MCOnlineConfig onlineConfig) {
        if (mContext == null)
            throw new IllegalStateException("MCClient.init(Context) has not been called");

        Intent intent = new Intent(ACTION_CONVERSATION);
        intent.setPackage(mContext.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_ONLINE_CONFIG, onlineConfig);
        mContext.startActivity(intent);
    }
}
