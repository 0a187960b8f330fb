package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request (not served here): there is no ad service to ask.
 */
public class AdRequest {

	public static class Builder {

		public Builder addTestDevice(String device) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
