/*
 * Selects the first audio track with MediaExtractor and pushes its compressed samples into a
 * MediaCodec decoder of the same MIME type. All decoded PCM is collected in memory, then writeWav
 * puts a 44-byte header in front of it. Sample rate and channel count start from the track's
 * format, defaulting to 8000 and 1, and are replaced if the decoder reports a new output format.
 * The finally block releases the decoder, if one was made, and the extractor on every path.
 */
package com.galbevel.sdk.codec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.galbevel.sdk.gcloud.GCloudLog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes compressed audio with Android's MediaExtractor and MediaCodec into a 16-bit PCM WAV.
 */
public class GAudioCodecConverter {

	/**
	 * The value is in microseconds, so each dequeue waits at most 10 ms, and feeding input and
	 * draining output take turns in one loop.
	 */
	private static final long TIMEOUT_US = 10000;

	/**
	 * @return true when the WAV was written, false on any failure
	 */
	public static boolean convertAmrToWav(String amrFile, String wavFile) {
		MediaExtractor extractor = new MediaExtractor();
		MediaCodec decoder = null;
		try {
			extractor.setDataSource(amrFile);
			MediaFormat format = null;
			// Stops at the first track whose MIME type begins with "audio/" and selects only that
			// track, so readSampleData returns its samples alone.
			for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
				String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
				if (mime != null && mime.startsWith("audio/")) {
					format = extractor.getTrackFormat(i);
					extractor.selectTrack(i);
				}
			}
			if (format == null) {
				GCloudLog.e("没有音频轨道: " + amrFile);
				return false;
			}
			int sampleRate = getInt(format, MediaFormat.KEY_SAMPLE_RATE, 8000);
			int channels = getInt(format, MediaFormat.KEY_CHANNEL_COUNT, 1);
			decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
			decoder.configure(format, null, null, 0);
			decoder.start();

			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			boolean inputDone = false;
			boolean outputDone = false;
			while (!outputDone) {
				if (!inputDone) {
					int in = decoder.dequeueInputBuffer(TIMEOUT_US);
					// A negative index means no input buffer was freed within the timeout; the
					// loop drains output and tries again on the next turn.
					if (in >= 0) {
						int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
						// A negative size means the track is exhausted; the empty buffer carrying
						// the end-of-stream flag tells the decoder to flush, and that flush is
						// what later sets outputDone.
						if (size < 0) {
							decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						} else {
							// The sample's time is queued with it, and advance moves to the next
							// sample only after this one is handed over.
							decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
							extractor.advance();
						}
					}
				}
				int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
				if (out >= 0) {
					ByteBuffer buf = decoder.getOutputBuffer(out);
					byte[] chunk = new byte[info.size];
					// Only the info.size bytes starting at info.offset are valid in the output
					// buffer.
					buf.position(info.offset);
					buf.get(chunk);
					pcm.write(chunk);
					// Returning the buffer lets the decoder reuse it; render is false because no
					// surface was configured.
					decoder.releaseOutputBuffer(out, false);
					outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
				} else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					sampleRate = getInt(decoder.getOutputFormat(), MediaFormat.KEY_SAMPLE_RATE, sampleRate);
					channels = getInt(decoder.getOutputFormat(), MediaFormat.KEY_CHANNEL_COUNT, channels);
				}
			}
			writeWav(wavFile, pcm.toByteArray(), sampleRate, channels);
			GCloudLog.d("amr转换wav成功: " + wavFile + " PCM长度:" + pcm.size());
			return true;
		} catch (Exception e) {
			GCloudLog.e("amr转换wav失败: " + amrFile, e);
			return false;
		} finally {
			if (decoder != null) {
				decoder.release();
			}
			extractor.release();
		}
	}

	private static int getInt(MediaFormat format, String key, int def) {
		return format.containsKey(key) ? format.getInteger(key) : def;
	}

	/**
	 * The 44-byte RIFF header of 16-bit PCM, then the samples.
	 */
	private static void writeWav(String wavFile, byte[] pcm, int sampleRate, int channels) throws IOException {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own 8 bytes, meaning 36 header bytes plus the
		// data; for example, 32000 PCM bytes give 32036 in a 32044-byte file.
		header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes());
		header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
		// Byte rate and block align assume 2 bytes per sample, so 8000 Hz mono gives 16000 bytes
		// per second and 2 bytes per frame.
		header.putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
		header.put("data".getBytes()).putInt(pcm.length);
		// An existing file at wavFile is replaced.
		try (FileOutputStream os = new FileOutputStream(wavFile)) {
			os.write(header.array());
			os.write(pcm);
		}
	}
}
