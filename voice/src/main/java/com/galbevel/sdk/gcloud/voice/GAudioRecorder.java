/*
 * Records microphone audio through AudioRecord into a WAV file and, buffer by buffer, into an AMR
 * file, and reports progress to a listener. initialize builds the AudioRecord and sizes its
 * buffers. start writes both file headers through prepare, then starts two workers: a reader
 * thread that turns each read into little-endian bytes for writeFile, and a 10 ms timer task that
 * counts time, reports remaining time and volume, and calls stop at the limit. stop takes the same
 * lock as the reader, patches the WAV sizes, closes both files, drops too-short recordings and
 * renames the files with a timestamp. The state moves INITIALIZING, READY, RECORDING, STOPPED,
 * with ERROR on failure; reset returns it to INITIALIZING.
 */
package com.galbevel.sdk.gcloud.voice;

import android.content.Context;
import android.media.AmrInputStream;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.galbevel.sdk.gcloud.GCloudLog;
import com.galbevel.sdk.gcloud.voice.listener.IRecorderListener;
import com.galbevel.sdk.thread.GThreadPool;
import com.galbevel.sdk.utils.GFileUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

public class GAudioRecorder implements IRecorder {

    /**
     * Milliseconds of audio used to size framePeriod and bufferSize in initialize; at 8000 Hz it
     * gives 3200 samples.
     */
    private final static int TIMER_INTERVAL = 400;
    /**
     * A read shorter than this many samples ends the reader thread's loop in start.
     */
    private final static int SAMPLES_PER_FRAME = 160; // 2*8*160 bit = 320 byte,
                                                      // 16BIT

    public static final int VOLUME_INTERVAL = 100;
    public final static String REC_EXT = ".wav";
    public final static String COM_EXT = ".amr";
    public final static String COM_NAME = "RecordVoice" + COM_EXT;
    public final static String REC_NAME = "RecordVoice" + REC_EXT;

    // 录音文件
    public String REC_FILE;
    /**
     * Like REC_FILE, this is a working path built by setSavePath and stays null until that is
     * called; after each successful recording, stop moves the files away from these paths.
     */
    public String COM_FILE;

    public enum State {
        INITIALIZING, READY, RECORDING, ERROR, STOPPED
    };

    private Context context;
    private IRecorderListener listener = null;

    // 录音部分相关变量
    private AudioRecord audioRecorder = null;
    /**
     * Largest positive 16-bit sample seen since the last getAmplitude call; the reader thread
     * raises it and the timer task resets it to 0 through getAmplitude.
     */
    private int cAmplitude = 0;
    private RandomAccessFile wavWriter;
    private RandomAccessFile amrWriter;

    private int bufferSize;
    private int aSource;
    private int aFormat;
    private int sRate;
    private int aChannelConfig;
    /**
     * PCM bytes per millisecond for one channel; stop uses it to turn wavDataSize into seconds.
     */
    private int bytesPerMs;
    private int framePeriod;

    private short nChannels;
    private short bSamples; // 8 or 16
    private short[] buffer;
    /**
     * Bytes of PCM written after the 44-byte WAV header; stop writes this value into the header.
     */
    private int wavDataSize;
    private int amrDataSize;

    private State state;

    // 录音计时相关变量
    private Timer timer;
    private TimerTask timerTask;
    /** 最短录音时间控制 */
    private double minTime = 0.5;
    /** 最长录音时间控制 */
    private double maxTime = 60;
    /**
     * Seconds counted by the timer task at 0.01 per tick; clearTimerTask sets it back to 0.
     */
    private double time;

    // 录音文件保存路径
    private String savePath = null;

    /** 录音线程锁 */
    private final Object mRecordingLock = new Object();

