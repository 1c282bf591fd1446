/*
 * Stand-in for Mercury (the maker's message queue client), which no registry serves: what a
 * consumer callback on the Kafka transport returns; the values Polaris names.
 */
package com.dortemex.mercury.enhance.kafka.consume;

public enum KafkaConsumeStatus {
    CONSUME_DISCARD, CONSUME_REBALANCED, CONSUME_RETRY_LATER
}
