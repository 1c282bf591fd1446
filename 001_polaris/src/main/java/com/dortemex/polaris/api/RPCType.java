/*
 * Lists call styles, each holding a display label returned by getName.
 */
package com.dortemex.polaris.api;

/**
 * 名称：RPCType.java<br>
 * 描述：RPC类型<br>
 *
 */
public enum RPCType {

	/**
	 * 调用方式
	 */
	REST("Rest"), DUBBO("Dubbo");

	String name;

	RPCType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
