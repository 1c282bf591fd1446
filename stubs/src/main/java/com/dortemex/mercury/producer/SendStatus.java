/*
 * Stand-in for Mercury (the maker's message queue client), which no registry serves: the status
 * of a send.
 */
package com.dortemex.mercury.producer;

public enum SendStatus {
    SEND_OK, SEND_FAILED
}
