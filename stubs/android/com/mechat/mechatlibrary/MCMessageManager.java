// Stand-in for the chat SDK's message store: holds messages the chat service delivers and announces them.
package com.mechat.mechatlibrary;

import android.content.Context;
import android.content.Intent;

import com.mechat.mechatlibrary.bean.MCMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MCMessageManager {
    public static final String ACTION_NEW_MESSAGE_RECEIVED = "com.mechat.mechatlibrary.ACTION_NEW_MESSAGE_RECEIVED";
    public static final String EXTRA_MSG_ID = "msgId";

    private static final MCMessageManager sInstance = new MCMessageManager();

    private final Map<String, MCMessage> mMessages = new ConcurrentHashMap<>();
    private final AtomicLong mNextId = new AtomicLong(1);

    public static MCMessageManager getInstance() {
        return sInstance;
    }

    public String getNewMessageReceivedAction() {
        return ACTION_NEW_MESSAGE_RECEIVED;
    }

    /** The message stored under msgId, or null. */
    public MCMessage getMessage(String msgId) {
        return msgId == null ? null : mMessages.get(msgId);
    }

    /**
     * Service side (and tests): stores a message with the given content under a new id and sends
     * the new-message broadcast carrying "msgId".
     */
    public MCMessage receiveMessage(Context context, String content) {
        MCMessage message = new MCMessage(String.valueOf(mNextId.getAndIncrement()), content);
        mMessages.put(message.getId(), message);

        Intent intent = new Intent(ACTION_NEW_MESSAGE_RECEIVED);
        intent.putExtra(EXTRA_MSG_ID, message.getId());
        context.sendBroadcast(intent);
        return message;
    }
}
