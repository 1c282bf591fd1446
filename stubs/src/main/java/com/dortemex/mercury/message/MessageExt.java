/*
 * Stand-in for Mercury (the maker's message queue client), which no registry serves: a delivered
 * message with its ack index and the time it was produced; only the members Polaris calls.
 */
package com.dortemex.mercury.message;

public class MessageExt {

    private final Message message;
    private final long ackIdx;
    private final long produceTime;

    public MessageExt(Message message, long ackIdx, long produceTime) {
        this.message = message;
        this.ackIdx = ackIdx;
        this.produceTime = produceTime;
    }

    public Message getMessage() {
        return message;
    }

    public long getAckIdx() {
        return ackIdx;
    }

    public long getProduceTime() {
        return produceTime;
    }
}
