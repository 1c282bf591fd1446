/*
 * Holds one traced operation: its name and type, a wall-clock start in milliseconds, a
 * System.nanoTime start and end for the duration, ordered data, tags and points, and an async
 * flag. Status, completion and logged errors are not kept here but passed to the
 * DefaultSpanContext, so everyone holding that context sees the same values. finish fixes the end.
 * getDuration then measures from start to end, or to now while the span is unfinished, unless
 * withDuration gave an explicit value.
 */
package com.dortemex.polaris.api;

import com.dortemex.polaris.context.DefaultSpanContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 名称：DefaultSpan<br>
 * 描述：记录埋点的Span，由 Polaris.flush 结束并上报<br>
 *
 */
public class DefaultSpan implements Span {

	private final DefaultSpanContext spanContext;

	private String spanName;

	private String type;

	/**
	 * 开始时间，毫秒
	 */
	private long timestamp = System.currentTimeMillis();

	/**
	 * 开始与结束的 System.nanoTime()
	 */
	private long startTimeMicroseconds = System.nanoTime();

	/**
	 * Zero means not finished yet; finish and getDuration both rely on that.
	 */
	private long endTimeMicroseconds;

	/**
	 * 执行时间，毫秒；未设置时由开始与结束时间得出
	 */
	private long duration = -1;

	/**
	 * Insertion order is kept; a repeated key replaces its value in place.
	 */
	private final Map<String, Object> data = new LinkedHashMap<>();

	private final Map<String, Object> tags = new LinkedHashMap<>();

	private final List<Point> points = new ArrayList<>();

	private boolean async;

	public DefaultSpan(DefaultSpanContext spanContext) {
		this.spanContext = spanContext;
	}

	public String getSpanName() {
		return spanName;
	}

	public void setSpanName(String spanName) {
		this.spanName = spanName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getStartTimeMicroseconds() {
		return startTimeMicroseconds;
	}

	public long getDuration() {
		// Any explicit value of zero or more wins, including 0; only the initial -1 falls through
		// to the clock.
		if (duration >= 0) {
			return duration;
		}
		// Nanoseconds become milliseconds with truncation: start 5,000,000,000 and end
		// 5,250,900,000 give 250,900,000 / 1,000,000 = 250. While unfinished, the current nanoTime
		// stands in for the end, so the value grows between calls.
		long end = endTimeMicroseconds != 0 ? endTimeMicroseconds : System.nanoTime();
		return (end - startTimeMicroseconds) / 1000000L;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public Map<String, Object> getTags() {
		return tags;
	}

	public List<Point> getPoints() {
		return points;
	}

	public void addPoint(Point point) {
		withPoint(point);
	}

	public DefaultSpanContext getSpanContext() {
		return spanContext;
	}

	public String getStatus() {
		return spanContext.getStatus();
	}

	public void setStatus(String status) {
		status(status);
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	@Override
	public void setStartTimeMicroseconds(long startTimeMicroseconds) {
		this.startTimeMicroseconds = startTimeMicroseconds;
	}

	@Override
	public void setEndTimeMicroseconds(long endTimeMicroseconds) {
		this.endTimeMicroseconds = endTimeMicroseconds;
	}

	@Override
	public DefaultSpanContext context() {
		return spanContext;
	}

	@Override
	public void withStartTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public void withDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * A null point is skipped.
	 */
	@Override
	public void withPoint(Point point) {
		if (point != null) {
			points.add(point);
		}
	}

	@Override
	public void withRawPoint(Point point) {
		withPoint(point);
	}

	/**
	 * A null list, and null points in it, are skipped.
	 */
	@Override
	public void withPoints(List<Point> points) {
		if (points != null) {
			for (Point point : points) {
				withPoint(point);
			}
		}
	}

	@Override
	public void withData(String key, Object value) {
		data.put(key, value);
	}

	@Override
	public void withTag(String key, Object value) {
		tags.put(key, value);
	}

	@Override
	public void withTags(Map<String, ?> tags) {
		if (tags != null) {
			this.tags.putAll(tags);
		}
	}

	@Override
	public void withLog(String event, Throwable cause) {
		spanContext.withLog(event, cause);
	}

	@Override
	public void withLog(Throwable throwable) {
		// With no message, the log entry is just the throwable's toString.
		spanContext.withLog(null, throwable);
	}

	@Override
	public void status(String status) {
		spanContext.status(status);
	}

	@Override
	public boolean isAsync() {
		return async;
	}

	/**
	 * A span to hand to another thread: same name, type and trace ids, not started or active.
	 */
	@Override
	public Span fork() {
		// The fresh context copies the message, parent and root ids, the request id and the tags;
		// status, logs and completion start at their defaults (no status, no logs, complete).
		DefaultSpanContext forkedContext = new DefaultSpanContext(null);
		forkedContext.copyParentTrace(spanContext);
		DefaultSpan forked = new DefaultSpan(forkedContext);
		forked.setSpanName(spanName);
		forked.setType(type);
		// The fork is marked async, and its timing begins at its own construction, not the
		// parent's.
		forked.setAsync(true);
		return forked;
	}

	@Override
	public void setComplete(boolean complete) {
		spanContext.setComplete(complete);
	}

	@Override
	public boolean isComplete() {
		return spanContext.isComplete();
	}

	/**
	 * Fixes the end time; later calls keep the first one.
	 */
	@Override
	public void finish() {
		if (endTimeMicroseconds == 0) {
			endTimeMicroseconds = System.nanoTime();
		}
	}

	@Override
	public boolean isSampled() {
		return spanContext.isSampled();
	}
}
