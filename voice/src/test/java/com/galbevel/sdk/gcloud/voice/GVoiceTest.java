/*
 * Runs GVoice end to end under Robolectric against a GVoiceServer on loopback. setUp starts the
 * server, points the JVM's HTTP proxy properties at its HTTP port, and initializes a GVoice, then
 * waits until it has an upload server address. Every listener callback is appended to events as a
 * string, and the tests assert on that log. They poll with waitFor, which also idles the main
 * looper so that posted callbacks run. Recording, upload, download and playback, conversion
 * through the stub recognizer, stream muting and old-file cleanup each get their own test, and
 * tearDown destroys the voice and stops the server.
 */
package com.galbevel.sdk.gcloud.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;

import com.galbevel.sdk.gcloud.listener.IDownloaderListener;
import com.galbevel.sdk.gcloud.listener.IUploaderListener;
import com.galbevel.sdk.gcloud.voice.listener.IConverterListener;
import com.galbevel.sdk.gcloud.voice.listener.IPlayerListener;
import com.galbevel.sdk.gcloud.voice.listener.IRecorderListener;
import com.galbevel.stubs.GDevice;
import com.galbevel.stubs.GVoiceServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GVoiceTest {
	private GVoiceServer server;
	private Activity activity;
	private GVoice voice;
	/** Every callback as "name value", in the order it arrived. */
	private final List<String> events = new ArrayList<>();

	/**
	 * Shared by the recording tests and the GMediaRecorder test; each callback appends one entry,
	 * so a test clears events before acting if it is to see only its own callbacks.
	 */
	private final IRecorderListener recorderListener = new IRecorderListener() {
		public void onVolume(double v) { events.add("volume " + v); }
		public void onTimeRemain(float s) { events.add("remain " + s); }
		public void onStart() { events.add("start"); }
		public void onStop(float s, String path) { events.add("stop " + s + " " + path); }
		public void onError(String msg) { events.add("error " + msg); }
		public void onTimeUp() { events.add("timeup"); }
	};

	@Before
	public void setUp() throws Exception {
		GDevice.install();
		// Port 0 lets both sockets take free ports, which getHttpPort and getTcpPort then report.
		server = new GVoiceServer(0, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getHttpPort()));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		voice = startVoice();
	}

	@After
	public void tearDown() throws Exception {
		// The voice is destroyed while the server is still up, and the server goes last.
		voice.destroy();
		server.stop();
	}

	/** Only lets the test wait until the upload server's address is there. */
	static class Voice extends GVoice {
		boolean hasServer() {
			return CloudIP != null;
		}
	}

	private String dir() {
		return activity.getFilesDir() + "/GCloud/Voice/";
	}

	private GVoice startVoice() throws Exception {
		Voice v = new Voice();
		// Each call builds a separate GVoice; receiveAndPlayAMessage uses a second one as the
		// receiver.
		assertTrue(v.initialize(activity, 7, 3, 10001L, "testgame", "1.0"));
		v.setRecorderListener(recorderListener);
		waitFor(v::hasServer);
		return v;
	}

	/**
	 * Polls for up to 15 seconds; each round idles the Robolectric main looper so that callbacks
	 * posted to it run, then sleeps 10 ms. A condition still false after the deadline fails the
	 * test with "timed out", and an exception thrown by the condition propagates.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Matches either the name alone or the name followed by a space, so "stop" finds "stop 1.5
	 * /path" but not a longer word that starts with "stop"; gives the first match, or null.
	 */
	private String event(String name) {
		for (String e : events) {
			if (e.equals(name) || e.startsWith(name + " ")) {
				return e;
			}
		}
		return null;
	}

	/** Records for about the given time; gives the AMR path that onStop reported. */
	private String record(long millis) throws Exception {
		events.clear();
		assertTrue(voice.startRecord());
		assertTrue(voice.isRecording());
		long end = System.currentTimeMillis() + millis;
		// Waiting through waitFor rather than sleeping keeps the main looper running during the
		// recording, so volume and remain callbacks can arrive.
		waitFor(() -> System.currentTimeMillis() >= end);
		assertTrue(voice.stopRecord());
		waitFor(() -> event("stop") != null);
		// onStop is logged as "stop seconds path", so the third field is the path.
		return event("stop").split(" ")[2];
	}

	/**
	 * Reads the data size from a 44-byte WAV header: it is the 4 bytes at offset 40,
	 * little-endian, hence reverseBytes after RandomAccessFile's big-endian readInt.
	 */
	private static int wavDataSize(String wav) throws Exception {
		try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
			f.seek(40);
			return Integer.reverseBytes(f.readInt());
		}
	}

	@Test
	public void recordWritesWavAndAmrWithCallbacks() throws Exception {
		String amr = record(1500);
		assertFalse(voice.isRecording());
		assertEquals("start", events.get(0));
		assertNotNull(event("remain"));
		// At least one volume above 0.2 must have been reported, so the recorded input can't be
		// silent.
		assertTrue(events.stream().anyMatch(e -> e.startsWith("volume ") && Double.parseDouble(e.substring(7)) > 0.2));
		float seconds = Float.parseFloat(event("stop").split(" ")[1]);
		// The range around the 1.5 s wait allows for start and stop delays.
		assertTrue("recorded " + seconds, seconds > 1.2 && seconds < 2.0);
		String wav = amr.replace(".amr", ".wav");
		// The file is exactly the header plus the data, so nothing follows the data.
		assertEquals(wavDataSize(wav) + 44, new File(wav).length());
		// 16000 data bytes per reported second, within 1: a report of 1.5 s needs 24000 bytes.
		assertEquals(seconds * 16000, wavDataSize(wav), 1);
		byte[] head = Arrays.copyOf(Files.readAllBytes(new File(amr).toPath()), 6);
		assertArrayEquals("#!AMR\n".getBytes(), head);
		// The "#!AMR\n" magic plus one GDevice.FRAME_BYTES frame for each whole 320 PCM bytes (160
		// 16-bit samples, one 20 ms AMR-NB frame at 8 kHz); 24000 bytes give 75 frames, and any
		// partial frame is not counted.
		assertEquals(6 + wavDataSize(wav) / 320 * GDevice.FRAME_BYTES, new File(amr).length());
	}

	@Test
	public void recordShorterThanMinimumIsAnErrorAndMaxTimeStopsIt() throws Exception {
		voice.setRecordMinTime(1f);
		events.clear();
		voice.startRecord();
		waitFor(() -> events.contains("start"));
		// Stopping just after start is below the 1 s minimum, so stopRecord fails and the error
		// callback carries the too-short message.
		assertFalse(voice.stopRecord());
		waitFor(() -> event("error") != null);
		assertEquals("error 录音时间过短", event("error"));

		voice.setRecordMinTime(0.1f);
		// With no stopRecord call, the 0.5 s maximum alone must end the recording, giving timeup
		// and then stop.
		voice.setRecordMaxTime(0.5f);
		events.clear();
		voice.startRecord();
		waitFor(() -> event("stop") != null);
		assertTrue(events.contains("timeup"));
		assertFalse(voice.isRecording());
	}

	@Test
	public void cancelRecordRemovesTheWorkingFiles() throws Exception {
		voice.startRecord();
		voice.cancelRecord();
		// No waitFor here, so both working files must already be gone when cancelRecord returns.
		assertFalse(voice.isRecording());
		assertFalse(new File(dir(), GAudioRecorder.REC_NAME).exists());
		assertFalse(new File(dir(), GAudioRecorder.COM_NAME).exists());
	}

	/** Uploads the recording; gives the URL. */
	private String send(String amr) throws Exception {
		// Slot 0 takes the URL from onSuccess and slot 1 the error from onFailed; if no URL came,
		// the assert shows the error as its message.
		String[] url = new String[2];
		voice.setUploaderListener(new IUploaderListener() {
			public void onSuccess(String file, String u) { url[0] = u; }
			public void onFailed(String file, String error) { url[1] = error; }
		});
		assertTrue(voice.uploadFile(amr));
		waitFor(() -> url[0] != null || url[1] != null);
		assertNotNull(url[1], url[0]);
		return url[0];
	}

	@Test
	public void sendRenamesLocalFilesToTheUrlName() throws Exception {
		String amr = record(600);
		byte[] sent = Files.readAllBytes(new File(amr).toPath());
		String url = send(amr);
		// The base name of the URL: ".../voice/123_1.amr" gives "123_1".
		String name = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
		assertFalse(new File(amr).exists());
		assertArrayEquals(sent, Files.readAllBytes(new File(dir() + name + ".amr").toPath()));
		assertTrue(new File(dir() + name + ".wav").isFile());
	}

	@Test
	public void receiveAndPlayAMessage() throws Exception {
		String url = send(record(600));
		GVoice receiver = startVoice();
		String[] got = new String[2];
		receiver.setDownloaderListener(new IDownloaderListener() {
			public void onSuccess(String u, String file) { got[0] = file; }
			public void onFailed(String u, String error) { got[1] = error; }
		});
		receiver.setPlayerListener(new IPlayerListener() {
			public void onStart() { events.add("play"); }
			public void onPause() { events.add("pause"); }
			public void onResume() { events.add("resume"); }
			public void onStop() { events.add("halt"); }
			public void onCompleted() { events.add("completed"); }
			public void onError(String msg) { events.add("error " + msg); }
		});
		// A URL with no local file gives 0 from playVoice.
		assertEquals(0, receiver.playVoice("http://host/voice/none.amr"));
		receiver.downloadFile(url);
		waitFor(() -> got[0] != null || got[1] != null);
		assertTrue(got[1], new File(got[0]).isFile());

		events.clear();
		// The duration is used as milliseconds below.
		int duration = receiver.playVoice(url);
		assertTrue(duration > 0);
		receiver.setPlayVolume(0.5f);
		assertTrue(receiver.isVoicePlaying());
		// Advancing the looper clock by half the duration must move the play position past 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration / 2));
		assertTrue(receiver.getCurrentPlayPosition() > 0);
		receiver.pauseVoice();
		assertTrue(receiver.isVoicePause());
		assertFalse(receiver.isVoicePlaying());
		receiver.resumeVoice();
		receiver.stopVoice();
		assertFalse(receiver.isVoicePlaying());
		receiver.playVoice(url);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration + 100));
		waitFor(() -> events.contains("completed"));
		// Pause, resume and halt are logged in call order, setPlayVolume logs nothing, and playing
		// to the end gives completed with no halt.
		assertEquals(Arrays.asList("play", "pause", "resume", "halt", "play", "completed"), events);
		receiver.destroy();
	}

	@Test
	public void convertVoiceToWordsFromTheRecording() throws Exception {
		String[] words = new String[2];
		voice.setConverterListener(new IConverterListener() {
			public void onSuccess(String file, String w) { words[0] = file + " " + w; }
			public void onError(String file, String error) { words[1] = file + " " + error; }
		});
		// Before enableVoiceToWord, conversion is refused, and the error still comes through the
		// listener.
		assertFalse(voice.convertVoiceToWords("x.amr"));
		waitFor(() -> words[1] != null);
		assertEquals("x.amr 没有开启语音转文字", words[1]);

		// The stub SpeechUtility accepts any appid.
		voice.enableVoiceToWord("12345678");
		String amr = record(1000);
		// Mirrors the stub recognizer's seconds (bytes / 2 / sample_rate, one decimal), which
		// equals bytes / 16000 at 8000 Hz; 17600 bytes give "1.1".
		String seconds = String.format(Locale.US, "%.1f", wavDataSize(amr.replace(".amr", ".wav")) / 16000.0);
		assertTrue(voice.convertVoiceToWords(amr));
		waitFor(() -> words[0] != null);
		// The text is the first result part ("语音", seconds, "秒") joined with the last part "。".
		assertEquals(amr + " 语音" + seconds + "秒。", words[0]);

		// "en_us" starts with "en", so the stub recognizer answers in English words with a "."
		// ending.
		voice.setVoiceLanguage("en_us");
		words[0] = null;
		assertTrue(voice.convertVoiceToWords(amr));
		waitFor(() -> words[0] != null);
		assertEquals(amr + " voice " + seconds + " seconds.", words[0]);

		words[1] = null;
		assertFalse(voice.convertVoiceToWords("http://host/voice/none.amr"));
		waitFor(() -> words[1] != null);
		assertEquals("http://host/voice/none.amr 语音文件不存在", words[1]);
	}

	@Test
	public void recordSoloMutesMusicAndRestoresIt() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		voice.setRecordSolo(true);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Turning solo on a second time must not replace the saved volume of 6 with the muted 0,
		// or turning it off would not restore 6.
		voice.setRecordSolo(true);
		voice.setRecordSolo(false);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void clearOldAudioFilesDeletesOldestFirstUntilUnderFiveMegabytes() throws Exception {
		File dir = new File(dir());
		long now = System.currentTimeMillis();
		// Four 2 MiB files make 8 MiB. Deleting the oldest first removes v0 (4 minutes old), which
		// leaves 6 MiB, still over 5, and then v3 (3 minutes old), which leaves 4 MiB, so v1 and
		// v2 remain.
		int[] minutesOld = {4, 2, 1, 3};
		for (int i = 0; i < 4; i++) {
			File f = new File(dir, "v" + i + ".amr");
			Files.write(f.toPath(), new byte[2 * 1024 * 1024]);
			assertTrue(f.setLastModified(now - minutesOld[i] * 60000L));
		}
		voice.clearOldAudioFiles();
		// The cleanup is polled through GVoice's static isClearingOld flag.
		waitFor(() -> !GVoice.isClearingOld);
		assertEquals(Arrays.asList("v1.amr", "v2.amr"), Arrays.asList(dir.list()).stream().sorted().toList());

		voice.clearAllAudioFile();
		waitFor(() -> dir.list().length == 0);
	}

	@Test
	public void mediaRecorderAmrIsConvertedToWav() throws Exception {
		GMediaRecorder recorder = new GMediaRecorder(activity);
		recorder.initialize(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		recorder.setSavePath(dir());
		recorder.setListener(recorderListener);
		events.clear();
		assertTrue(recorder.start());
		long end = System.currentTimeMillis() + 700;
		waitFor(() -> System.currentTimeMillis() >= end);
		// 0.7 s of AMR is 35 frames of 20 ms, each decoded to 320 PCM bytes, which gives the 11200
		// data bytes checked below.
		GDevice.writeAmrRecording(recorder.COM_FILE, 0.7);
		assertTrue(recorder.stop());
		waitFor(() -> event("stop") != null);
		String wav = event("stop").split(" ")[2].replace(".amr", ".wav");
		assertEquals(35 * 320, wavDataSize(wav));
		assertEquals(44 + 35 * 320, new File(wav).length());

		// Time up stops it on the timer thread; the user's own stop after that does nothing.
		recorder.setMaxTime(0.6f);
		events.clear();
		assertTrue(recorder.start());
		GDevice.writeAmrRecording(recorder.COM_FILE, 0.6);
		waitFor(() -> event("stop") != null);
		// After time-up has stopped the recorder, the user's stop returns false and logs no error.
		assertFalse(recorder.stop());
		assertEquals(null, event("error"));
		recorder.destroy();
	}
}
