/*
 * Traces Dubbo calls on the provider side. `before` starts a span from the RPC context carried
 * with the request and attaches request points. `afterReturning` and `afterThrowing` then add
 * outcome points to whatever span Polaris reports as active and flush it, so they depend on
 * `before` having run for the same call. Each hook checks `RpcContext` and does no tracing on the
 * consumer side. Tracing failures are caught and logged, and the traced call's return value is
 * handed back unchanged.
 */
package com.dortemex.polaris.plugin.rpc.advice.provider;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.support.RpcUtils;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.RPCType;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.api.SpanType;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.context.DefaultSpanContext;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.plugin.rpc.advice.utils.DubboAdviceListenerUtils;
import com.dortemex.polaris.plugin.rpc.advice.utils.RPCHelper;
import com.dortemex.polaris.plugin.rpc.context.tags.DubboConsumerContextTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Plugin(name = "dubbo.provider")
public class DubboProviderAdviceListener implements AdviceListener {

	public static final Logger logger = Logger.getLogger(DubboProviderAdviceListener.class);

	/**
	 * Set through `setConfig`; `afterThrowing` reads it, and while it is null the throwable is
	 * never attached to the span.
	 */
	private PluginConfig pluginConfig;

	@Override
	public PluginConfig getConfig() {
		return pluginConfig;
	}

	public void setConfig(PluginConfig config) {
		this.pluginConfig = config;
	}

