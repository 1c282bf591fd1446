/*
 * Runs one order-placing trace through the Polaris API. It opens a root span, records and flushes
 * a child with data, a tag and a point, and runs a task on a trace-aware executor. It then logs an
 * error and runs checkStock through the generic plugin's listener the way the agent would, before
 * flushing the root last. callAsTheAgentDoes loads plugins through the SPI loader, creates each
 * mapping's listener by reflection, and builds the method info map that the listener reads.
 */
package com.dortemex.polaris.example;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.annotation.PolarisTrace;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.plugin.PreparePolarisPlugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.plugin.generic.config.GenericConstants;
import com.dortemex.polaris.spi.internal.SpiLoader;
import com.dortemex.polaris.thread.pool.PolarisTraceExecutors;
import com.dortemex.polaris.utils.TypeNameUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.aspectj.runtime.reflect.Factory;

/**
 * Uses the Polaris API as an application does. Every flushed span, point and error is written by
 * the reporter as one line on standard error, all in one trace.
 */
public class PolarisExample {

    public static void main(String[] args) throws Exception {
        Span root = Polaris.start("PlaceOrder", "URL");

        // The parent is given explicitly, so the child joins the root's trace.
        Span child = Polaris.startWithParent("OrderDao.insert", "SQL", root);
        child.withData("orderId", 42);
        child.withTag("region", "eu-west");
        child.withPoint(Point.event().type("SQL.Connection").name("jdbc:example://orders").status("0").build());
        child.status("0");
        Polaris.flush(child);

        // The task runs on the pool thread, so Polaris.activeSpan() there relies on the wrapped
        // executor carrying the span over. get() waits for the task before the root is flushed.
        ExecutorService executor = PolarisTraceExecutors.getTraceExecutorService(Executors.newSingleThreadExecutor());
        executor.submit(() -> Polaris.activeSpan().withData("task", "send confirmation mail")).get();
        executor.shutdown();

        Polaris.logError("payment declined", new IllegalStateException("card expired"));

        callAsTheAgentDoes();

        // The root is flushed after its child, the executor task, the logged error and the
        // agent-style call have all been recorded.
        root.status("0");
        Polaris.flush(root);
    }

    @PolarisTrace(name = "StockService.check", type = "Service", tags = {"warehouse"})
    static boolean checkStock(int orderId) {
        return orderId > 0;
    }

    /**
     * The Polaris agent's part, for one call: it creates the listener of every mapping of every
     * registered plugin, hands it the config, and runs a call of checkStock through the generic
     * plugin's listener.
     */
    private static void callAsTheAgentDoes() throws Exception {
        Map<String, AdviceListener> listeners = new HashMap<>();
        for (PreparePolarisPlugin plugin : SpiLoader.init(PreparePolarisPlugin.class, null)) {
            for (Map.Entry<String, String> mapping : plugin.mappings().entrySet()) {
                // The listener class is whatever follows the first '='. If there is no '=',
                // indexOf gives -1 and the whole value is used.
                String listenerClass = mapping.getValue().substring(mapping.getValue().indexOf('=') + 1);
                try {
                    AdviceListener listener = (AdviceListener) Class.forName(listenerClass).getDeclaredConstructor().newInstance();
                    listener.setConfig(PolarisAgentConfig.INSTANCE);
                    listeners.put(mapping.getKey(), listener);
                } catch (ReflectiveOperationException | LinkageError e) {
                    // the listener of a framework this application lacks is left out
                }
            }
        }

        // No weaving happens here, so the join point info is built by hand: the class, the method
        // name, and an AspectJ method signature made by Factory with the parameter name "orderId".
        Method method = PolarisExample.class.getDeclaredMethod("checkStock", int.class);
        Map<String, Object> methodInfo = new HashMap<>();
        methodInfo.put(TypeNameUtils.POLARIS_ASPECTJ_JOIN_POINT_CLASS, PolarisExample.class.getName());
        methodInfo.put(TypeNameUtils.POLARIS_ASPECTJ_JOIN_POINT_METHOD, method.getName());
        methodInfo.put(TypeNameUtils.POLARIS_ASPECTJ_JOIN_POINT_METHOD_SIGNATURE, new Factory("PolarisExample.java", PolarisExample.class)
                .makeMethodSig(method.getModifiers(), method.getName(), PolarisExample.class, method.getParameterTypes(),
                        new String[] {"orderId"}, method.getExceptionTypes(), method.getReturnType()));
        Object[] args = {42};
        // before receives the join point info and the arguments. afterReturning receives the real
        // result of checkStock(42), which is true. The target is null because checkStock is
        // static.
        AdviceListener generic = listeners.get(GenericConstants.GENERIC_INTERCEPTOR_DUMP);
        generic.before(methodInfo, null, args);
        generic.afterReturning(null, args, checkStock(42));
    }
}
