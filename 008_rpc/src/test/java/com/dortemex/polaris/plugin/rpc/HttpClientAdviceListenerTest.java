/*
 * Drives both HTTP client consumer listeners through one simulated execute call under an open
 * entry span, then reads the reported span back from the recording appender and checks the trace
 * headers the listener wrote onto the outgoing request. A second test checks header tag extraction
 * on its own. The static block sets the app and agent ids before any Polaris use, and each test
 * instance installs its own appender.
 */
package com.dortemex.polaris.plugin.rpc;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.plugin.advice.rpc.ConsumerAdviceListener;
import com.dortemex.polaris.plugin.rpc.advice.consumer.HttpClientAdviceListener;
import com.dortemex.polaris.plugin.rpc.advice.consumer.HttpClientUtilsAdviceListener;
import com.dortemex.polaris.plugin.rpc.context.tags.HttpClientHeaderTags;
import com.dortemex.polaris.testing.HostCall;
import com.dortemex.polaris.testing.RecordingAppender;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpClientAdviceListenerTest {

    static {
        // These are set in a static initializer so they are in place before the class's first
        // Polaris call; the request header assertions at the end expect exactly "shop" and
        // "shop.local:8080".
        System.setProperty("polaris.appId", "shop");
        System.setProperty("polaris.agentId", "shop.local:8080");
    }

    /**
     * Both listeners share this method info for the intercepted client method, built by HostCall
     * from the class and method names.
     */
    private static final Map<String, Object> EXECUTE = HostCall.methodInfo("org.apache.http.impl.client.CloseableHttpClient", "doExecute");

    private final RecordingAppender reported = RecordingAppender.install();

    static Stream<ConsumerAdviceListener> listeners() {
        return Stream.of(new HttpClientAdviceListener(), new HttpClientUtilsAdviceListener());
    }

    @ParameterizedTest
    @MethodSource("listeners")
    void aRequestUnderASpanCarriesTheTraceAndTheResponseAndRequestGiveTheCallPoints(ConsumerAdviceListener listener) {
        Span entry = Polaris.start("[GET]:/shop", "URL");
        HttpGet request = new HttpGet("http://localhost:8080/api/stock?sku=1");
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.addHeader("x-polaris-provider-app", "stock");
        // The arguments follow doExecute's order: host, request, context. The response's
        // provider-app header has to come back as the Call.app point "stock".
        HostCall.call(listener, EXECUTE, null, new Object[] {new HttpHost("localhost", 8080), request, new BasicHttpContext()}, response);
        Polaris.flush(entry);

        // The span name drops the query "?sku=1". The points come from the response status 200,
        // the provider-app header, and the host and port of the URL.
        String http = Host.httpCall(reported, "[GET]:http://localhost:8080/api/stock", entry, "{type=URL.status, name=200, status=0}, "
                + "{type=Call.app, name=stock, status=0}, {type=Call.server, name=localhost, status=0}, {type=Call.port, name=8080, status=0}");
        // The RequestID point has to come first, and its name is the span's own requestId.
        assertTrue(http.contains("points=[{type=RequestID, name=" + field(http, "requestId") + ", status=0}"), http);
        // The root-id header written onto the request has to equal the span's rootId so the called
        // service can continue this trace; the message id starts with the app id "shop-".
        assertEquals(field(http, "rootId"), request.getFirstHeader("x-polaris-cat-root-id").getValue());
        assertTrue(request.getFirstHeader("x-polaris-cat-message-id").getValue().startsWith("shop-"));
        assertEquals("shop", request.getFirstHeader("x-polaris-consumer-app").getValue());
        assertEquals("shop.local:8080", request.getFirstHeader("x-polaris-consumer-addr").getValue());
    }

    @Test
    void aPassThroughHeaderWithAnEmptyValueGivesNoTag() {
        HttpGet request = new HttpGet("http://localhost:8080/api/stock");
        // The empty RequestID value has to be left out while the non-empty root-id header is kept,
        // so the map holds exactly one entry.
        request.addHeader("RequestID", "");
        request.addHeader("x-polaris-cat-root-id", "shop-7f000001-490000-1");
        assertEquals(Collections.singletonMap("x-polaris-cat-root-id", "shop-7f000001-490000-1"), HttpClientHeaderTags.INSTANCE.extractTags(request));
    }
}
