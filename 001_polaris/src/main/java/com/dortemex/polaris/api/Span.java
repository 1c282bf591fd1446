package com.dortemex.polaris.api;

import com.dortemex.polaris.context.SpanContext;

import java.util.List;
import java.util.Map;

/**
 * 名称：Span<br>
 * 描述：最基础的埋点对象<br>
 *
 */
public interface Span extends Cloneable {

	/**
	 * 设置当前Span开始时间
	 *
	 * @param startTimeMicroseconds
	 */
	public void setStartTimeMicroseconds(long startTimeMicroseconds);

	/**
	 * 设置当前Span结束时间
	 *
	 * @param endTimeMicroseconds
	 */
	public void setEndTimeMicroseconds(long endTimeMicroseconds);

	/**
	 * 返回span上下文对象
	 *
	 * @return SpanContext
	 */
	SpanContext context();

	/**
	 * 设置当前Span开始时间
	 *
	 * @param timestamp 开始时间 微秒
	 */
	void withStartTimestamp(long timestamp);

	/**
	 * 设置当前Span执行时间
	 *
	 * @param duration 当前执行时间 毫秒
	 */
	void withDuration(long duration);

	/**
	 * 设置Span追踪
	 *
	 * @param point
	 */
	void withPoint(Point point);

	/**
	 * 设置Span追踪, 不忽略极限阈值(少量)
	 *
	 * @param point
	 */
	void withRawPoint(Point point);

	/**
	 * 设置Span追踪，批量埋点
	 *
	 * @param points
	 */
	void withPoints(List<Point> points);

	/**
	 * 添加自定义数据
	 *
	 * @param key
	 * @param value
	 */
	void withData(String key, Object value);

	/**
	 * 添加自定义标签
	 *
	 * @param key
	 * @param value
	 */
	void withTag(String key, Object value);

	/**
	 * 添加自定义标签
	 *
	 * @param tags
	 */
	void withTags(Map<String, ?> tags);

	/**
	 * 记录日志
	 *
	 * @param event   事件描述
	 * @param cause 事件的说明/描述
	 */
	void withLog(String event, Throwable cause);

	/**
	 * 记录日志
	 *
	 * @param throwable
	 */
	void withLog(Throwable throwable);

	/**
	 * 当前span状态
	 *
	 * @param status SUCCESS， FAILED
	 */
	void status(String status);

	/**
	 * 当前span是否为异步执行
	 *
	 * @return
	 */
	boolean isAsync();

	/**
	 * 异步执行的时候，fork出一个新的Span出来
	 *
	 * @return
	 */
	Span fork();

	/**
	 * 子线程内函数执行结束标记
	 *
	 * @param complete
	 */
	void setComplete(boolean complete);

	/**
	 * Reflects setComplete, which marks that the function running on a child thread has ended.
	 */
	boolean isComplete();

	/**
	 * 当前span结束
	 */
	void finish();

	/**
	 * Whether this span was chosen for sampling, as opposed to Builder.isSampled(), which asks
	 * before a span exists.
	 */
	boolean isSampled();

	/**
	 * Units are mixed here: start timestamps are in microseconds and durations are in
	 * milliseconds. Call doFork() for spans used on a child thread.
	 */
	interface Builder {

		/**
		 * 采用父子关系
		 *
		 * @param parent
		 * @return
		 */
		Builder asChildOf(Span parent);

		/**
		 * 采用父子关系
		 *
		 * @param parent
		 * @return
		 */
		Builder asChildOf(SpanContext parent);

		/**
		 * 当前Span开始执行时间
		 *
		 * @param timestamp 开始时间 微秒
		 * @return
		 */
		Builder withStartTimestamp(long timestamp);

		/**
		 * 当前Span执行时间
		 *
		 * @param duration 执行时间 毫秒
		 * @return
		 */
		Builder withDuration(long duration);

		/**
		 * 设置埋点类型
		 *
		 * @param name 类型名称
		 */
		Builder withType(String name);

		/**
		 * 标识当前埋点，采用fork上下文
		 *
		 * @return
		 */
		Builder doFork();

		/**
		 * 是否自动关闭span
		 *
		 * @param autoclose
		 */
		Builder autoClose(boolean autoclose);

		/**
		 * 创建Span
		 *
		 * @return Span
		 */
		Span start();

		/**
		 * 是否采样
		 *
		 * @return
		 */
		boolean isSampled();
	}
}
