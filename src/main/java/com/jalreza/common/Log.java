/*
 * Sends messages, and throwables with their stack traces, to Android's log under one fixed tag, at
 * debug or error level.
 */
package com.jalreza.common;

public class Log
{
	private static final String TAG = "AdstirVideoReward";

	public static void d(String message) { android.util.Log.d(TAG, message); }

	public static void d(Throwable e) { android.util.Log.d(TAG, e.toString(), e); }

	public static void e(String message) { android.util.Log.e(TAG, message); }

	public static void e(Throwable e) { android.util.Log.e(TAG, e.toString(), e); }
}
