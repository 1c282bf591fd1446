/*
 * Lists the fixed keys for error and batch-point tags; each constant's key, returned by getKey,
 * equals its own name.
 */
package com.dortemex.polaris.api;

public enum Tags {

	/**
	 * error message
	 */
	ERROR_MESSAGE("ERROR_MESSAGE"),
	/**
	 * error cause
	 */
	ERROR_CAUSE("ERROR_CAUSE"),

	BATCH_POINT_TIME("BATCH_POINT_TIME"),

	BATCH_POINT_NAME("BATCH_POINT_NAME"),

	BATCH_POINTS("BATCH_POINTS");

	protected String key;

	Tags(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
