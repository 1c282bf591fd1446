/*
 * Checks MercuryClientId.parse, which splits an underscore-joined client id from the right, so the
 * app id may itself contain underscores, and shortens it to pid and index.
 */
package com.dortemex.polaris.plugin.mq.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MercuryClientIdTest {

    @Test
    void aClientIdIsSplitFromTheRightAndShortenedToPidAndIndex() {
        // From the right: 12 is the index, host-6 the host, 3158 the pid, orders.created the
        // resource, and everything left is the app id "order_service"; so the short id is
        // "3158.12".
        MercuryClientId id = MercuryClientId.parse("order_service_orders.created_3158_host-6_12");

        assertEquals("order_service", id.getAppId());
        assertEquals("orders.created", id.getResource());
        assertEquals("host-6", id.getHost());
        assertEquals("3158.12", id.getShortClientId());
    }

    @Test
    void anIdThatDoesNotParseIsRejected() {
        // Too few parts throws a RuntimeException, and a pid that is not a number ("main") throws
        // NumberFormatException.
        assertThrows(RuntimeException.class, () -> MercuryClientId.parse("order-service"));
        assertThrows(NumberFormatException.class, () -> MercuryClientId.parse("order_orders.created_main_host-6_1"));
    }
}
