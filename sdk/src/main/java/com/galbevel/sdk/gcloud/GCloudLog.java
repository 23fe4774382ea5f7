/*
 * Logs every SDK message under the single "GCloud" tag, gated by one static switch that starts
 * off.
 */
package com.galbevel.sdk.gcloud;

import android.util.Log;

/**
 * SDK日志. d, i and w show only while debug is on (GCloud.setLogDebug); errors always show.
 */
public class GCloudLog {

	private static final String TAG = "GCloud";
	/**
	 * Static, so setDebug from any caller changes logging for every caller in the process.
	 */
	private static boolean isDebug = false;

	public static void setDebug(boolean flag){
		isDebug=flag;
	}

	public static void d(String msg){
		if(isDebug)Log.d(TAG,msg);
	}

	public static void i(String msg){
		if(isDebug)Log.i(TAG,msg);
	}

	public static void w(String msg){
		if(isDebug)Log.w(TAG,msg);
	}

	public static void e(String msg){
		Log.e(TAG,msg);
	}

	public static void e(String msg,Throwable tr){
		Log.e(TAG,msg,tr);
	}
}
