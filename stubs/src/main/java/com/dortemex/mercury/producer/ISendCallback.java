/*
 * Stand-in for Mercury (the maker's message queue client), which no registry serves: the callback
 * of an asynchronous send. Polaris only tests for this type and calls none of its members.
 */
package com.dortemex.mercury.producer;

public interface ISendCallback {
}
