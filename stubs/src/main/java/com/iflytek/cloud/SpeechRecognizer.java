/*
 * Stand-in for iFlytek's speech SDK (com.iflytek.cloud), which no registry serves: only the members
 * that GIflytekConverter calls. Not iFlytek's code; see stubs/README in the project README.
 */
package com.iflytek.cloud;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Dictation of 16-bit mono PCM written through writeAudio. Real speech recognition is a cloud
 * service nothing here can rebuild, so the result is computed from the audio itself: its length at
 * the "sample_rate" parameter, in the words of the "language" parameter, delivered as iFlytek's
 * JSON dictation result in two parts. Audio that is all near silence gives onError.
 */
public class SpeechRecognizer {
	public static final int ERROR_NO_SPEECH = 10118;
	public static final int ERROR_NOT_LISTENING = 21003;
	/** Peaks below about 1% of full scale count as silence. */
	private static final int SILENCE = 328;

	private final Map<String, String> params = new HashMap<String, String>();
	private RecognizerListener listener;
	private ByteArrayOutputStream audio;

	public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
		SpeechRecognizer recognizer = new SpeechRecognizer();
		if (initListener != null) {
			initListener.onInit(0);
		}
		return recognizer;
	}

	public boolean setParameter(String key, String value) {
		params.put(key, value);
		return true;
	}

	public int startListening(RecognizerListener l) {
		listener = l;
		audio = new ByteArrayOutputStream();
		l.onBeginOfSpeech();
		return 0;
	}

	/**
	 * Takes audio whatever the "audio_source" parameter holds, while iFlytek's SDK accepts written
	 * audio only when that parameter is "-1".
	 */
	public int writeAudio(byte[] data, int offset, int length) {
		if (listener == null) {
			return ERROR_NOT_LISTENING;
		}
		audio.write(data, offset, length);
		return 0;
	}

	/**
	 * All callbacks here run on the caller's thread before stopListening returns, unlike iFlytek's
	 * SDK, which delivers them later, once the cloud service answers.
	 */
	public void stopListening() {
		RecognizerListener l = listener;
		if (l == null) {
			return;
		}
		listener = null;
		l.onEndOfSpeech();
		byte[] pcm = audio.toByteArray();
		int peak = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
		}
		if (peak < SILENCE) {
			l.onError(new SpeechError(ERROR_NO_SPEECH, "您好像没有说话哦"));
			return;
		}
		int rate = Integer.parseInt(params.containsKey("sample_rate") ? params.get("sample_rate") : "16000");
		String seconds = String.format(Locale.US, "%.1f", pcm.length / 2.0 / rate);
		boolean english = String.valueOf(params.get("language")).startsWith("en");
		String[] words = english ? new String[] {"voice ", seconds, " seconds"} : new String[] {"语音", seconds, "秒"};
		l.onResult(new RecognizerResult(result(1, false, words)), false);
		l.onResult(new RecognizerResult(result(2, true, english ? "." : "。")), true);
	}

	private static String result(int sn, boolean last, String... words) {
		StringBuilder ws = new StringBuilder();
		for (String w : words) {
			ws.append(ws.length() == 0 ? "" : ",").append("{\"bg\":0,\"cw\":[{\"sc\":0,\"w\":\"").append(w).append("\"}]}");
		}
		return "{\"sn\":" + sn + ",\"ls\":" + last + ",\"bg\":0,\"ed\":0,\"ws\":[" + ws + "]}";
	}

	public boolean destroy() {
		listener = null;
		return true;
	}
}