    /**
     * 将音频数据写入文件中
     * 
     * @param buff
     */
    private void writeFile(byte[] buff) {
        try {
            // closeVoiceFile nulls both writers, so a buffer the reader thread delivers after
            // closing is dropped here, before the AMR step as well.
            if (wavWriter == null) {
                return;
            }
            long starttime1 = System.currentTimeMillis();
            wavWriter.write(buff);
            wavDataSize += buff.length;

            GCloudLog.d("wavDataSize is" + wavDataSize);
            GCloudLog.d("buff.length is" + buff.length);

            // The buffer just written goes through an AMR stream of its own, read to its end. Each
            // 320 PCM bytes (160 16-bit samples) is one AMR frame, so 640 bytes gives 2 frames.
            if (amrWriter != null) {
                long starttime = System.currentTimeMillis();
                byte[] amrFrame = new byte[32];
                int len = 0;
                GCloudLog.d("count is" + buff.length / 320);
                try (AmrInputStream amrStream = new AmrInputStream(new ByteArrayInputStream(buff))) {
                    // read gives 0 while the codec has no output yet, and -1 at the end.
                    while ((len = amrStream.read(amrFrame)) >= 0) {
                        if (len > 0) {
                            amrWriter.write(amrFrame, 0, len);
                            amrDataSize += len;

                            GCloudLog.d("amr read data length:" + len + " thread id:" + Thread.currentThread().getId());
                        }
                    }
                }
                GCloudLog.d("amrDataSize is" + amrDataSize);
                GCloudLog.d("语音转换耗时：" + (System.currentTimeMillis() - starttime));
            }
            GCloudLog.d("writeFile耗时：" + (System.currentTimeMillis() - starttime1));
        } catch (IOException e) {
            // writeFile runs on the reader thread inside mRecordingLock; stop takes the same lock,
            // which Java allows because monitors are reentrant, and it finalizes whatever was
            // written so far.
            String error = "IOException occured when writeFile, recording is aborted";
            GCloudLog.e(error);
            onError(error);
            e.printStackTrace();
            stop();
        }
    }

    /**
     * The context is only passed on to GThreadPool.runOnUiThread by the callback helpers;
     * initialize must run before start.
     */
    public GAudioRecorder(Context con) {

        this.context = con;
    }

    /**
     * 录音开始事件
     */
    private void onStart() {
        // The listener is copied so that a later setListener(null) cannot affect a callback
        // already queued.
        final IRecorderListener flistener = listener;
        if (flistener == null) {
            return;
        }
        GThreadPool.runOnUiThread(context, new Runnable() {

            public void run() {
                flistener.onStart();
            }
        });
    }

    /**
     * 录音停止事件
     * 
     * @param recordTime
     *            : 录音时间
     * @param file
     *            : 录音文件
     */
    private void onStop(float recordTime, String file) {
        // Same pattern as onStart; recordTime and file are captured by the Runnable, so the
        // listener gets the values from when stop ran.
        final IRecorderListener flistener = listener;
        if (flistener == null) {
            return;
        }
        GThreadPool.runOnUiThread(context, new Runnable() {

            public void run() {
                flistener.onStop(recordTime, file);
            }
        });
    }

    /**
     * 录音错误事件
     * 
     * @param error
     *            : 错误原因
     */
    private void onError(final String error) {
        final IRecorderListener flistener = listener;
        if (flistener == null) {
            return;
        }
        GThreadPool.runOnUiThread(context, new Runnable() {

            public void run() {
                flistener.onError(error);
            }
        });
    }

    /**
     * 录音剩余时间事件
     * 
     * @param time
     *            ：剩余时间
     */
    private void onTimeRemain(final float time) {
        // Called from the timer thread about every 100 ms of counted time, and once more at the
        // limit, when the value can be zero or slightly negative.
        final IRecorderListener flistener = listener;
        if (flistener == null) {
            return;
        }
        GThreadPool.runOnUiThread(context, new Runnable() {

            public void run() {
                flistener.onTimeRemain(time);
            }
        });
    }

