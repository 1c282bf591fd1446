/*
 * Holds the library version as constants; getVersionNumber joins them with dots, giving
 * "1.2.3.RELEASE" for these values.
 */
package com.dortemex.polaris;

/**
 * 名称：VERSION<br>
 * 描述：VERSION版本号
 *
 */
public final class VERSION {

	public static final int MajorVersion = 1;
	public static final int MinorVersion = 2;
	public static final int RevisionVersion = 3;
	public static final Stage STAGE = Stage.RELEASE;

	public enum Stage {

		SNAPSHOT, ALPHA, BETA, RC, GA, RELEASE
	}

	/**
	 * 获取Polaris版本号
	 *
	 * @return
	 */
	public static String getVersionNumber() {
		// The stage appends by its enum name, so changing STAGE changes the suffix.
		return MajorVersion + "." + MinorVersion + "." + RevisionVersion + "." + STAGE;
	}
}
