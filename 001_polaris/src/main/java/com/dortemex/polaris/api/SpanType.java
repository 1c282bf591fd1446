package com.dortemex.polaris.api;

import java.text.MessageFormat;

/**
 * 名称：SpanType<br>
 * 描述：埋点的类型<br>
 *
 */
public enum SpanType {

	/**
	 * DB：数据库端点执行
	 * RPC：RPC组件端点执行
	 * FRAMEWORK：spring等自带框架，主要记录异常
	 * HTTP：HTTP调用
	 * MQ：消息队列
	 * CACHE：记录缓存关键事件（如：查询数据时是否命中，储存key）
	 * SEARCH：Hubble这种的查询
	 */
	DB("SQL"), RPC("Rpc"), FRAMEWORK("Spring"), HTTP("Http"), MQ("Mercury"), CACHE("Cache"), SEARCH("Hubble");

	private String code;

	SpanType(String code) {
		this.code = code;
	}

	/**
	 * MessageFormat pattern that joins the code and the subtype with a dot.
	 */
	private static final String FORMAT = "{0}.{1}";

	/**
	 * 获取类型
	 *
	 * @param subType 子类型 例如region
	 * @return String
	 */
	public String getType(String subType) {
		// For example DB.getType("region") gives "SQL.region" and MQ.getType("x") gives
		// "Mercury.x". A null subType is rendered as the text "null".
		return MessageFormat.format(FORMAT, this.code, subType);
	}
}
