package org.jivesoftware.smack;

/**
 * The Android glue of Smack (not served with Smack 3.2.1): a connection configuration for a given
 * host, port and service. Smack's own configuration does the work.
 */
public class AndroidConnectionConfiguration extends ConnectionConfiguration {

	public AndroidConnectionConfiguration(String host, int port, String serviceName) {
		super(host, port, serviceName);
	}
}
