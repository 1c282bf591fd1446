package com.dortemex.polaris.api;

import com.dortemex.polaris.context.ScopeManager;
import com.dortemex.polaris.reporter.Reporter;
import com.dortemex.polaris.trace.TracerFactory;

import java.io.Closeable;

/**
 * Closeable, so close() may throw IOException and callers must handle it.
 */
public interface Tracer extends Closeable {

	/**
	 * 获取tracer的应用名称
	 *
	 * @return String 应用名称
	 */
	String getAppId();

	/**
	 * 获取tracer的实例标识id
	 *
	 * @return String 实例标识id
	 */
	String getAgentId();

	/**
	 * 获取polaris版本号
	 * @return String polaris版本号
	 */
	String getVersion();

	/**
	 * 生成messageId
	 *
	 * @return
	 */
	String createMessageId();

	/**
	 * 生成对应的server端应用id
	 *
	 * @param domain
	 * @return
	 */
	String createRpcServerId(String domain);

	/**
	 * 获取当前messageId
	 *
	 * @return String
	 */
	String getCurrentMessageId();

	/**
	 * 获取当前线程激活的Span
	 *
	 * @return
	 */
	Span activeSpan();

	/**
	 * 上报span
	 *
	 * @param span span对象
	 */
	void reportSpan(Span span);

	/**
	 * 日志打印
	 *
	 * @param point point对象
	 */
	void reportPoint(Point point);

	/**
	 * 异常信息打印
	 *
	 * @param message message对象
	 * @param throwable
	 */
	void reportError(String message, Throwable throwable);

	/**
	 * Tracks which span is active per thread and backs activeSpan().
	 */
	ScopeManager getScopeManager();

	/**
	 * The single entry point for creating spans. All Polaris.start and fork helpers go through
	 * this builder.
	 */
	Span.Builder buildSpan(String name);

	TracerFactory getObjectFactory();

	Reporter getReporter();

}
