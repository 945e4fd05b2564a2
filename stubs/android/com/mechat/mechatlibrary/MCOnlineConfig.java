// Stand-in for the chat SDK's online settings: the channel a conversation is opened on.
package com.mechat.mechatlibrary;

import java.io.Serializable;

public class MCOnlineConfig implements Serializable {
    private String mChannel;

    public void setChannel(String channel) {
        mChannel = channel;
    }

    public String getChannel() {
        return mChannel;
    }
}
