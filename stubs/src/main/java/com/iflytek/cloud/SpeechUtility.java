/*
 * Stand-in for iFlytek's speech SDK (com.iflytek.cloud), which no registry serves: only the members
 * that GIflytekConverter calls. Not iFlytek's code; see stubs/README in the project README.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

	/** params such as "appid=123"; the cloud service is not reached, so any appid is taken. */
	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility();
	}

	public boolean destroy() {
		return true;
	}
}
