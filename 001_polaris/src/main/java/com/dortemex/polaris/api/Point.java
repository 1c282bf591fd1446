/*
 * Describes one reported point: name, type, optional data and status, a millisecond timestamp
 * taken at creation, and ordered tags, events and numeric fields. Points come only from the nested
 * Builder, which the trace, event and metric entry points each create fresh and which writes
 * straight into one Point. build hands that same object back, so later builder calls still change
 * it.
 */
package com.dortemex.polaris.api;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 名称：Point<br>
 * 描述：埋点，由 {@link #trace()}、{@link #event()}、{@link #metric()} 构建<br>
 *
 */
public class Point {

	private String name;

	private String type;

	private String data;

	private String status;

	private long timestamp = System.currentTimeMillis();

	private final Map<String, Object> tags = new LinkedHashMap<>();

	private final Map<String, Object> events = new LinkedHashMap<>();

	private final Map<String, Number> fields = new LinkedHashMap<>();

	/**
	 * Private, so points come only from the builders.
	 */
	private Point() {
	}

	public static PointBuilder.TraceBuilder trace() {
		return new Builder();
	}

	public static PointBuilder.EventBuilder event() {
		return new Builder();
	}

	public static PointBuilder.MetricBuilder metric() {
		return new Builder();
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * One point as reported, e.g. "{type=URL.status, name=200, status=0}"; data, tags, events and
	 * fields follow when present.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("{type=").append(type).append(", name=").append(name).append(", status=").append(status);
		if (data != null) {
			sb.append(", data=").append(data);
		}
		if (!tags.isEmpty()) {
			sb.append(", tags=").append(tags);
		}
		if (!events.isEmpty()) {
			sb.append(", events=").append(events);
		}
		if (!fields.isEmpty()) {
			// The timestamp is printed only when at least one field was set.
			sb.append(", fields=").append(fields).append(", timestamp=").append(timestamp);
		}
		return sb.append('}').toString();
	}

	/**
	 * One builder serves the trace, event and metric forms; each setter returns it again.
	 */
	static class Builder implements PointBuilder.TraceBuilder, PointBuilder.EventBuilder, PointBuilder.MetricBuilder {

		private final Point point = new Point();

		@Override
		public Builder name(String name) {
			point.name = name;
			return this;
		}

		@Override
		public Builder type(String type) {
			point.type = type;
			return this;
		}

		@Override
		public Builder data(String data) {
			point.data = data;
			return this;
		}

		@Override
		public Builder status(String status) {
			point.status = status;
			return this;
		}

		@Override
		public Point build() {
			return point;
		}

		@Override
		public Builder withTag(String key, Object value) {
			point.tags.put(key, value);
			return this;
		}

		@Override
		public Builder tags(Map<String, Object> tags) {
			// A null map leaves the tags unchanged; entries whose keys are already present
			// overwrite them.
			if (tags != null) {
				point.tags.putAll(tags);
			}
			return this;
		}

		@Override
		public Builder withEvent(String key, Object value) {
			point.events.put(key, value);
			return this;
		}

		@Override
		public Builder events(Map<String, Object> events) {
			if (events != null) {
				point.events.putAll(events);
			}
			return this;
		}

		@Override
		public Builder timestamp(long timestamp) {
			point.timestamp = timestamp;
			return this;
		}

		@Override
		public Builder count(String name, int count) {
			// count, duration and sum all write to the one fields map, so reusing a name keeps
			// only the last value and its type.
			point.fields.put(name, count);
			return this;
		}

		@Override
		public Builder duration(String name, long duration) {
			point.fields.put(name, duration);
			return this;
		}

		@Override
		public Builder sum(String name, double value) {
			point.fields.put(name, value);
			return this;
		}

		@Override
		public Builder sum(String name, double value, int scale) {
			// new BigDecimal(double) takes the exact binary value, then HALF_UP rounds to scale
			// digits: 0.125 with scale 2 gives 0.13, and 1.23456 gives 1.23. NaN or infinity makes
			// the BigDecimal constructor throw NumberFormatException.
			point.fields.put(name, new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).doubleValue());
			return this;
		}
	}
}
