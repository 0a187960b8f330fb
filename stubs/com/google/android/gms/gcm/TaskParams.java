package com.google.android.gms.gcm;

/**
 * Replacement for the task scheduler's task parameters (play-services-gcm is not served here).
 */
public class TaskParams {

	private final String tag;

	public TaskParams(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}
