package com.dortemex.polaris.context;

/**
 * The ids of one message in the CAT model: its own id, its parent's and its trace root's.
 */
public class MessageTree {

    private String messageId;

    private String parentMessageId;

    private String rootMessageId;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getParentMessageId() {
        return parentMessageId;
    }

    public void setParentMessageId(String parentMessageId) {
        this.parentMessageId = parentMessageId;
    }

    public String getRootMessageId() {
        return rootMessageId;
    }

    public void setRootMessageId(String rootMessageId) {
        this.rootMessageId = rootMessageId;
    }
}
