/*
 * Holds one chart data point: a timestamp, a table name, and tag, numeric field and event maps;
 * Lombok generates its accessors and a builder.
 */
package com.dortemex.polaris.api;

import lombok.Builder;
import lombok.Data;

import java.io.Serializable;
import java.util.Map;

/**
 * 名称：Series<br>
 *
 */
@Data
public class Series implements Serializable {

	/**
	 * 起伏图X轴
	 */
	public long timestamp;

	/**
	 * 表名
	 */
	public String measurement;

	/**
	 * 起伏图标签，用于检索和聚合的查询，如系统环境、id、应用模块
	 */
	public Map<String, Object> tags;

	/**
	 * 起伏图Y轴
	 */
	public Map<String, Number> fields;

	/**
	 * 事件
	 */
	public Map<String, Object> events;

	/**
	 * The builder goes through this package-private constructor, which stores the given map
	 * references as they are.
	 */
	@Builder
	Series(long timestamp, String measurement, Map<String, Object> tags, Map<String, Number> fields,
			Map<String, Object> events) {
		this.timestamp = timestamp;
		this.measurement = measurement;
		this.tags = tags;
		this.fields = fields;
		this.events = events;
	}
}
