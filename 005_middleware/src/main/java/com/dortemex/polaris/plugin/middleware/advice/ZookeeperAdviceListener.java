/*
 * Traces ZooKeeper client traffic. In before, a WatchedEvent first argument is logged as a
 * standalone event point with no span. A RequestHeader first argument starts a span named after
 * its op code, as a child of a real active span if there is one, and records the request path read
 * from the third argument. The after callbacks skip any call whose first argument is not a
 * RequestHeader. For the rest they set status on the active span, can attach the throwable, and
 * flush the span.
 */
package com.dortemex.polaris.plugin.middleware.advice;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.plugin.middleware.config.MiddlewareConstants;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.proto.CreateRequest;
import org.apache.zookeeper.proto.DeleteRequest;
import org.apache.zookeeper.proto.ExistsRequest;
import org.apache.zookeeper.proto.GetChildren2Request;
import org.apache.zookeeper.proto.GetChildrenRequest;
import org.apache.zookeeper.proto.GetDataRequest;
import org.apache.zookeeper.proto.RequestHeader;
import org.apache.zookeeper.proto.SetDataRequest;

@Plugin(name = MiddlewareConstants.ZOO_HANDLER_PLUGIN_NAME)
public class ZookeeperAdviceListener implements AdviceListener {
    public static final Logger logger = Logger.getLogger(ZookeeperAdviceListener.class);

    /**
     * Set through setConfig. Only its error-profiling flag is read here.
     */
    private PluginConfig pluginConfig ;

    private String[] opNames = ZooDefs.opNames;


    @Override
    public PluginConfig getConfig() {
        return pluginConfig;
    }
    @Override
    public void setConfig(PluginConfig config) {
        this.pluginConfig = config;
    }

    @Override
    public boolean isWarpArguments() {
        return false;
    }

    @Override
    public boolean isWarpResult() {
        return false;
    }

    @Override
    public void before(Map<String, Object> methodInfo, Object target, Object[] args) {
        try {
            //1. correct aspect or other
            if (args[0] instanceof WatchedEvent){
                WatchedEvent event =(WatchedEvent) args[0];
                String eventType = "Zookeeper."+event.getType().name();
                Point point = Point.event()
                        .type(eventType)
                        .name(event.getState().name())
                        .data(event.getPath())
                        .build();
                Polaris.logPoint(point);
                // No span is started here, which matches the after callbacks: they skip
                // WatchedEvent calls and so flush nothing for them.
                return;
            }
            Span parentSpan = Polaris.activeSpan();
            Span genericSpan = NoopSpan.getInstance();

            // Any other call whose first argument is not a RequestHeader is ignored.
            if (isUnCorrectAspect(target,args))
                return ;

            RequestHeader requestHeader = (RequestHeader)args[0];
            // The header's op code sets both the span name and the request class that the path is
            // read from.
            int type = requestHeader.getType();
            String opName = getOpName(type);
            String frameworkType = "Zookeeper";
            if(parentSpan!=null && !(parentSpan instanceof NoopSpan)){
                genericSpan = Polaris.startWithParent(opName, frameworkType, parentSpan);
            }else{
                genericSpan = Polaris.start(opName, frameworkType);
            }

            // get path
            String requestPath = getRequestPath(args,type);
            // Ops that getRequestPath does not list give a null path, so they and empty paths add
            // no path data.
            if (requestPath!=null && requestPath.length() > 0) {
                genericSpan.withData("path" ,requestPath);
            }
        }catch (Exception e){
            logger.error("ZookeeperAdviceListener.before Error : ",e);
        }
    }

    /**
     * Casts args[2] to the request record that matches the op code and reads its path. Any op code
     * outside the seven listed cases leaves the path null.
     */
    private String getRequestPath(Object[] args,int type){
        String path = null;
        switch (type){
            case ZooDefs.OpCode.create:
                CreateRequest createRequest = (CreateRequest)args[2];
                path = createRequest.getPath();
                break;
            case ZooDefs.OpCode.delete:
                DeleteRequest delRequest = (DeleteRequest)args[2];
                path = delRequest.getPath();
                break;
            case ZooDefs.OpCode.exists:
                ExistsRequest existsRequest = (ExistsRequest)args[2];
                path = existsRequest.getPath();
                break;
            case ZooDefs.OpCode.getChildren2:
                GetChildren2Request getChildrenRequest2 = (GetChildren2Request)args[2];
                path = getChildrenRequest2.getPath();
                break;
            case ZooDefs.OpCode.getChildren:
                GetChildrenRequest getChildrenRequest = (GetChildrenRequest)args[2];
                path = getChildrenRequest.getPath();
                break;
            case ZooDefs.OpCode.getData:
                GetDataRequest dataRequest = (GetDataRequest)args[2];
                path = dataRequest.getPath();
                break;
            case ZooDefs.OpCode.setData:
                SetDataRequest setRequest = (SetDataRequest)args[2];
                path = setRequest.getPath();
                break;
            default:
        }
        return path;
    }

    @Override
    public Object afterReturning(Object target, Object[] args, Object returnObject) {

        // Relies on the span started in before still being the active one. It is flushed in
        // finally unless the call was skipped, since a skipped call started no span.
        Span genericSpan = Polaris.activeSpan();

        try {
            if (isUnCorrectAspect(target,args)) {
                genericSpan = null;
                return returnObject;
            }
            // On success only status "0" is set. This listener records no result.
            if (genericSpan != null && !(genericSpan instanceof NoopSpan)) {
                genericSpan.status("0");
            }
        } catch (Throwable e) {
            logger.error("ZookeeperAdviceListener.afterReturning Error : ",e);
            return returnObject;
        } finally {
            // Runs on every path. After a skip genericSpan is null, so the caller's active span is
            // not flushed.
            Polaris.flush(genericSpan);
        }
        return returnObject;
    }

    @Override
    public void afterThrowing(Object target, Object[] args, Throwable throwable) {

        Span genericSpan = Polaris.activeSpan();

        try {
            // This uses the same skip rule as before, so watcher events and other non-request
            // calls flush nothing.
            if (isUnCorrectAspect(target,args)) {
                genericSpan = null;
                return ;
            }
            if (genericSpan != null && !(genericSpan instanceof NoopSpan)) {
                // profile error
                if (pluginConfig.isProfileError()){
                    genericSpan.withLog(throwable);
                }
                genericSpan.status("ERROR");
            }
        } catch (Throwable e) {
            logger.error("ZookeeperAdviceListener.afterThrowing Error: ",e);
        } finally {
            Polaris.flush(genericSpan);
        }
    }

    /**
     * The name of the ZooDefs.OpCode constant that holds the code, as ZooKeeper names its ops;
     * a code it does not define gives "unknown".
     */
    public String getOpName(int opCode) {

        String opName = "unknown";
        // Scans every public field of ZooDefs.OpCode and reads each static constant with
        // getInt(null). For example, code 4 matches the field named getData, so a data read gives
        // a span named "getData". The loop does not stop at a match.
        for (Field field : ZooDefs.OpCode.class.getFields()) {
            try {
                if (field.getInt(null) == opCode)
                    opName = field.getName();
            } catch (IllegalAccessException e) {
                logger.error("ZookeeperAdviceListener.getOpName Error : ", e);
            }
        }

        return opName;
    }



    private boolean isUnCorrectAspect(Object target,Object[] args){


        // A null or empty argument array has no header to read, so the call is skipped.
        if (args == null || args.length == 0){
            return true;
        }
        if (args[0] instanceof RequestHeader){
            return false;
        }else {
            return true;
        }
    }
}
