/*
 * Deprecated listener whose hooks record nothing: `before` and `afterThrowing` are empty, and
 * `afterReturning` returns the result it was given. `getRequestMethodInfo` builds a `[METHOD]:uri`
 * label, but none of the hooks in this class call it.
 */
package com.dortemex.polaris.plugin.rpc.advice.provider;

import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.plugin.advice.AdviceListener;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

@Deprecated
public class WebFilterAdviceListener implements AdviceListener {
	public static final Logger logger = Logger.getLogger(WebFilterAdviceListener.class);

	private PluginConfig pluginConfig;

	@Override
	public PluginConfig getConfig() {
		return pluginConfig;
	}

	public void setConfig(PluginConfig config) {
		this.pluginConfig = config;
	}

	public boolean isWarpArguments() {
		return false;
	}

	public boolean isWarpResult() {
		return false;
	}

	public void before(Map<String, Object> methodInfo, Object target, Object[] args) {
	}

	public Object afterReturning(Object target, Object[] args, Object returnObject) {
		return returnObject;
	}

	public void afterThrowing(Object target, Object[] args, Throwable throwable) {
	}

	/**
	 * For example, `GET` on `/health` gives `[GET]:/health`; the URI is used exactly as the
	 * request reports it.
	 */
	protected String getRequestMethodInfo(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder(64);
		sb.append("[").append(request.getMethod()).append("]:").append(request.getRequestURI());
		return sb.toString();
	}
}
