/*
 * Marker for metrics, with an enum naming five metric kinds.
 */
package com.dortemex.polaris.metric;

public interface Meter {

    enum MetricType {
        GAUGES, COUNTERS, HISTOGRAMS, METERS, TIMERS
    }
}
