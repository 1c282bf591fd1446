package com.dortemex.polaris.api;

/**
 * 名称：CAT<br>
 * 描述：CAT相关方法
 *
 */
@Deprecated
public interface CatIface {

	/**
	 * 开启cat调试功能
	 */
	void enable();
}
