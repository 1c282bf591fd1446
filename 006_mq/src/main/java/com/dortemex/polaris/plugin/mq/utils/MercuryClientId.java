/*
 * Splits a client id of the form appId_resource_pid_host_index into its parts and builds a short
 * id "pid.index" from them. For example, "app_res_42_h1_3" parses to appId app, resource res, pid
 * 42, host h1 and index 3, with short id "42.3".
 */
package com.dortemex.polaris.plugin.mq.utils;

import java.text.MessageFormat;

public class MercuryClientId {

	private String appId;
	private String resource;
	private int pid;
	private String host;
	private int index;

	/**
	 * Only parse sets this; the constructor leaves it null.
	 */
	private String orginClientId;

	private static final String FORMAT = "{0}.{1}";

	public MercuryClientId(String appId, String resource, int pid, String host, int index) {
		this.appId = appId;
		this.resource = resource;
		this.pid = pid;
		this.host = host;
		this.index = index;
	}

	public String getAppId() {
		return appId;
	}

	public String getResource() {
		return resource;
	}

	public int getPid() {
		return pid;
	}

	public String getHost() {
		return host;
	}

	public int getIndex() {
		return index;
	}

	public String getOrginClientId() {
		return orginClientId;
	}

	/**
	 * The original string is returned unless both pid and index are positive; for example, index 0
	 * returns the full id, or null for a constructed instance.
	 */
	public String getShortClientId() {
		String shortId = orginClientId;
		if ((pid > 0) && (index > 0)) {
			// The numbers are passed as strings so that MessageFormat does not insert grouping, as
			// in "3,158".
			shortId = MessageFormat.format(FORMAT, String.valueOf(pid), String.valueOf(index));
		}
		return shortId;
	}

	public static MercuryClientId parse(String clientId) {
		int index = -1;
		int pid = -1;
		String host = null;
		String appid = null;
		String resource = null;

		int len = clientId.length();

		int part = 5;
		int end = len;
		// The scan runs from the right, so only the last four underscores split the id. Everything
		// left of the fourth one becomes appId, which may therefore contain underscores, while the
		// other four parts may not.
		for (int i = len - 1; i >= 0; i--) {
			char ch = clientId.charAt(i);
			
			if (ch == '_') {
				switch (part) {
				case 5:
					index = Integer.parseInt(clientId.substring(i + 1, end));
					end = i;
					part--;
					break;
				case 4:
					host = clientId.substring(i + 1, end);
					end = i;
					part--;
					break;
				case 3:
					pid = Integer.parseInt(clientId.substring(i + 1, end));
					end = i;
					part--;
					break;
				case 2:
					resource = clientId.substring(i + 1, end);
					// After this, part is 1 and any further underscores fall to default and are
					// ignored.
					appid = clientId.substring(0, i);
					part--;
					break;
				default:
					break;
				}
			}
		}
		// With fewer than three underscores, pid stays -1 and an exception is thrown; non-numeric
		// pid or index text instead fails earlier in parseInt.
		if ((pid < 0) || (index < 0)) {
			throw new RuntimeException("Invalid Client ID format: " + clientId);
		}

		MercuryClientId mercuryClientId = new MercuryClientId(appid, resource, pid, host, index);
		mercuryClientId.orginClientId = clientId;
		return mercuryClientId;
	}

	/**
	 * Parses a sample id and prints its short form, "3158.1".
	 */
	public static void main(String[] args) {
		String id = "int-spring-arch-testbed-provider_arch.canis.createOrder_3158_work-hdfs-test-6_1";
		MercuryClientId parsedClientId = MercuryClientId.parse(id);
		System.out.println("MercuryClientId.main   " + parsedClientId.getShortClientId());
	}
}
