/*
 * Reads this process's deployment identity: the environment id and app id come from JVM system
 * properties, with the app id falling back to app.name in META-INF/app.properties, and getLocalIp
 * picks an IPv4 address from the network interfaces.
 */
package com.dortemex.polaris.utils;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Properties;

public class EnvironmentUtils {
	
	private static final String UNSET = "unset";
	private static final String SYSTEM_ENV_KEY = "java._environment_";
	private static final String SYSTEM_APP_ID_KEY = "java._appid_";
	private static final String PROPERTIES_FILE = "/META-INF/app.properties";
	
	public static boolean isUnset(String value) {
		// Null, empty, or unset in any letter case all count as unset.
		if (value == null || value.length() == 0) {
			return true;
		}
		return UNSET.equalsIgnoreCase(value);
	}
	
	/**
	 * 加载环境标识
	 * 
	 * @return
	 */
	public static String getEnvironment() {
		return System.getProperty(SYSTEM_ENV_KEY);
	}

	public static String getAppId() {
		String appId = System.getProperty(SYSTEM_APP_ID_KEY);
		if (appId == null || appId.length() == 0) {
			// Only a missing or empty property triggers the resource lookup, which may itself
			// return null.
			appId = loadAppName();
		}
		return appId;
	}

	/**
	 * The first site-local IPv4 address of this machine, else its first non-loopback one, else
	 * 127.0.0.1.
	 */
	public static String getLocalIp() {
		String found = null;
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// A 4-byte raw address is IPv4, so IPv6 and loopback addresses are skipped.
					if (address.getAddress().length != 4 || address.isLoopbackAddress()) {
						continue;
					}
					if (address.isSiteLocalAddress()) {
						return address.getHostAddress();
					}
					if (found == null) {
						found = address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		// Any failure while enumerating interfaces falls through to the address found so far, or
		// to the loopback default.
		return found == null ? "127.0.0.1" : found;
	}

	/**
	 * 加载应用名称.
	 * 
	 * @return
	 */
	public static String loadAppName() {
		String appName = null;
		InputStream in = null;
		// The context class loader is tried first, then this class's own; load errors leave the
		// result null, and the stream is closed in finally either way.
		try {
			in = Thread.currentThread().getContextClassLoader().getResourceAsStream(EnvironmentUtils.PROPERTIES_FILE);
			if (in == null) {
				in = EnvironmentUtils.class.getResourceAsStream(EnvironmentUtils.PROPERTIES_FILE);
			}
			if (in != null) {
				Properties prop = new Properties();
				prop.load(in);
				appName = prop.getProperty("app.name");
			}
		}catch (Exception e) {
		}finally{
			if(in != null){
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return appName;
	}
}
