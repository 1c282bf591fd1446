package com.dortemex.polaris.status;

import java.util.Map;

/**
 * 状态信息接口
 *
 */
public interface StatusExtension {

	/**
	 * 获取Id
	 *
	 * @return
	 */
	String getId();

	/**
	 * 获取说明
	 *
	 * @return
	 */
	String getDescription();

	/**
	 * 获取属性
	 *
	 * @return
	 */
	Map<String, String> getProperties();

}
