/*
 * Stand-in for iFlytek's speech SDK (com.iflytek.cloud), which no registry serves: only the members
 * that GIflytekConverter calls. Not iFlytek's code; see stubs/README in the project README.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {
	void onBeginOfSpeech();

	void onEndOfSpeech();

	void onError(SpeechError error);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);

	/** isLast is true on the final part of one recognition. */
	void onResult(RecognizerResult result, boolean isLast);

	void onVolumeChanged(int volume, byte[] data);
}
