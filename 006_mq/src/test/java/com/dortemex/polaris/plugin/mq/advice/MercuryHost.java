package com.dortemex.polaris.plugin.mq.advice;

import com.dortemex.mercury.iface.MercuryMetaData;
import com.dortemex.mercury.producer.ISendCallback;
import com.dortemex.mercury.producer.ProducerProxy;
import com.dortemex.polaris.testing.HostCall;

/**
 * The host's Mercury objects: a producer of order events, and a send callback it made a
 * SpanContextHelper.
 */
final class MercuryHost {

    static final String PRODUCER = "com.dortemex.mercury.producer.ProducerProxy";

    static ProducerProxy producer(String resource) {
        return new ProducerProxy(new MercuryMetaData(resource, "order-service_" + resource + "_3158_host-6_1"));
    }

    static class SendCallback extends HostCall.Helped implements ISendCallback {
    }
}
