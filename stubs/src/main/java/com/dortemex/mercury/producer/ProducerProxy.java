/*
 * Stand-in for Mercury (the maker's message queue client), which no registry serves: the producer
 * whose sends the agent intercepts; only the member Polaris calls.
 */
package com.dortemex.mercury.producer;

import com.dortemex.mercury.iface.MercuryMetaData;

public class ProducerProxy {

    private final MercuryMetaData mercuryMetaData;

    public ProducerProxy(MercuryMetaData mercuryMetaData) {
        this.mercuryMetaData = mercuryMetaData;
    }

    public MercuryMetaData getMercuryMetaData() {
        return mercuryMetaData;
    }
}
