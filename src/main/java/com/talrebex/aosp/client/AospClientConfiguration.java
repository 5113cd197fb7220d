/*
 * Four int settings with defaults, read through getters and changed through setters. No setter
 * checks its value, so zero or negative numbers are kept as given; AospClientTest uses
 * maxErrorRetry 0 to get a single attempt with no retry.
 */
package com.talrebex.aosp.client;

/**
 * Settings of the pooled HttpClient that each AospClient builds: timeouts in milliseconds, the
 * pool size and how often a failed request is retried.
 */
public class AospClientConfiguration {

	/**
	 * Default 50000 ms, that is 50 s, the same as connectionTimeout.
	 */
	private int socketTimeout = 50000;

	private int connectionTimeout = 50000;

	private int maxConnections = 50;

	// 失败重试次数
	private int maxErrorRetry = 3;

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public int getMaxErrorRetry() {
		return maxErrorRetry;
	}

	public void setMaxErrorRetry(int maxErrorRetry) {
		this.maxErrorRetry = maxErrorRetry;
	}

}
