/*
 * Stand-in for Mercury (the maker's message queue client), which no registry serves: the outcome
 * of a send; only the members Polaris calls.
 */
package com.dortemex.mercury.producer;

public class SendResult {

    private final SendStatus sendStatus;
    private final String lastError;

    public SendResult(SendStatus sendStatus, String lastError) {
        this.sendStatus = sendStatus;
        this.lastError = lastError;
    }

    public SendStatus getSendStatus() {
        return sendStatus;
    }

    public String getLastError() {
        return lastError;
    }
}
