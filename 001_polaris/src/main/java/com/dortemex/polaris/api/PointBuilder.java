package com.dortemex.polaris.api;

import java.util.Map;

/**
 * 名称：PointBuilder<br>
 * 描述：构建一个PointBuilder对象<br>
 *
 */
public interface PointBuilder {

	/**
	 * Holds numeric fields for one point. count takes an int, duration takes milliseconds as a
	 * long, and sum takes a double.
	 */
	interface MetricBuilder extends BaseBuilder {

		/**
		 * 时间戳
		 *
		 * @param timestamp
		 * @return MetricBuilder
		 */
		MetricBuilder timestamp(long timestamp);

		/**
		 * 起伏图标签
		 *
		 * @param tags
		 * @return MetricBuilder
		 */
		MetricBuilder tags(Map<String, Object> tags);

		/**
		 * 计数
		 * @param name 字段名称
		 * @param count 计数
		 * @return MetricBuilder
		 */
		MetricBuilder count(String name, int count);

		/**
		 * 耗时
		 * @param name 字段名称
		 * @param duration 毫秒
		 * @return MetricBuilder
		 */
		MetricBuilder duration(String name, long duration);

		/**
		 * 总的值
		 * @param name 字段名称
		 * @param value 值
		 * @return MetricBuilder
		 */
		MetricBuilder sum(String name, double value);

		/**
		 *
		 * @param name 字段名称
		 * @param value 值
		 * @param scale 精度
		 * @return MetricBuilder
		 */
		MetricBuilder sum(String name, double value, int scale);

	}

	/**
	 * Tag-only builder. Tags are the dimensions used for search and aggregation, not measured
	 * values.
	 */
	interface TraceBuilder extends BaseBuilder {

		/**
		 * 起伏图标签，用于检索和聚合的查询，如系统环境、id、应用模块
		 *
		 * @param key
		 * @param value
		 * @return TraceBuilder
		 */
		TraceBuilder withTag(String key, Object value);

		/**
		 * 起伏图标签，用于检索和聚合的查询，如系统环境、id、应用模块
		 *
		 * @param tags
		 * @return TraceBuilder
		 */
		TraceBuilder tags(Map<String, Object> tags);

	}

	interface HeartBeatBuilder extends BaseBuilder {

		/**
		 * 起伏图标签，用于检索和聚合的查询，如系统环境、id、应用模块
		 *
		 * @param key
		 * @param value
		 * @return HeartBeatBuilder
		 */
		HeartBeatBuilder withTag(String key, Object value);

		/**
		 * 起伏图标签，用于检索和聚合的查询，如系统环境、id、应用模块
		 *
		 * @param tags
		 * @return HeartBeatBuilder
		 */
		HeartBeatBuilder tags(Map<String, Object> tags);

	}

	/**
	 * Adds named events with arbitrary values rather than tags or numeric fields.
	 */
	interface EventBuilder extends BaseBuilder {

		/**
		 * 添加事件
		 *
		 * @param key
		 * @param value
		 * @return EventBuilder
		 */
		EventBuilder withEvent(String key, Object value);

		/**
		 * 添加事件
		 *
		 * @param events
		 * @return EventBuilder
		 */
		EventBuilder events(Map<String, Object> events);

	}

	/**
	 * These setters return BaseBuilder, not the subtype. Call withTag, tags, count and similar
	 * methods before name/type/data/status, or the chain loses access to them.
	 */
	interface BaseBuilder {

		/**
		 * 名称
		 *
		 * @param name
		 * @return BaseBuilder
		 */
		BaseBuilder name(String name);

		/**
		 * 类型
		 *
		 * @param type
		 * @return BaseBuilder
		 */
		BaseBuilder type(String type);

		/**
		 * 业务数据
		 *
		 * @param data
		 * @return BaseBuilder
		 */
		BaseBuilder data(String data);

		/**
		 * SUCCESS， FAILED
		 *
		 * @param status
		 * @return BaseBuilder
		 */
		BaseBuilder status(String status);

		/**
		 * 构建Point对象
		 *
		 * @return Point对象
		 */
		Point build();
	}

}
