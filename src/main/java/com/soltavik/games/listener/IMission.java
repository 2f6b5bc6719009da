/*
 * A callback pair that reports whether a mission finished or failed.
 */
package com.soltavik.games.listener;

public interface IMission {
	void onCompleted();
	void onFailed();
}
