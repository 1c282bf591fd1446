/*
 * Feeds GenericAdviceListener method-info maps built the way the agent passes them, with class
 * name, method name and an AspectJ method signature for methods of the nested OrderService. One
 * test calls the annotated place method with argument and result profiling on and expects a root
 * span named, typed and tagged by its annotation. The other calls the plain cancel method under an
 * active URL span with only error profiling on and expects an error span named after class and
 * method. setConfig runs after the properties are set, and the properties are cleared after each
 * test.
 */
package com.dortemex.polaris.plugin.generic.advice;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.annotation.PolarisTrace;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.testing.RecordingAppender;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.aspectj.runtime.reflect.Factory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GenericAdviceListenerTest {

    private final RecordingAppender reported = RecordingAppender.install();
    private final GenericAdviceListener listener = new GenericAdviceListener();

    public static class OrderService {

        /**
         * These annotation values become the span name "placeOrder" and type "Service", and the
         * tags become the Event.methodInfo point data ["orders"].
         */
        @PolarisTrace(name = "placeOrder", type = "Service", tags = {"orders"})
        public String place(int orderId) {
            return "placed " + orderId;
        }

        /**
         * Throws every time, so the test can take the afterThrowing path.
         */
        public void cancel(int orderId) {
            throw new IllegalStateException("already shipped");
        }
    }

    /**
     * What the agent hands the listener for a call of OrderService.name(int).
     */
    static Map<String, Object> methodInfo(String name) throws Exception {
        // Only methods taking a single int are found, which is true of both place and cancel. Any
        // other name throws NoSuchMethodException.
        Method method = OrderService.class.getMethod(name, int.class);
        Map<String, Object> info = new HashMap<>();
        info.put("polaris.join.point.class", OrderService.class.getName());
        info.put("polaris.join.point.method", name);
        // AspectJ's Factory builds a method signature from modifiers, name, declaring type,
        // parameter types, parameter names, exception types and return type. The parameter name
        // "orderId" is supplied by hand.
        info.put("polaris.join.point.methodSignature", new Factory("OrderService.java", OrderService.class).makeMethodSig(
                method.getModifiers(), name, OrderService.class, method.getParameterTypes(), new String[] {"orderId"},
                method.getExceptionTypes(), method.getReturnType()));
        return info;
    }

    @AfterEach
    void switchesOff() {
        // Cleared so that profiling switches set by one test do not carry into the next test or
        // other classes in the JVM.
        System.clearProperty("polaris.profiler.args.enable");
        System.clearProperty("polaris.profiler.result.enable");
        System.clearProperty("polaris.profiler.error.enable");
    }

    @Test
    void anAnnotatedMethodGivesARootSpanWithTheAnnotationsNameTypeTagsArgumentsAndResult() throws Exception {
        System.setProperty("polaris.profiler.args.enable", "true");
        System.setProperty("polaris.profiler.result.enable", "true");
        listener.setConfig(PolarisAgentConfig.INSTANCE);
        OrderService service = new OrderService();
        Object[] args = {42};

        listener.before(methodInfo("place"), service, args);
        // service.place(42) runs before afterReturning is called, and its result "placed 42" is
        // passed in as the return value.
        listener.afterReturning(service, args, service.place(42));

        String line = reported.span("placeOrder");
        assertEquals("Service", field(line, "type"));
        assertEquals("0", field(line, "status"));
        // No span was active, so the annotated call becomes a root span whose parentId prints as
        // "null".
        assertEquals("null", field(line, "parentId"));
        assertTrue(line.contains(" data={method.arguments=[42]} "), line);
        // The result is recorded JSON-quoted, as "placed 42", after the tags point.
        assertTrue(line.contains(" points=[{type=, name=Event.methodInfo, status=0, data=[\"orders\"]}, "
                + "{type=, name=method.result, status=0, data=\"placed 42\"}] "), line);
    }

    @Test
    void aPlainMethodIsNamedAfterClassAndMethodNestsUnderTheActiveSpanAndAThrowIsAnError() throws Exception {
        System.setProperty("polaris.profiler.error.enable", "true");
        listener.setConfig(PolarisAgentConfig.INSTANCE);
        OrderService service = new OrderService();
        Object[] args = {7};
        // An active request span, so the cancel span nests under it.
        Span request = Polaris.start("DELETE /orders/7", "URL");

        listener.before(methodInfo("cancel"), service, args);
        try {
            service.cancel(7);
        } catch (IllegalStateException e) {
            // afterThrowing is called from the catch block, just as advice would be when the
            // method throws.
            listener.afterThrowing(service, args, e);
        }
        Polaris.flush(request);

        // An unannotated method is named with its class's binary simple name, outer class
        // included, plus the method name. Its type falls back to "@PolarisTrace".
        String line = reported.span("GenericAdviceListenerTest$OrderService.cancel");
        assertEquals("@PolarisTrace", field(line, "type"));
        assertEquals("ERROR", field(line, "status"));
        assertEquals(request.context().getMessageId(), field(line, "parentId"));
        // argument and result profiling are off: nothing of them is recorded
        assertTrue(line.contains(" data={} tags={} points=[] logs=[java.lang.IllegalStateException: already shipped]"), line);
    }
}