    /**
     * 录音时长到达最大录音时间事件
     */
    private void onTimeUp() {

        final IRecorderListener flistener = listener;
        if (flistener == null) {
            return;
        }
        GThreadPool.runOnUiThread(context, new Runnable() {

            public void run() {
                flistener.onTimeUp();
            }
        });
    }

    /**
     * 录音音量回调事件
     * 
     * @param amplitude
     */
    private void onVolume(final double amplitude) {
        // Receives the 0 to 1 value from getAmplitude on the same 100 ms cadence as onTimeRemain.
        final IRecorderListener flistener = listener;
        if (flistener == null) {
            return;
        }
        GThreadPool.runOnUiThread(context, new Runnable() {

            public void run() {
                flistener.onVolume(amplitude);
            }
        });
    }

    /**
     * 设置录音最长时间控制
     * 
     * @param t
     */
    @Override
    public void setMaxTime(float t) {
        // Seconds, compared against time, so a value of 60 ends recording after 6000 ticks of the
        // 10 ms timer task.
        maxTime = t;
    }

    /**
     * 设置最短录音时间控制
     * 
     * @param t
     */
    @Override
    public void setMinTime(float t) {
        // Seconds; stop discards a recording whose counted time is below this, 0.5 by default.
        minTime = t;
    }

    /**
     * 设置录音文件存放路径
     * 
     * @param path
     */
    @Override
    public void setSavePath(String path) {
        this.savePath = path;
        // The path is joined without a separator, so it must end with one: "/data/rec/" gives
        // "/data/rec/RecordVoice.wav". savePath is also the prefix for the timestamped names in
        // stop.
        this.REC_FILE = savePath + REC_NAME;
        this.COM_FILE = savePath + COM_NAME;
    }

    /**
     * 返回当前录音音量，范围从[0~1]
     * 
     * @return 归一化后的最大振幅
     */
    @Override
    public double getAmplitude() {
        // Reading resets the peak, so each call reports the peak since the previous call; a peak
        // of 16384 gives 0.5, and peaks of 32 or less become 0.
        if (state == State.RECORDING) {
            int result = cAmplitude;
            cAmplitude = 0;
            double mag = result / 32768.0D;
            // 防止出现超低噪音,设置最低值为0.001
            mag = mag < 0.001 ? 0 : mag;
            return mag;
        } else {
            return 0;
        }
    }

