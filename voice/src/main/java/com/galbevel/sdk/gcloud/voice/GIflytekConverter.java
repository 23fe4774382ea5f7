/*
 * Converts a recorded audio file to text with the iFlytek speech recognizer and reports the text
 * or an error to an IConverterListener on the UI thread. The constructor registers the SDK
 * utility, initialize creates and configures the recognizer once, and run, executed as a Runnable,
 * reads the file past its 44-byte header, writes it to the recognizer and collects results through
 * a per-run listener. The file name comes from setFile or convert, and initialize must come before
 * run. A static busy flag, shared by every instance, rejects a second run while one is still in
 * progress.
 */
package com.galbevel.sdk.gcloud.voice;

import android.content.Context;
import android.os.Bundle;

import com.galbevel.sdk.gcloud.GCloudLog;
import com.galbevel.sdk.gcloud.voice.listener.IConverterListener;
import com.galbevel.sdk.thread.GThreadPool;
import com.galbevel.sdk.utils.GJsonParser;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class GIflytekConverter implements IConverter, Runnable {

	/**
	 * Static, so one conversion at a time across all instances; run sets it, and it is cleared on
	 * the last result, on a recognizer error, on a nonzero writeAudio return, on an exception, or
	 * by initialize.
	 */
	private static boolean isConverting;
	
	private SpeechRecognizer speechRecognizer = null;
	private Context context;
	private String fileName;
	
	private IConverterListener listener = null;
	
	private SpeechUtility speechUtility = null;
	
	public GIflytekConverter(Context c, String appid) {
		this.context = c;
		// The SDK takes its settings as a "key=value" string, so the id is passed as "appid=" plus
		// the value; destroy releases this utility.
		speechUtility = SpeechUtility.createUtility(context, "appid="+ appid);
		Setting.setShowLog(false);
	}
	public void setFile(String fileName) {
		this.fileName = fileName;
	}
	@Override
	public void setListener(IConverterListener l) {
		this.listener = l;
	}
	/**
	 * The listener is captured first so a later setListener call cannot affect this delivery.
	 */
	private void onConvertError(final String url, final String err) {
		final IConverterListener flistener = listener;
		if(flistener == null) {
			return;
		}
		GThreadPool.runOnUiThread(context, new Runnable() {
			@Override
			public void run() {
				flistener.onError(url, err);
			}
		});
	}
	/**
	 * Same pattern as onConvertError: the listener is read once, nothing happens when none is set,
	 * and the call is posted to the UI thread.
	 */
	private void onConvertSuccess(final String url, final String result) {
		final IConverterListener flistener = listener;
		if(flistener == null) {
			return;
		}
		GThreadPool.runOnUiThread(context, new Runnable() {
			@Override
			public void run() {
				flistener.onSuccess(url, result);
			}
		});
	}
	private InitListener mInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			GCloudLog.d("SpeechRecognizer init() code = " + code);
		}
	};
	@Override
	public boolean initialize() {
		// The recognizer is built only once per instance, so a repeated initialize keeps the
		// configured recognizer and only clears the busy flag; audio reaches it through writeAudio
		// in run, and the file data must match the 8000 sample rate set here.
		if(speechRecognizer == null) {
			speechRecognizer = SpeechRecognizer.createRecognizer(context, mInitListener);
			speechRecognizer.setParameter("timeout", "10000");
			speechRecognizer.setParameter("domain", "iat");
			speechRecognizer.setParameter("accent", "mandarin");
			speechRecognizer.setParameter("language", "zh_cn");
			speechRecognizer.setParameter("audio_source", "-1");
			speechRecognizer.setParameter("asr_ptt", "1");
			speechRecognizer.setParameter("sample_rate", "8000");
            speechRecognizer.setParameter("result_type","json");
		}
		isConverting = false;
		return true;
	}
	@Override
	public void destroy() {
		if(speechRecognizer != null) {
			speechRecognizer.destroy();
		}
		if(speechUtility != null) {
			speechUtility.destroy();
		}
	}
	@Override
	public boolean convert(String file) {
		// Only records the file name and returns false; recognition happens when run executes.
		fileName = file;
		return false;
	}
	@Override
	public void setVoiceLanguage(String language) {
		// Before initialize there is no recognizer, so the language is not stored anywhere and
		// only a warning is logged.
		if(speechRecognizer != null) {
			speechRecognizer.setParameter("language", language);
			GCloudLog.d("speechRecognizer setVoiceLanguage to " + language);
		}else{
			GCloudLog.w("speechRecognizer is not initilized!");
		}	
	}

	
	@Override
	public void run() {
		// The rejected call reports the error under the current fileName and leaves the running
		// conversion's flag untouched.
		if(isConverting) {
			onConvertError(fileName, "请等待前一个语音转换结束！！");
			return;
		}
		isConverting = true;
		
		// Each run builds a fresh listener, so convertResult starts empty and text from an earlier
		// file never carries over; partial results are appended until isLast.
		RecognizerListener reListener = new  RecognizerListener(){
			String convertResult = "";
			@Override
			public void onBeginOfSpeech() {
			}
			@Override
			public void onEndOfSpeech() {
				GCloudLog.d("convert onEndOfSpeech");
			}
			@Override
			public void onError(SpeechError error) {
				GCloudLog.d("convert error :" + error.getPlainDescription(true) );
				onConvertError(fileName, error.getPlainDescription(true) );
				isConverting = false;
			}
			@Override
			public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			}
			@Override
			public void onResult(RecognizerResult result, boolean isLast) {
				convertResult += getRecognizerStr(result);
				if(isLast) {
					GCloudLog.d("convert result :" + convertResult );
					isConverting = false;
					onConvertSuccess(fileName, convertResult);
				}
			}
			@Override
			public void onVolumeChanged(int volume , byte[] data) {
			}
		};
		try{
			// A file shorter than 44 bytes gives readFile a negative array size, which throws and
			// lands in the catch below.
			byte[] data = readFile(fileName);
			GCloudLog.d("writeAudio fileName :" + fileName );
			GCloudLog.d("writeAudio data length :" + data.length);
			// startListening must come before writeAudio, and stopListening ends the input; on the
			// success path the busy flag stays set until onResult with isLast or onError fires.
			speechRecognizer.startListening(reListener);
			int ret = speechRecognizer.writeAudio(data, 0, data.length);
			if(ret != 0) {//错误
				speechRecognizer.stopListening();
				GCloudLog.d("writeAudio error :" + ret );
				onConvertError(fileName, "writeAudio error :" + ret);
				isConverting = false;
			}else {
				speechRecognizer.stopListening();
				GCloudLog.d("convert voice to word end" );
			}
		}catch(Exception e) {
			e.printStackTrace();
			GCloudLog.d("Converter发送语音" + fileName + "失败:" + e.toString());
			onConvertError(fileName, "Converter发送语音异常:" + e.toString());
			isConverting = false;
		}
	}
	/**
	 * The array is sized from available() minus the 44 header bytes, which are skipped before
	 * reading; a 16044-byte file yields 16000 bytes of audio.
	 */
	public byte[] readFile(String filename) throws IOException {
		byte[] buffer = null;
        InputStream in = new FileInputStream(new File(filename));
        try {
            buffer = new byte[in.available()-44]; // 声明存放音频内容的数组，跳过44字节的文件头
            in.skip(44);
            in.read(buffer); // 读取音频 
        } finally {
            if (in != null) { 
                in.close(); // 关闭输入流 
            }
        }
		return buffer;
	}
	/**
	 * 将数组分割
	 * 
	 * @param src
	 *            源数组
	 * @param bufLength
	 *            要分割的长度
	 * @param sp
	 *            分割长度
	 * @return 分割后的数组列表
	 */
	public ArrayList<byte[]> splitBuffer(byte[] src, int bufLength, int sp) {
		ArrayList<byte[]> desArray = new ArrayList<byte[]>();

		// Only the first bufLength bytes of src are split; bad sizes, null input or a src shorter
		// than bufLength give an empty list.
		if (sp <= 0 || bufLength <= 0 || src == null || src.length < bufLength)
			return desArray;

		int surplusLength = 0; // 剩余的长度
		int beginIndex = 0; // 开始的位置

		// Example with bufLength 10 and sp 4: chunks of 4 bytes at 0 and 4, then the remaining 2
		// bytes at 8, after which beginIndex reaches 10 and the loop ends.
		while (beginIndex < bufLength) {
			surplusLength = bufLength - beginIndex;
			if (sp < surplusLength) { // 剩余要分割的部分长度 大于
										// 要截取的长度时，以截取的长度分割，否则，直接添加进
				byte[] sdata = new byte[sp];
				System.arraycopy(src, beginIndex, sdata, 0, sp);

				desArray.add(sdata);
				beginIndex += sp;
			} else // sp >= surplusLength
			{
				byte[] sdata = new byte[surplusLength];
				System.arraycopy(src, beginIndex, sdata, 0, surplusLength);

				desArray.add(sdata);
				beginIndex += surplusLength;
			}
		}

		return desArray;
	}
    public String getRecognizerStr(RecognizerResult results) {
    	// The text is taken out of the result JSON by GJsonParser, while sn is read separately;
    	// optString gives an empty string when sn is absent, and a parse failure leaves it null.
    	String text = GJsonParser.parseIatResult(results.getResultString());
	 
    	String sn = null;
    	// 读取json结果中的sn字段
    	try {
    		JSONObject resultJson = new JSONObject(results.getResultString());
    		sn = resultJson.optString("sn");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	 
    	// The map only ever holds this one entry, so the returned string equals text.
    	Map<String, String> mResults = new LinkedHashMap<String, String>();
		
    	mResults.put(sn, text);
		
    	StringBuffer resultBuffer = new StringBuffer();
    	for (String key : mResults.keySet()) {
    		resultBuffer.append(mResults.get(key));
    	}
    	return resultBuffer.toString();
    }
}