	/**
	 * Both wrap flags are false; `afterReturning` hands back `returnObject` itself on every path.
	 */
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
		// Catching `Throwable` keeps any tracing failure from reaching the Dubbo call being
		// traced.
		try {
			Span genericSpan = createTrace(target, args);
			// Points are built only for a real span; a null or `NoopSpan` result from
			// `createTrace` skips the point work entirely.
			if (genericSpan != null && !(genericSpan instanceof NoopSpan)) {
				List<Point> points = buildBeforePoints(target, args);
				genericSpan.withPoints(points);
			}
		} catch (Throwable e) {
			logger.error("DubboProviderAdviceListener.before Error : ", e);
		}
	}

	@Override
	public Object afterReturning(Object target, Object[] args, Object returnObject) {
		RpcContext rpcContext = RpcContext.getContext();
		// Consumer-side calls return at once and flush nothing.
		if (rpcContext.isConsumerSide()) {
			return returnObject;
		}
		Span genericSpan = Polaris.activeSpan();
		// Starting from `NoopSpan` gives the `finally` block a non-null span even when the early
		// return below fires, which flushes the no-op span rather than the active one.
		Span defaultSpan = NoopSpan.getInstance();
		try {
			if (genericSpan == null || (genericSpan instanceof NoopSpan)) {
				return returnObject;
			}
			// A non-no-op span that is not a `DefaultSpan` fails this cast; the catch logs it and
			// `finally` flushes the `NoopSpan` instead.
			defaultSpan = (DefaultSpan) genericSpan;
			List<Point> points = buildAfterPoints(target, args, returnObject);
			defaultSpan.withPoints(points);
		} catch (Throwable e) {
			logger.error("DubboProviderAdviceListener.afterReturning Error : ", e);
		} finally {
			// Flushing in `finally` ends the span even when building points throws.
			Polaris.flush(defaultSpan);
		}
		return returnObject;
	}

	@Override
	public void afterThrowing(Object target, Object[] args, Throwable throwable) {
		RpcContext rpcContext = RpcContext.getContext();
		if (rpcContext.isConsumerSide())
			return;
		Span genericSpan = Polaris.activeSpan();
		Span defaultSpan = NoopSpan.getInstance();
		try {
			if (genericSpan == null || (genericSpan instanceof NoopSpan)) {
				return;
			}
			defaultSpan = (DefaultSpan) genericSpan;
			PluginConfig pluginConfig = getConfig();
			// The throwable goes into the span log only when a config is present and error
			// profiling is on; the error points and the `ERROR` status are added either way.
			if (pluginConfig != null && pluginConfig.isProfileError()) {
				if (throwable != null) {
					defaultSpan.withLog(throwable);
				}
			}
			List<Point> points = buildThrownPoints(target, args, throwable);
			defaultSpan.withPoints(points);
			defaultSpan.status("ERROR");
		} catch (Throwable e) {
			logger.error("DubboProviderAdviceListener.afterThrowing Error: ", e);
		} finally {
			Polaris.flush(defaultSpan);
		}
	}

	/**
	 * Returns `NoopSpan` unless the call is provider side and the carried map exists and is
	 * traceable; the span is named from `getRequestMethodInfo` with type `Service`.
	 */
	private Span createTrace(Object target, Object[] args) {
		Span dubboSpan = NoopSpan.getInstance();
		RpcContext rpcContext = RpcContext.getContext();
		if (rpcContext.isProviderSide()) {
			Map<String, Object> carryItemMap = extractCarryItemMap(target, args);
			if (carryItemMap != null && Polaris.isTraceable(carryItemMap)) {
				String requestMethodInfo = getRequestMethodInfo();
				if (carryItemMap.size() > 0) {
					dubboSpan = Polaris.startWithParent(requestMethodInfo, "Service",
							new DefaultSpanContext(carryItemMap));
					dubboSpan.context().initRpcProvider(carryItemMap);
					// Up to three trace points are added, one for each of the root id, parent id
					// and request id keys present in the map; absent keys add nothing.
					Object rootMsgId = carryItemMap.get("x-polaris-cat-root-id");
					if (rootMsgId != null) {
						Point rootMsgIdTrace = Point.trace().type("Polaris.RootId").name(String.valueOf(rootMsgId))
								.status("0").build();
						dubboSpan.withPoint(rootMsgIdTrace);
					}
					Object parentMsgId = carryItemMap.get("x-polaris-cat-parent-id");
					if (parentMsgId != null) {
						Point parentMsgIdTrace = Point.trace().type("Polaris.ParentId")
								.name(String.valueOf(parentMsgId)).status("0").build();
						dubboSpan.withPoint(parentMsgIdTrace);
					}
					Object requestMsgId = carryItemMap.get("RequestID");
					if (requestMsgId != null) {
						Point requestIdTrace = Point.trace().type("Polaris.RequstId")
								.name(String.valueOf(requestMsgId)).status("0").build();
						dubboSpan.withPoint(requestIdTrace);
					}
				} else {
					dubboSpan = Polaris.start(requestMethodInfo, "Service");
				}
			}
		}
		return dubboSpan;
	}

	/**
	 * Yields at most five points: app, client, optional port, group and RPC type. On the consumer
	 * side, or if an exception is caught, the list may be empty or partial.
	 */
	private List<Point> buildBeforePoints(Object target, Object[] args) {
		List<Point> points = new ArrayList<>(6);
		try {
			RpcContext context = RpcContext.getContext();
			if (context.isConsumerSide()) {
				return points;
			}

			String appId = PolarisAgentConfig.INSTANCE.getAppId();
			String remoteAddr = context.getRemoteHost();
			Map<String, Object> contextTags = extractCarryItemMap(target, args);

			String remoteApp = null;
			// `remoteApp` is the consumer app carried in the map, falling back to this agent's own
			// app id. If the map itself is null it stays null and the `Service.app` point is built
			// with a null name.
			if (contextTags != null) {
				contextTags.put("x-polaris-provider-app", appId);
				if (contextTags.get("x-polaris-consumer-app") != null) {
					remoteApp = String.valueOf(contextTags.get("x-polaris-consumer-app"));
				}
				if (remoteApp == null) {
					remoteApp = appId;
				}
			}
			Point app = Point.event().type("Service.app").name(remoteApp).status("0").build();
			points.add(app);

			Point server = Point.event().type("Service.client").name(remoteAddr).status("0").build();
			points.add(server);
			int remotePort = context.getRemotePort();
			// The port point is skipped when `getRemotePort` is zero or negative.
			if (remotePort > 0) {
				Point port = Point.event().type("Service.Port").name(String.valueOf(remotePort)).status("0").build();
				points.add(port);
			}
			String dubboGroup = getDubboGroup();
			Point group = Point.event().name(dubboGroup).type("Dubbo.Group").status("0").build();
			points.add(group);

			Point rpcType = Point.trace().type(SpanType.RPC.name()).name(RPCType.DUBBO.getName()).status("0").build();
			points.add(rpcType);
		} catch (Throwable e) {
			logger.error("DubboProviderAdviceListener.buildBeforePoints error! ", e);
		}
		return points;
	}

	/**
	 * Produces exactly one `Dubbo.ProviderStatus` point on the provider side and sets the span
	 * status to match; otherwise it returns an empty list.
	 */
	private List<Point> buildAfterPoints(Object target, Object[] args, Object returnObject) {
		List<Point> points = new ArrayList<>(2);
		Span dubboSpan = Polaris.activeSpan();
		if (dubboSpan == null || (dubboSpan instanceof NoopSpan)) {
			return points;
		}
		try {
			RpcContext context = RpcContext.getContext();
			URL url = context.getUrl();
			if (!context.isConsumerSide()) {
				Point rstPoint = Point.event().type("Dubbo.ProviderStatus").build();
				RpcInvocation invocation = DubboAdviceListenerUtils.parseArgs(args,
						RpcInvocation.class);
				String appId = PolarisAgentConfig.INSTANCE.getAppId();
				// Adds this provider's app id to the invocation attachments. A null invocation
				// from `parseArgs` would throw here, be caught, and yield an empty list.
				invocation.getAttachments().put("x-polaris-provider-app", appId);
				// Only a synchronous call returning a `Result` has its outcome inspected. For
				// example, an async invocation, or a return value that is not a `Result`, is
				// recorded as `DUBBO_ASYNC_KNOWN` with status `0`.
				if (!RpcUtils.isAsync(url, invocation) && returnObject instanceof Result) {
					Result result = (Result) returnObject;
					if (result.hasException()) {
						Throwable throwable = result.getException();
						rstPoint = DubboAdviceListenerUtils.buildThrownPoint(throwable, "Dubbo.ProviderStatus");
						dubboSpan.status("ERROR");
					} else {
						rstPoint.setName("DUBBO_SUCCESS");
						rstPoint.setStatus("0");
						dubboSpan.status("0");
					}
				} else {
					rstPoint.setName("DUBBO_ASYNC_KNOWN");
					rstPoint.setStatus("0");
					dubboSpan.status("0");
				}
				points.add(rstPoint);
				return points;
			}
		} catch (Exception e) {
			logger.error("DubboProviderAdviceListener.buildAfterPoints error! ", e);
		}
		return points;
	}

	/**
	 * Returns one error point on the provider side and an empty list otherwise.
	 */
	private List<Point> buildThrownPoints(Object target, Object[] args, Throwable throwable) {
		List<Point> points = new ArrayList<>(1);
		try {
			RpcContext context = RpcContext.getContext();
			if (context.isProviderSide()) {
				Point point = DubboAdviceListenerUtils.buildThrownPoint(throwable, "Dubbo.ProviderStatus");
				points.add(point);
			}
		} catch (Exception e) {
			logger.error("DubboProviderAdviceListener.buildThrownPoints error! ", e);
		}
		return points;
	}

	/**
	 * Ignores `target` and `args`; the carried items come from the current thread's `RpcContext`
	 * through `DubboConsumerContextTags`.
	 */
	private Map<String, Object> extractCarryItemMap(Object target, Object[] args) {
		RpcContext rpcContext = RpcContext.getContext();
		return RPCHelper.RPCContext(DubboConsumerContextTags.INSTANCE, rpcContext);
	}

	/**
	 * Keeps only the simple interface name: interface `com.example.OrderService` with method
	 * `create` gives `OrderService.create`. A name with no dot gives `lastIndexOf` -1, so index 0
	 * keeps the whole name.
	 */
	private String getRequestMethodInfo() {
		RpcContext context = RpcContext.getContext();
		URL url = context.getUrl();
		String serviceInterface = url.getServiceInterface();
		String className = serviceInterface.substring(serviceInterface.lastIndexOf('.') + 1);
		return className + "." + context.getMethodName();
	}

	/**
	 * Falls back to `default` when the URL has no `group` parameter.
	 */
	private String getDubboGroup() {
		URL url = RpcContext.getContext().getUrl();
		return url.getParameter("group", "default");
	}
}