    @Override
    public boolean initialize(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
        this.sRate = sampleRate;
        this.aSource = audioSource;
        this.aFormat = audioFormat;
        this.aChannelConfig = channelConfig;

        // Any encoding other than 16-bit PCM counts as 8 bits per sample, and any channel mask
        // other than mono counts as two channels.
        if (aFormat == AudioFormat.ENCODING_PCM_16BIT) {
            this.bSamples = 16;
        } else {
            this.bSamples = 8;
        }

        if (aChannelConfig == AudioFormat.CHANNEL_IN_MONO) {
            this.nChannels = 1;
        } else {
            this.nChannels = 2;
        }

        // At 8000 Hz and 16 bits this is 16; the integer division truncates, so 44100 Hz gives 88
        // rather than 88.2.
        bytesPerMs = sRate * bSamples / 8 / 1000;
        GCloudLog.d("AudioRecord bytesPerMs is " + bytesPerMs);
        framePeriod = sRate * TIMER_INTERVAL / 1000;
        // The size in bytes of twice framePeriod samples: 8000 Hz mono 16-bit gives 3200 * 2 * 16
        // * 1 / 8 = 12800 bytes.
        bufferSize = framePeriod * 2 * bSamples * nChannels / 8;
        int minbuffersize = AudioRecord.getMinBufferSize(sRate, aChannelConfig, aFormat);
        GCloudLog.d("AudioRecord minbuffersize/bufferSize:" + minbuffersize + "/" + bufferSize);
        if (bufferSize < minbuffersize) {
            bufferSize = minbuffersize;
            // 设置缓冲区间最小值
            framePeriod = bufferSize / (2 * bSamples * nChannels / 8);
            GCloudLog.w("Increasing buffer size to " + bufferSize);
        }

        audioRecorder = new AudioRecord(aSource, sRate, aChannelConfig, aFormat, bufferSize);
        if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
            state = State.ERROR;
            GCloudLog.e("AudioRecord initializing Error");
            return false;
        }
        cAmplitude = 0;
        // prepare accepts only INITIALIZING or STOPPED; after the ERROR set above, start keeps
        // failing until reset succeeds.
        state = State.INITIALIZING;
        // The read buffer holds 320 samples whatever bufferSize is, so each read gives writeFile
        // at most 640 bytes.
        buffer = new short[320];
        timer = new Timer();
        return true;

    }

    private void prepare() {
        try {
            // Only a newly initialized or stopped recorder may open new files; any other state
            // becomes ERROR and start returns false.
            if ((state == State.INITIALIZING) || (state == State.STOPPED)) {
                if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    if (amrWriter != null) {
                        amrWriter.close();
                    }
                    amrWriter = new RandomAccessFile(COM_FILE, "rw");
                    GCloudLog.d("record create amrWriter file success");
                    amrWriter.setLength(0); // Set file length to 0, to prevent
                                            // unexpected behavior in case the
                                            // file already existed
                    // AMR Header
                    // #!AMR\n
                    amrWriter.write(0x23); // #
                    amrWriter.write(0x21); // !
                    amrWriter.write(0x41); // A
                    amrWriter.write(0x4D); // M
                    amrWriter.write(0x52); // R
                    amrWriter.write(0x0A); // \n

                    if (wavWriter != null) {
                        wavWriter.close();
                    }
                    wavWriter = new RandomAccessFile(REC_FILE, "rw");
                    GCloudLog.d("record create file success");
                    wavWriter.setLength(0); // Set file length to 0, to prevent
                                            // unexpected behavior in case the
                                            // file already existed
                    wavWriter.writeBytes("RIFF");
                    // The header is 44 bytes; this RIFF size sits at offset 4 and the data size at
                    // offset 40, and stop patches both later.
                    wavWriter.writeInt(0); // Final file size not known yet, write 0
                    wavWriter.writeBytes("WAVE");
                    wavWriter.writeBytes("fmt ");
                    // RandomAccessFile writes big-endian, so each numeric WAV field goes through
                    // reverseBytes to get the little-endian layout; 8000 Hz mono 16-bit gives a
                    // byte rate of 16000 and a block align of 2.
                    wavWriter.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16
                                                                  // for PCM
                    wavWriter.writeShort(Short.reverseBytes((short) 1)); // AudioFormat,
                                                                         // 1 for PCM
                    wavWriter.writeShort(Short.reverseBytes(nChannels));// Number
                                                                        // of
                                                                        // channels,
                                                                        // 1
                                                                        // for
                                                                        // mono,
                                                                        // 2 for
                                                                        // stereo
                    wavWriter.writeInt(Integer.reverseBytes(sRate));// Sample
                                                                    // rate
                    wavWriter.writeInt(Integer.reverseBytes(sRate * bSamples * nChannels / 8)); // Byte
                                                                                                // rate,
                                                                                                // SampleRate*NumberOfChannels*BitsPerSample/8
                    wavWriter.writeShort(Short.reverseBytes((short) (nChannels * bSamples / 8)));// Block
                                                                                                 // align,
                                                                                                 // NumberOfChannels*BitsPerSample/8
                    wavWriter.writeShort(Short.reverseBytes(bSamples)); // Bits
                                                                        // per
                                                                        // sample
                    wavWriter.writeBytes("data");
                    wavWriter.writeInt(0); // Data chunk size not known yet, write 0

                    // start checks for READY after calling prepare.
                    state = State.READY;
                } else {
                    GCloudLog.e("prepare() method called on uninitialized recorder,state is " + state);
                    state = State.ERROR;
                }
            } else {
                GCloudLog.e("prepare() method called on illegal state, state is " + state);
                state = State.ERROR;
            }
        } catch (Exception e) {
            // Any failure while opening files or writing headers ends in ERROR, so start then
            // returns false.
            if (e.getMessage() != null) {
                GCloudLog.e(e.getMessage());
            } else {
                GCloudLog.e("Unknown error occured in prepare(),state is " + state);
            }
            try {
                if (wavWriter != null) {
                    wavWriter.close();
                    wavWriter = null;
                }
            } catch (Exception ee) {
                GCloudLog.e("prepare wavWriter close exception");
            }
            state = State.ERROR;
        }
    }

    @Override
    public void destroy() {
        // A running recording is stopped first, so its files get their final header sizes and
        // names.
        if (state == State.RECORDING) {
            stop();
        }
        closeVoiceFile();
        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
        // clearTimerTask purges timer, so it has to run before timer is cancelled and set to null.
        clearTimerTask();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void cancel() {
        // Deletes only the working paths; files that stop has already renamed are left alone.
        GFileUtils.deleteFile(REC_FILE);
        GFileUtils.deleteFile(COM_FILE);
    }

    @Override
    public boolean start() {

        if (state == State.RECORDING) {
            GCloudLog.w("recorder is recording");
            return false;
        }

        // Leftovers from an earlier aborted or too-short recording are removed before prepare
        // creates both files again.
        GFileUtils.deleteFile(REC_FILE);
        GFileUtils.deleteFile(COM_FILE);

        prepare();
        if (state == State.READY) {
            // Both sizes count bytes after the headers, so they start from 0 for each recording.
            wavDataSize = 0;
            amrDataSize = 0;
            try {
                audioRecorder.startRecording();
            } catch (Exception e) {
                e.printStackTrace();
                GCloudLog.e("startRecording exception:" + e.toString());
                onError("startRecording exception, 请检查是否打开录音权限或者录音设备是否正常");
                return false;
            }
            // startRecording can return normally without recording, so the recording state is
            // checked as well.
            if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                GCloudLog.e("开始录音失败, 请检查是否打开录音权限或者录音设备是否正常");
                onError("开始录音失败, 请检查是否打开录音权限或者录音设备是否正常");
                return false;
            }
            // RECORDING must be set before the reader thread and timer task start, since both run
            // only while it holds.
            state = State.RECORDING;

            onStart();
            timerTask = new TimerTask() {
                // isTimeUp stops the task from acting again after it has called stop at the limit;
                // accTime counts toward the next 100 ms report.
                boolean isTimeUp = false;
                double accTime = 0;

                @Override
                public void run() {
                    if (isTimeUp || !isRecording()) {
                        return;
                    }
                    // 如果达到录音时长，则停止录音
                    time += 0.01;
                    accTime += 0.01;
                    if (time >= maxTime) {
                        isTimeUp = true;
                        onTimeRemain((float) (maxTime - time));
                        onTimeUp();
                        stop();
                    } else {
                        // accTime is reduced by 0.1 rather than zeroed, so any excess carries
                        // over; reports come about every 10 ticks, roughly 600 times in 60
                        // seconds.
                        if (accTime >= 0.1) {
                            onTimeRemain((float) (maxTime - time));
                            double recordVolume = getAmplitude();
                            onVolume(recordVolume);
                            accTime -= 0.1;
                        }
                    }
                }
            };
            // The first run is immediate, then one every 10 ms on the Timer's own thread, apart
            // from the reader thread.
            timer.scheduleAtFixedRate(timerTask, 0, 10);

            // 录音录制线程
            Thread recordThread = new Thread(new Runnable() {

                public void run() {
                    cAmplitude = 0;
                    while (state == State.RECORDING) {
                        // Holding mRecordingLock for the whole read and write means stop, which
                        // takes the same lock, never patches headers or closes files in the middle
                        // of a write.
                        synchronized (mRecordingLock) {
                            try {
                                long starttime1 = System.currentTimeMillis();
                                int ret = audioRecorder.read(buffer, 0, buffer.length);
                                GCloudLog.d("audioRecorder.read耗时：" + (System.currentTimeMillis() - starttime1));
                                // Error codes and empty reads are skipped, and the loop checks
                                // state again.
                                if (ret == AudioRecord.ERROR_INVALID_OPERATION || ret == AudioRecord.ERROR_BAD_VALUE
                                        || ret <= 0) {
                                    GCloudLog.d("AudioRecord.ERROR_INVALID_OPERATION or AudioRecord.ERROR_BAD_VALUE Get is " + ret);
                                    continue;
                                }
                                GCloudLog.d("audioRecorder.read short length：" + ret);
                                // A read under 160 samples ends the loop and the thread, while
                                // state stays RECORDING until stop runs.
                                if (ret < SAMPLES_PER_FRAME)
                                    break;
                                // Only positive peaks are tracked, and only for 16-bit audio; with
                                // 8-bit audio the peak stays 0.
                                if (bSamples == 16) {
                                    for (int i = 0; i < ret; i++) {
                                        short curSample = buffer[i];
                                        if (curSample > cAmplitude) {
                                            cAmplitude = curSample;
                                        }
                                    }
                                }

                                // write data to wav file
                                byte[] byteBuff = new byte[ret * 2];
                                // Each sample becomes two bytes, low byte first, as WAV data
                                // expects: 0x1234 becomes 0x34 then 0x12.
                                for (int i = 0; i < ret; i++) {
                                    short data = buffer[i];
                                    byteBuff[i * 2 + 0] = (byte) (data & 0xFF);
                                    byteBuff[i * 2 + 1] = (byte) ((data & 0xFF00) >> 8);
                                }
                                writeFile(byteBuff);
                            } catch (Exception e) {
                                GCloudLog.e("Read write failed");
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
            // No reference to the reader thread is kept; it ends on its own once state leaves
            // RECORDING.
            recordThread.setPriority(Thread.MAX_PRIORITY);
            recordThread.start();
            GCloudLog.d("start record success");
            return true;
        } else {
            GCloudLog.e("start() called on illegal state, state is " + state);
            // A failed prepare arrives here and leaves ERROR, which only reset clears.
            state = State.ERROR;
            return false;
        }
    }

    /**
     * 清理计时器任务
     */
    private void clearTimerTask() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        // purge removes the cancelled task from the Timer queue; timer must not be null here.
        timer.purge();
        // Zeroing time makes the next start count from 0; stop reads time before calling this.
        time = 0;
    }

    /**
     * 关闭录音文件
     */
    private void closeVoiceFile() {
        // Nulling each writer after closing is what makes writeFile drop late buffers, and lets
        // prepare and stop tell open files from closed ones.
        try {
            if (wavWriter != null) {
                wavWriter.close();
                wavWriter = null;
                GCloudLog.d("record close file success");
            }

            if (amrWriter != null) {
                amrWriter.close();
                amrWriter = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            GCloudLog.e("closeVoiceFile wavWriter关闭异常！");
            wavWriter = null;
            onError("I/O exception when close wavWriter");
        }
    }

    @Override
    public boolean stop() {
        // The AudioRecord's own state decides here, not the state field, so a second call only
        // closes files and returns false.
        if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            GCloudLog.d("recorder not recording");
            closeVoiceFile();
            return false;
        }

        // STOPPED is set first, so the reader loop exits and the timer task returns early; time is
        // copied before clearTimerTask zeroes it.
        state = State.STOPPED;
        GCloudLog.d("set record state to stop thread id:" + Thread.currentThread().getId());
        float recordtime = (float) time;

        clearTimerTask();

        synchronized (mRecordingLock) {
            // Length is taken from bytes written: 32000 bytes at 16 bytes per ms is 2000 ms, or
            // 2.0 seconds, and this rather than the timer count is what onStop reports.
            float wavtime = (float) wavDataSize / bytesPerMs / 1000;
            GCloudLog.d("record time/wav time:" + recordtime + "/" + wavtime);
            try {
                audioRecorder.stop();
                GCloudLog.d("stop record success");
            } catch (Exception e) {
                String error = "Exception occur when stop recorder, 请检查是否开启录音权限或者录音设备是否正常";
                GCloudLog.e(error);
                onError(error);
                state = State.ERROR;
                closeVoiceFile();
                return false;
            }

            try {
                if (wavWriter != null) {
                    // The RIFF size is the file length minus its first 8 bytes, that is 36 header
                    // bytes plus the data: 32000 bytes of data gives 32036.
                    wavWriter.seek(4); // Write size to RIFF header
                    wavWriter.writeInt(Integer.reverseBytes(36 + wavDataSize));

                    wavWriter.seek(40); // Write size to Subchunk2Size field
                    wavWriter.writeInt(Integer.reverseBytes(wavDataSize));
                }
            } catch (IOException e) {
                String error = "I/O exception occured while closing output file";
                GCloudLog.e(error);
                state = State.ERROR;
                onError("I/O exception when stop record");
                return false;
            } finally {
                // finally closes both files whether or not patching succeeded, including on the
                // early return above.
                closeVoiceFile();
            }
            // 判断录音时长,如果小于最小录音时间,则将录音文件删除
            if (recordtime < minTime) {
                GCloudLog.d("录音时间过短");
                if (!GFileUtils.deleteFile(REC_FILE)) {
                    GCloudLog.e("删除wav录音文件失败");
                }
                onError("录音时间过短");
                return false;
            }

            // Every 320 PCM bytes gives one frame that fits the 32-byte array in writeFile, so
            // when each frame fills it the sizes differ by a factor of ten; a mismatch is only
            // logged.
            if (wavDataSize != amrDataSize * 10) {
                GCloudLog.d("wavDataSize is not equal amrDataSize * 10");
            }

            GCloudLog.d("Record WAV PCM data length:" + wavDataSize);
            GCloudLog.d("Record AMR data length:" + amrDataSize);

            long timestamp = System.currentTimeMillis();
            // Both files share a stem of savePath plus the current time in milliseconds, with
            // their own extensions.
            String timestamppath = savePath + timestamp;
            String tsrecordfile = timestamppath + REC_EXT;
            String tscompressedfile = timestamppath + COM_EXT;

            GFileUtils.renameFile(COM_FILE, tscompressedfile);
            GFileUtils.renameFile(REC_FILE, tsrecordfile);
            // The listener gets the PCM-based length and the renamed AMR path.
            onStop(wavtime, tscompressedfile);
            return true;
        }
    }

    @Override
    public boolean reset() {

        try {
            // Releases the old AudioRecord and builds a new one with the parameters saved by
            // initialize, returning to INITIALIZING so prepare will accept it; the buffer and
            // timer from initialize are kept.
            cAmplitude = 0;
            if (audioRecorder != null) {
                audioRecorder.release();
            }
            closeVoiceFile();
            audioRecorder = new AudioRecord(aSource, sRate, aChannelConfig, aFormat, bufferSize);
            state = State.INITIALIZING;
            GCloudLog.d("AudioRecord reset success!");
        } catch (Exception e) {
            e.printStackTrace();
            GCloudLog.e("reset failed: can't create AudioRecord, state is " + state);
            state = State.ERROR;
        }
        return false;
    }

    @Override
    public boolean isRecording() {
        if (state == State.RECORDING) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setListener(IRecorderListener listener) {
        // null is allowed; each callback helper then returns without posting anything.
        this.listener = listener;
    }

}
