package com.google.android.gms.gcm;

/**
 * Replacement for the task scheduler's periodic task (play-services-gcm is not served here): the
 * service to run, its tag and its period in seconds. Flex, persistence, network and charging
 * needs are taken and not used: the task runs every period while the app's process lives.
 */
public class PeriodicTask {

	final Class<? extends GcmTaskService> service;
	final String tag;
	final long period;
	final boolean updateCurrent;

	PeriodicTask(Builder b) {
		service = b.service;
		tag = b.tag;
		period = b.period;
		updateCurrent = b.updateCurrent;
	}

	public static class Builder {
		Class<? extends GcmTaskService> service;
		String tag;
		long period;
		boolean updateCurrent;

		public Builder setService(Class<? extends GcmTaskService> service) {
			this.service = service;
			return this;
		}

		public Builder setPeriod(long seconds) {
			period = seconds;
			return this;
		}

		public Builder setFlex(long seconds) {
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public Builder setPersisted(boolean persisted) {
			return this;
		}

		public Builder setUpdateCurrent(boolean updateCurrent) {
			this.updateCurrent = updateCurrent;
			return this;
		}

		public Builder setRequiredNetwork(int network) {
			return this;
		}

		public Builder setRequiresCharging(boolean charging) {
			return this;
		}

		public PeriodicTask build() {
			if (service == null || tag == null || period <= 0)
				throw new IllegalArgumentException("A periodic task needs a service, a tag and a period");
			return new PeriodicTask(this);
		}
	}
}
