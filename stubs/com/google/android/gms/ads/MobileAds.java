package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's start-up (not served here): there is no ad service to reach.
 */
public class MobileAds {

	public static void initialize(Context context, String applicationCode) {
	}
}
