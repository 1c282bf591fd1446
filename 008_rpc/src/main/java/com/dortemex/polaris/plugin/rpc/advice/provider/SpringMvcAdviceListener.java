/*
 * Supplies the `ProviderAdviceListener` hooks for Spring MVC requests, with the servlet request at
 * `args[0]` and the response at `args[1]`. `createTrace` continues the caller's trace when tracing
 * headers are present, or starts a new one otherwise, and then injects the span context back into
 * the request. `buildBeforePoints` collects the forwarded-for chain, caller app, caller address
 * and response status, and sets provider headers on the response. The other point builders return
 * null.
 */
package com.dortemex.polaris.plugin.rpc.advice.provider;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.context.DefaultSpanContext;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.rpc.ProviderAdviceListener;
import com.dortemex.polaris.plugin.rpc.advice.utils.RPCHelper;
import com.dortemex.polaris.plugin.rpc.context.tags.HttpServerHeaderTags;
import com.dortemex.polaris.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Plugin(name = "mvc")
public class SpringMvcAdviceListener extends ProviderAdviceListener {

	public static final Logger logger = Logger.getLogger(SpringMvcAdviceListener.class);

	public static final String X_FORWARDED_FOR = "X-Forwarded-For";

	private PluginConfig pluginConfig;

	@Override
	public PluginConfig getConfig() {
		return pluginConfig;
	}

	public void setConfig(PluginConfig config) {
		this.pluginConfig = config;
	}

	@Override
	protected Span createTrace(Object target, Object[] args) {
		// The cast assumes the first argument is an `HttpServletRequest`; any other type throws
		// before a span is started.
		HttpServletRequest request = (HttpServletRequest) args[0];
		Span httpSpan = NoopSpan.getInstance();
		Map<String, Object> carryItemMap = extractCarryItemMap(target, args);

		if (carryItemMap != null && Polaris.isTraceable(carryItemMap)) {
			String uri = getRequestMethodInfo(target, args);
			// A non-empty header map yields a child span plus a `RequestID` trace point when that
			// header exists; an empty one yields a new root span.
			if (carryItemMap.size() > 0) {
				httpSpan = Polaris.startWithParent(uri, "URL", new DefaultSpanContext(carryItemMap));
				httpSpan.context().initRpcProvider(carryItemMap);
				if (carryItemMap != null && carryItemMap.get("RequestID") != null) {
					Point requestId = Point.trace().type("RequestID")
							.name(String.valueOf(carryItemMap.get("RequestID"))).status("0").build();
					httpSpan.withPoint(requestId);
				}
			} else {
				httpSpan = Polaris.start(uri, "URL");
			}
			// A no-op span has no `DefaultSpanContext` to extract, so it is returned before the
			// cast.
			if (httpSpan instanceof NoopSpan) {
				return httpSpan;
			}
			DefaultSpanContext context = (DefaultSpanContext) httpSpan.context();
			Map<String, Object> orionMap = context.extract();
			HttpServerHeaderTags.INSTANCE.injectTags(request, orionMap);
		}
		return httpSpan;
	}

	@Override
	protected Point buildParams(Object target, Object[] args) {
		return null;
	}

	@Override
	protected Point buildReturnObject(Object target, Object[] args, Object returnObject) {
		return null;
	}

	@Override
	public List<Point> buildBeforePoints(Object target, Object[] args) {
		List<Point> points = new ArrayList<>(16);
		try {
			HttpServletRequest request = (HttpServletRequest) args[0];
			HttpServletResponse response = (HttpServletResponse) args[1];
			String xfx = request.getHeader(X_FORWARDED_FOR);
			if (xfx != null && xfx.length() > 0) {
				Point xfxData = Point.trace().name(xfx).type("X-Forwarded-For").status("0").build();
				points.add(xfxData);
			}

			String appId = PolarisAgentConfig.INSTANCE.getAppId();
			response.setHeader("x-polaris-provider-app", appId);
			String addr = PolarisAgentConfig.INSTANCE.getAgentId();
			response.setHeader("x-polaris-provider-addr", addr);

			// With no `x-polaris-consumer-app` header, the caller is reported as this agent's own
			// app id.
			String remoteApp = request.getHeader("x-polaris-consumer-app");
			if (remoteApp == null) {
				remoteApp = appId;
			}
			Point app = Point.event().type("Service.app").name(remoteApp).status("0").build();
			points.add(app);

			String remoteAddr = null;
			String consumerAddr = request.getHeader("x-polaris-consumer-addr");
			if (consumerAddr != null && consumerAddr.length() > 0) {
				String[] split = consumerAddr.split(":");
				if (split != null && split.length > 0) {
					remoteAddr = split[0];
				}
			} else {
				remoteAddr = HttpUtils.getRemoteAddr(request);
			}
			Point server = Point.event().type("Service.client").name(remoteAddr).status("0").build();
			points.add(server);

			Point status = Point.event().type("URL.status").name(String.valueOf(response.getStatus())).status("0")
					.build();
			points.add(status);
		} catch (Throwable e) {
			logger.error("SpringMvcAdviceListener error! ", e);
		}
		return points;
	}

	public List<Point> buildAfterPoints(Object target, Object[] args, Object returnObject) {
		return null;
	}

	public List<Point> buildThrownPoints(Object target, Object[] args, Throwable throwable) {
		return null;
	}

	@Override
	public Map<String, Object> extractCarryItemMap(Object target, Object[] args) {
		HttpServletRequest request = (HttpServletRequest) args[0];
		return RPCHelper.<HttpServletRequest>RPCContext(HttpServerHeaderTags.INSTANCE,
				request);
	}

	/**
	 * Unlike the Jersey variant, trailing slashes are kept: `POST` on `/users/` gives
	 * `[POST]:/users/`.
	 */
	protected String getRequestMethodInfo(Object target, Object[] args) {
		HttpServletRequest request = (HttpServletRequest) args[0];
		StringBuilder sb = new StringBuilder(64);
		sb.append("[").append(request.getMethod()).append("]:").append(request.getRequestURI());
		return sb.toString();
	}
}
