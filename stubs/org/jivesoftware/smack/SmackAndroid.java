package org.jivesoftware.smack;

import android.content.Context;

/**
 * The Android glue of Smack (not served with Smack 3.2.1). init loads Smack's configuration, which
 * registers the providers of smack and smackx, before the app changes any of them.
 */
public class SmackAndroid {

	private static SmackAndroid instance;

	private SmackAndroid() {
		SmackConfiguration.getVersion();
	}

	public static synchronized SmackAndroid init(Context context) {
		if (instance == null)
			instance = new SmackAndroid();
		return instance;
	}
}
