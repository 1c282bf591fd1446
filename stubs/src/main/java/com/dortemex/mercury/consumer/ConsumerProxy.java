/*
 * Stand-in for Mercury (the maker's message queue client), which no registry serves: the
 * consumer's callback proxy, whose consume calls the agent intercepts; only the member Polaris
 * calls.
 */
package com.dortemex.mercury.consumer;

import com.dortemex.mercury.iface.MercuryMetaData;

public class ConsumerProxy {

    public static class ConsumerCallbackProxy {

        private final MercuryMetaData metaData;

        public ConsumerCallbackProxy(MercuryMetaData metaData) {
            this.metaData = metaData;
        }

        public MercuryMetaData getMetaData() {
            return metaData;
        }
    }
}
