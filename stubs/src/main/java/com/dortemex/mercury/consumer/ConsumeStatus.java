/*
 * Stand-in for Mercury (the maker's message queue client), which no registry serves: what a
 * consumer callback returns.
 */
package com.dortemex.mercury.consumer;

public enum ConsumeStatus {
    CONSUME_SUCCESS, CONSUME_FAILED
}
