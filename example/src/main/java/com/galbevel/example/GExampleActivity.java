/*
 * Runs the whole round trip from onCreate by chaining listeners, so that each callback starts the
 * next SDK call. The recorder's onStop uploads the file, upload success keeps the URL and
 * downloads it, download success plays it, play completion converts the kept URL, and conversion
 * success sets finished to true. Recorder, upload, download and converter errors go through fail
 * instead. All listeners are set before startRecord opens the chain, and onDestroy releases
 * GVoice.
 */
package com.galbevel.example;

import android.app.Activity;
import android.os.Bundle;

import com.galbevel.sdk.gcloud.listener.IDownloaderListener;
import com.galbevel.sdk.gcloud.listener.IUploaderListener;
import com.galbevel.sdk.gcloud.voice.GVoice;
import com.galbevel.sdk.gcloud.voice.listener.IConverterListener;
import com.galbevel.sdk.gcloud.voice.listener.IPlayerListener;
import com.galbevel.sdk.gcloud.voice.listener.IRecorderListener;

/**
 * What a game does with the SDK: record two seconds (the recorder's own time limit), send it, receive it by its URL, play
 * it, and turn it into words. Every callback is printed with its values.
 */
public class GExampleActivity extends Activity {
	/** null while the chain runs, then whether it reached the words. */
	public static volatile Boolean finished;

	private GVoice voice;
	/**
	 * Kept from the upload callback because the player's onCompleted receives no URL, yet
	 * convertVoiceToWords needs one.
	 */
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		voice = new GVoice();
		voice.initialize(this, 1, 1, 10001L, "example", "1.0");
		voice.enableVoiceToWord("example-appid");
		voice.setRecorderListener(new IRecorderListener() {
			public void onVolume(double volume) { print("录音音量 " + volume); }
			public void onTimeRemain(float seconds) { }
			public void onStart() { print("录音开始"); }
			public void onTimeUp() { print("录音时间到"); }
			public void onError(String errorMsg) { fail("录音错误 " + errorMsg); }

			public void onStop(float seconds, String localPath) {
				print("录音结束 WAV时长=" + seconds + "秒 文件=" + localPath);
				voice.uploadFile(localPath);
			}
		});
		voice.setUploaderListener(new IUploaderListener() {
			public void onSuccess(String file, String fileUrl) {
				print("上传成功 " + file + " URL=" + fileUrl);
				url = fileUrl;
				voice.downloadFile(fileUrl);
			}

			public void onFailed(String file, String error) { fail("上传失败 " + file + " " + error); }
		});
		voice.setDownloaderListener(new IDownloaderListener() {
			public void onSuccess(String fileUrl, String file) {
				print("下载成功 " + fileUrl + " 文件=" + file);
				// Plays by the URL rather than by the local path the downloader just reported, and
				// prints the returned value as milliseconds.
				print("播放时长 " + voice.playVoice(fileUrl) + "毫秒");
			}

			public void onFailed(String fileUrl, String error) { fail("下载失败 " + fileUrl + " " + error); }
		});
		voice.setPlayerListener(new IPlayerListener() {
			public void onStart() { print("播放开始"); }
			public void onPause() { print("播放暂停"); }
			public void onResume() { print("播放恢复"); }
			public void onStop() { print("播放停止"); }
			public void onError(String errorMsg) { print("播放错误 " + errorMsg); }

			public void onCompleted() {
				print("播放完成");
				// url was set before downloadFile was called, so it is present by the time
				// playback completes.
				voice.convertVoiceToWords(url);
			}
		});
		voice.setConverterListener(new IConverterListener() {
			public void onSuccess(String file, String words) {
				print("语音转文字 " + file + " => " + words);
				finished = true;
			}

			public void onError(String file, String error) { fail("语音转文字错误 " + file + " " + error); }
		});
		// Nothing in this file stops the recorder, so this limit is what ends a good recording and
		// leads to onStop; it has to be set before startRecord.
		voice.setRecordMaxTime(2f);
		voice.startRecord();
	}

	@Override
	protected void onDestroy() {
		// Releases the SDK before the Activity's own teardown.
		voice.destroy();
		super.onDestroy();
	}

	private static void print(String line) {
		System.out.println(line);
	}

	/**
	 * Prints first so that the reason appears in the output, then marks the chain as ended without
	 * words.
	 */
	private static void fail(String line) {
		print(line);
		finished = false;
	}
}
