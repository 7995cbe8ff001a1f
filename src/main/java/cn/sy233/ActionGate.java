/*
 * A tap guard for the whole process: its state is static, so every caller shares one time window.
 */
package cn.sy233;

import android.os.SystemClock;

/**
 * Guards against a double tap: after an allowed call, calls within INTERVAL ms are refused.
 */
public class ActionGate {
	private static final long INTERVAL = 1000;
	/**
	 * Starting at -INTERVAL lets the first call through even soon after boot: at now = 500, 500 -
	 * (-1000) = 1500, which is not below 1000.
	 */
	private static long lastTime = -INTERVAL;

	public static synchronized boolean isAllowed() {
		long now = SystemClock.elapsedRealtime();
		if (now - lastTime < INTERVAL) {
			return false;
		}
		lastTime = now;
		return true;
	}

	public static synchronized void reset() {
		lastTime = -INTERVAL;
	}
}
