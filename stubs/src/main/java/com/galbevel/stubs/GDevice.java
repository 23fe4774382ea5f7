/*
 * Stand-in for the phone's microphone, AMR codec and speaker: Robolectric (the Android host here)
 * shadows them, and this helper gives those shadows plain behaviour so the SDK's recorders,
 * converter and player run as on a phone. The "AMR" frames are this helper's own coarse 32-byte
 * frames (a mode byte, then 31 samples' high bytes), not the real AMR-NB codec.
 * Call install() before the SDK is started, in every test or run.
 */
package com.galbevel.stubs;

import android.media.MediaFormat;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class GDevice {
	public static final String AMR_ENCODER = "c2.gdevice.amrnb.encoder";
	public static final byte[] AMR_HEADER = "#!AMR\n".getBytes();
	/** 160 samples (20 ms at 8000 Hz) make one 32-byte frame. */
	public static final int FRAME_SAMPLES = 160;
	public static final int FRAME_BYTES = 32;
	private static final byte MODE_12_2 = 0x3C;
	private static final int TONE_HZ = 440;
	private static final int TONE_LEVEL = 8000;
	private static final String FD_SIZE = "fd-size:";

	public static void install() {
		ShadowAudioRecord.setSourceProvider(record -> new Microphone(record.getSampleRate()));

		MediaFormat amr = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AMR_ENCODER).setIsEncoder(true)
				.setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(amr).setIsEncoder(true).build())
				.build());
		ShadowMediaCodec.addEncoder(AMR_ENCODER, new CodecConfig(FRAME_SAMPLES * 2, FRAME_BYTES, GDevice::encode));
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AMR_NB,
				new CodecConfig(FRAME_BYTES, FRAME_SAMPLES * 2, GDevice::decode));

		// The player is handed a file descriptor: its data source names the file's size, and the
		// duration follows from it at 32 bytes per 20 ms.
		DataSource.setFileDescriptorTransform(GDevice::fdSize);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String key = ReflectionHelpers.getField(source, "dataSource");
			long size = key.startsWith(FD_SIZE) ? Long.parseLong(key.substring(FD_SIZE.length())) : 0;
			// A real MediaPlayer reads the duration from the media, but this derives it from the
			// file size at 32 bytes per 20 ms after the 6-byte header, with a 20 ms floor. A
			// 2-second recording of 100 frames is 3206 bytes and gives 2000 ms, and a size that
			// could not be read gives 20.
			return new ShadowMediaPlayer.MediaInfo((int) Math.max(20, (size - AMR_HEADER.length) / FRAME_BYTES * 20), 0);
		});
	}

	/**
	 * Writes the AMR file that the phone's MediaRecorder would have written for this many seconds
	 * of the microphone's tone, and hands its frames to the MediaExtractor in place of earlier ones.
	 */
	public static void writeAmrRecording(String path, double seconds) throws IOException {
		Microphone mic = new Microphone(8000);
		int frames = (int) (seconds * 1000 / 20);
		ByteBuffer pcm = ByteBuffer.allocate(FRAME_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer amr = ByteBuffer.allocate(frames * FRAME_BYTES);
		short[] samples = new short[FRAME_SAMPLES];
		for (int i = 0; i < frames; i++) {
			mic.next(samples, 0, FRAME_SAMPLES);
			pcm.clear();
			pcm.asShortBuffer().put(samples);
			encode(pcm, amr);
		}
		try (FileOutputStream os = new FileOutputStream(path)) {
			os.write(AMR_HEADER);
			os.write(amr.array());
		}
		// The extractor would go on handing out the frames registered first, so they are dropped.
		ShadowMediaExtractor.reset();
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
				MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1), amr.array());
	}

	static void encode(ByteBuffer in, ByteBuffer out) {
		int n = in.remaining() / 2;
		if (n == 0) {
			return;
		}
		out.put(MODE_12_2);
		for (int k = 0; k < FRAME_BYTES - 1; k++) {
			out.put((byte) (in.getShort(in.position() + 2 * (k * n / (FRAME_BYTES - 1))) >> 8));
		}
		in.position(in.limit());
	}

	static void decode(ByteBuffer in, ByteBuffer out) {
		while (in.remaining() >= FRAME_BYTES) {
			byte[] frame = new byte[FRAME_BYTES];
			in.get(frame);
			for (int i = 0; i < FRAME_SAMPLES; i++) {
				// Each decoded sample is a frame's high byte shifted up, so its low byte is always
				// zero, unlike the full 16-bit output of a real AMR-NB decoder.
				out.putShort((short) (frame[1 + i * (FRAME_BYTES - 1) / FRAME_SAMPLES] << 8));
			}
		}
	}

	private static String fdSize(FileDescriptor fd, long offset) {
		try {
			return FD_SIZE + new FileInputStream(fd).getChannel().size();
		} catch (IOException e) {
			return FD_SIZE + 0;
		}
	}

	/** A tone at the recording's rate, handed out no faster than real time. */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private final int rate;
		private long produced;
		private long start;

		Microphone(int rate) {
			this.rate = rate;
		}

		void next(short[] data, int offset, int size) {
			for (int i = 0; i < size; i++, produced++) {
				data[offset + i] = (short) (TONE_LEVEL * Math.sin(2 * Math.PI * TONE_HZ * produced / rate));
			}
		}

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			if (start == 0) {
				start = System.nanoTime();
			}
			next(data, offset, size);
			long due = start + produced * 1000000000L / rate - System.nanoTime();
			if (due > 0) {
				try {
					Thread.sleep(due / 1000000, (int) (due % 1000000));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			return size;
		}

		@Override
		public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
			short[] s = new short[size / 2];
			readInShortArray(s, 0, s.length, blocking);
			ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s);
			return s.length * 2;
		}
	}
}
