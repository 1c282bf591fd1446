package com.dortemex.polaris;

import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.api.Tracer;
import com.dortemex.polaris.context.SpanContext;
import com.dortemex.polaris.noop.NoopTracer;
import com.dortemex.polaris.spi.impl.DefaultTracerFactoryProvider;

import java.util.Map;
import java.util.logging.Logger;

/**
 * 名称：Polaris<br>
 * 描述：Polaris - monitor工具类<br>
 *
 */
public class Polaris {

	/**
	 * Shared JDK logger; it only warns when tracer setup fails, so callers get no exception from
	 * that failure.
	 */
	public static final Logger logger = Logger.getLogger(Polaris.class.getName());

	// 实例化Tracer对象
	private static Tracer tracer = NoopTracer.getInstance();

	static {
		// Throwable rather than Exception is caught so linkage and init errors also fall back to
		// the no-op tracer. An error escaping a static initializer would make every later use of
		// Polaris throw NoClassDefFoundError.
		try {
			tracer = DefaultTracerFactoryProvider.getInstance().create().get();
		} catch (Throwable e) {
			tracer = NoopTracer.getInstance();
			logger.warning("Polaris tracer init error!");
		}
	}

	/**
	 * True means trace. Null, an empty map or a missing key all trace, and only the String "0"
	 * under the key keeps tracing. For example "1", "true" or Integer 0 all disable it.
	 */
	public static boolean isTraceable(Map<String, Object> attachments) {
		if (attachments == null || attachments.size() == 0) {
			return true;
		} else {
			Object object = attachments.get("x-polaris-do-not-trace");
			return object == null ? true : "0".equals(object);
		}
	}

	/**
	 * 创建一个新的Span
	 *
	 * @param name
	 *            埋点名字
	 * @param type
	 *            埋点类型
	 * @return
	 */
	public static Span start(String name, String type) {
		// Defaults autoclose to true.
		return start(name, type, true);
	}

	/**
	 * 创建一个新的Span
	 *
	 * @param name
	 *            埋点名字
	 * @param type
	 *            埋点类型
	 * @param timestamp
	 *            开始时间 微秒
	 * @return
	 */
	public static Span startWithTimestamp(String name, String type, Long timestamp) {
		// timestamp is a boxed Long in microseconds. A null argument throws NullPointerException
		// when it unboxes into withStartTimestamp(long).
		return getTracer().buildSpan(name).withType(type).withStartTimestamp(timestamp).autoClose(true).start();
	}

	/**
	 * 创建一个新的Span
	 *
	 * @param name
	 *            埋点名字
	 * @param type
	 *            埋点类型
	 * @param duration
	 *            当前执行时间 毫秒
	 * @return
	 */
	public static Span startWithDuration(String name, String type, Long duration) {
		// duration is in milliseconds, not microseconds like the start timestamp. A null Long
		// throws NullPointerException on unboxing.
		return getTracer().buildSpan(name).withType(type).withDuration(duration).autoClose(true).start();
	}

	/**
	 * 创建一个新的Span
	 *
	 * @param name
	 *            埋点名字
	 * @param type
	 *            埋点类型
	 * @param autoclose
	 *            自动关闭span
	 * @return
	 */
	public static Span start(String name, String type, boolean autoclose) {
		return getTracer().buildSpan(name).withType(type).autoClose(autoclose).start();
	}

	public static Span startWithParent(String name, String type, Span parentSpan) {
		return startWithParent(name, type, parentSpan, true);
	}

	/**
	 * 创建一个新的Span，采用对应的存在的父级spanContext上下文
	 *
	 * @param name
	 *            埋点名字
	 * @param type
	 *            埋点类型
	 * @param parentSpan
	 *            父级span
	 * @param autoclose
	 *            自动关闭span
	 * @return
	 */
	public static Span startWithParent(String name, String type, Span parentSpan, boolean autoclose) {
		return getTracer().buildSpan(name).withType(type).asChildOf(parentSpan).autoClose(autoclose).start();
	}

	public static Span startWithParent(String name, String type, SpanContext parentContext) {
		return startWithParent(name, type, parentContext, true);
	}

	/**
	 * 创建一个新的Span，采用对应的存在的父级spanContext上下文
	 *
	 * @param name
	 *            埋点名字
	 * @param type
	 *            埋点类型
	 * @param parentContext
	 *            父spanContext
	 * @param autoclose
	 *            自动关闭span
	 * @return
	 */
	public static Span startWithParent(String name, String type, SpanContext parentContext, boolean autoclose) {
		return getTracer().buildSpan(name).withType(type).asChildOf(parentContext).autoClose(autoclose).start();
	}

	public static Span forkWithParent(String name, String type, SpanContext parentContext) {
		return forkWithParent(name, type, parentContext, true);
	}

	/**
	 * 创建一个新的Span，采用对应的存在的父级spanContext上下文 子线程使用
	 *
	 * @param name
	 *            埋点名字
	 * @param type
	 *            埋点类型
	 * @param parentContext
	 *            父SpanContext
	 * @param autoclose
	 *            自动关闭span
	 * @return
	 */
	public static Span forkWithParent(String name, String type, SpanContext parentContext, boolean autoclose) {
		// Same as startWithParent, except doFork() marks the span for use on a child thread.
		return getTracer().buildSpan(name).doFork().withType(type).asChildOf(parentContext).autoClose(autoclose).start();
	}

	public static Span forkWithParent(String name, String type, Span parentSpan) {
		return forkWithParent(name, type, parentSpan, true);
	}

	/**
	 * 创建一个新的Span，采用对应的存在的父级spanContext上下文 子线程使用
	 *
	 * @param name
	 *            埋点名字
	 * @param type
	 *            埋点类型
	 * @param parentSpan
	 *            父span
	 * @param autoclose
	 *            自动关闭span
	 * @return
	 */
	public static Span forkWithParent(String name, String type, Span parentSpan, boolean autoclose) {
		return getTracer().buildSpan(name).doFork().withType(type).asChildOf(parentSpan).autoClose(autoclose).start();
	}

	/**
	 * 记录异常
	 *
	 * @param message
	 *            消息
	 * @param cause
	 *            异常堆栈信息
	 */
	public static void logError(String message, Throwable cause) {
		getTracer().reportError(message, cause);
	}

	/**
	 * 记录异常
	 *
	 * @param cause
	 *            异常堆栈信息
	 */
	public static void logError(Throwable cause) {
		// Delegates with an empty message rather than null.
		logError("", cause);
	}

	/**
	 * 埋点打印日志
	 *
	 * @param point
	 */
	public static void logPoint(Point point) {
		getTracer().reportPoint(point);
	}

	/**
	 * 获取当前线程激活的Span
	 *
	 * @return
	 */
	public static Span activeSpan() {
		return getTracer().activeSpan();
	}

	/**
	 * 手动上报span
	 *
	 * @param span
	 */
	public static void flush(Span span) {
		getTracer().reportSpan(span);
	}

	public static String createMessageId() {
		return getTracer().createMessageId();
	}

	public static String createRpcServerId(String domain) {
		return getTracer().createRpcServerId(domain);
	}

	public static String getCurrentMessageId() {
		return getTracer().getCurrentMessageId();
	}

	/**
	 * Every static method reads the tracer through here, so all of them use the no-op fallback if
	 * setup failed.
	 */
	public static Tracer getTracer() {
		return tracer;
	}

}
