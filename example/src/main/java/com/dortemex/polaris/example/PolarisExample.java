package com.dortemex.polaris.example;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.thread.pool.PolarisTraceExecutors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uses the Polaris API as an application does. Every flushed span, point and error is written by
 * the reporter as one line on standard error, all in one trace.
 */
public class PolarisExample {

    public static void main(String[] args) throws Exception {
        Span root = Polaris.start("PlaceOrder", "URL");

        Span child = Polaris.startWithParent("OrderDao.insert", "SQL", root);
        child.withData("orderId", 42);
        child.withTag("region", "eu-west");
        child.withPoint(Point.event().type("SQL.Connection").name("jdbc:example://orders").status("0").build());
        child.status("0");
        Polaris.flush(child);

        ExecutorService executor = PolarisTraceExecutors.getTraceExecutorService(Executors.newSingleThreadExecutor());
        executor.submit(() -> Polaris.activeSpan().withData("task", "send confirmation mail")).get();
        executor.shutdown();

        Polaris.logError("payment declined", new IllegalStateException("card expired"));

        root.status("0");
        Polaris.flush(root);
    }
}
