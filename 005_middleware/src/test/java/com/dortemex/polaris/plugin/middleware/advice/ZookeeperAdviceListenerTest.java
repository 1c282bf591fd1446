/*
 * Exercises ZookeeperAdviceListener with calls shaped as ZooKeeper ClientCnxn methods. A process
 * call with a WatchedEvent becomes a point on the active span, typed "Zookeeper." plus the event
 * type, named by keeper state, with the path as data. A queuePacket call with request header,
 * reply header and record becomes a span named after the op code, with the record's path as data.
 * The request helper clears the recorder first, so each call returns the single span it produced.
 */
package com.dortemex.polaris.plugin.middleware.advice;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.testing.RecordingAppender;

import java.util.HashMap;
import java.util.Map;

import org.apache.jute.Record;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.proto.CreateRequest;
import org.apache.zookeeper.proto.GetChildren2Request;
import org.apache.zookeeper.proto.GetDataRequest;
import org.apache.zookeeper.proto.ReplyHeader;
import org.apache.zookeeper.proto.RequestHeader;
import org.junit.jupiter.api.Test;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZookeeperAdviceListenerTest {

    private final RecordingAppender reported = RecordingAppender.install();
    private final ZookeeperAdviceListener listener = new ZookeeperAdviceListener();
    /**
     * A no-op watcher serves as the target of every call; the join-point class comes from the
     * method info, not from this object.
     */
    private final Watcher watcher = event -> { };

    private void call(String method, Object... args) {
        Map<String, Object> methodInfo = new HashMap<>();
        methodInfo.put("polaris.join.point.class", "org.apache.zookeeper.ClientCnxn");
        methodInfo.put("polaris.join.point.method", method);
        listener.before(methodInfo, watcher, args);
        listener.afterReturning(watcher, args, null);
    }

    /**
     * A client request as ClientCnxn.queuePacket gets it: request header, reply header, record.
     */
    private String request(int opCode, Record record) {
        // Cleared first so the size check below counts only the span of this request.
        reported.clear();
        // RequestHeader takes an xid and an op type; the xid is fixed at 1 because only the op
        // code matters here.
        call("queuePacket", new RequestHeader(1, opCode), new ReplyHeader(), record);
        assertEquals(1, reported.spans().size(), reported.spans().toString());
        String line = reported.spans().get(0);
        assertEquals("Zookeeper", field(line, "type"));
        assertEquals("0", field(line, "status"));
        return line;
    }

    @Test
    void aWatchedEventIsAPointAndRequestsAreSpansNamedAfterTheOpWithThePath() {
        listener.setConfig(PolarisAgentConfig.INSTANCE);
        Span caller = Polaris.start("OrderWatcher.refresh", "Method");
        WatchedEvent changed = new WatchedEvent(Watcher.Event.EventType.NodeDataChanged, Watcher.Event.KeeperState.SyncConnected, "/orders");
        call("process", changed);
        Object[] thrown = {changed};
        // Empty method info followed by afterThrowing: nothing is reported, and the caller stays
        // active.
        listener.before(new HashMap<>(), watcher, thrown);
        listener.afterThrowing(watcher, thrown, new IllegalStateException("watcher failed"));
        assertSame(caller, Polaris.activeSpan());
        assertTrue(reported.spans().isEmpty(), reported.spans().toString());
        Polaris.flush(caller);
        // The watched event shows up only after the caller is flushed, as a point with a null
        // status.
        assertTrue(reported.points().get(0).startsWith("point={type=Zookeeper.NodeDataChanged, name=SyncConnected, status=null, data=/orders}"),
                reported.points().get(0));

        // A create with empty data, open ACL and flags 0; only the path appears in the span's
        // data.
        String create = request(ZooDefs.OpCode.create, new CreateRequest("/orders/42", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, 0));
        assertTrue(create.startsWith("name=create ") && create.contains(" data={path=/orders/42} "), create);
        String getData = request(ZooDefs.OpCode.getData, new GetDataRequest("/orders", true));
        assertTrue(getData.startsWith("name=getData ") && getData.contains(" data={path=/orders} "), getData);
    }

    @Test
    void everyOpCodeHasItsZooKeeperName() {
        listener.setConfig(PolarisAgentConfig.INSTANCE);
        String getChildren2 = request(ZooDefs.OpCode.getChildren2, new GetChildren2Request("/orders", false));
        assertTrue(getChildren2.startsWith("name=getChildren2 ") && getChildren2.contains(" data={path=/orders} "), getChildren2);
        // An op code without a name here, with a null record, still yields a Zookeeper span with
        // status 0, named "unknown".
        assertTrue(request(10, null).startsWith("name=unknown "));
    }
}
