/*
 * Stand-in for Mercury (the maker's message queue client), which no registry serves: a message
 * with its inner properties (the headers that travel with it), stamped with its born time when
 * created; only the members Polaris calls.
 */
package com.dortemex.mercury.message;

import java.util.HashMap;
import java.util.Map;

public class Message {

    private final Map<String, Object> innerProperties = new HashMap<>();
    private final String messageId;
    private final long bornTime = System.currentTimeMillis();

    public Message(String messageId) {
        this.messageId = messageId;
    }

    public Map<String, Object> getInnerProperties() {
        return innerProperties;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getBornTime() {
        return bornTime;
    }
}
