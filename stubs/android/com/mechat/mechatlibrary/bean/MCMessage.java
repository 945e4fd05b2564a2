// Stand-in for the chat SDK's message bean: an id and its text.
package com.mechat.mechatlibrary.bean;

public class MCMessage {
    private final String mId;
    private final String mContent;

    public MCMessage(String id, String content) {
        mId = id;
        mContent = content;
    }

    public String getId() {
        return mId;
    }

    public String getContent() {
        return mContent;
    }
}
