/*
 * Records microphone audio with the platform MediaRecorder as AMR-NB in a 3GP container, then
 * converts that file to WAV in the background and hands the listener the final path. The caller
 * must run initialize(), then setSavePath(), before start(), because start() needs the Timer and
 * the two working-file paths. A shared Timer runs two tasks during a recording: a 10 ms ticker
 * that advances the elapsed time, reports the remaining time and stops at maxTime, and a 150 ms
 * amplitude poller. The state field decides whether those tasks act and whether stop() does
 * anything. Every listener callback is posted to the UI thread.
 */
package com.galbevel.sdk.gcloud.voice;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import com.galbevel.sdk.codec.GAudioCodecConverter;
import com.galbevel.sdk.gcloud.GCloudLog;
import com.galbevel.sdk.gcloud.voice.listener.IRecorderListener;
import com.galbevel.sdk.thread.GThreadPool;
import com.galbevel.sdk.utils.GFileUtils;

import java.util.Timer;
import java.util.TimerTask;

public class GMediaRecorder implements IRecorder {
    /**
     * isRecording() treats only RECORDING as active, and state stays null until start(), reset()
     * or stop() assigns it.
     */
    static public enum State {
        INITIALIZING, READY, RECORDING, ERROR, STOPPED
    };
    private State state;
    
    /**
     * Both extensions name the fixed working files and the timestamped files that stop() renames
     * them to.
     */
    public static final String REC_EXT = ".wav";
    public static final String COM_EXT = ".amr";
    
    /**
     * Milliseconds between amplitude polls, also used as the poller's first delay.
     */
    public static final int VOLUME_INTERVAL = 150;
    public static final String COM_NAME = "RecordVoice" + COM_EXT;
    public static final String REC_NAME = "RecordVoice" + REC_EXT;
    /**
     * Null until setSavePath() joins savePath with COM_NAME or REC_NAME; start() records into
     * COM_FILE, and the WAV conversion writes REC_FILE.
     */
    public String COM_FILE;
    public String REC_FILE;
    private MediaRecorder mRecorder = null;

    private Context context;
    private IRecorderListener listener = null;
    private Timer timer;

    /**
     * Elapsed seconds of the current recording, advanced by 0.01 on each ticker run and set back
     * to 0 by clearTimerTask().
     */
    private double time;
    private double minTime = 0.5; // 最小录音时长：0.5s
    /**
     * Longest recording in seconds; the ticker calls stop() once time reaches it.
     */
    private double maxTime = 60;

    /**
     * Joined to file names with no separator added, so it must end with one.
     */
    private String savePath = null;
    
    /**
     * Every callback is posted onto the UI thread through the context.
     */
    public GMediaRecorder(Context con) {
        context = con;
    }

    /**
     * start() sets the output format and encoder itself, so initialize() keeps only the audio
     * source.
     */
    private int aSource;
    @Override
    public boolean initialize(int audio, int sample, int channel, int format) {
        aSource = audio;
        mRecorder = new MediaRecorder();
        timer = new Timer();
        return true;
    }

    @Override
    public void destroy() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if (soundMeterTimerTask != null) {
            soundMeterTimerTask.cancel();
            soundMeterTimerTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Each on* helper copies listener into a final local and skips the post when it is null, so
     * the posted Runnable uses the listener that was set at posting time.
     */
    private void onStart() {
        final IRecorderListener flistener = listener;
        if (flistener == null) {
            return;
        }
        GThreadPool.runOnUiThread(context, new Runnable(){
            public void run(){
                flistener.onStart();
            }
        });
    }

    private void onStop(final float recordTime, final String file) {
        final IRecorderListener flistener = listener;
        if (flistener == null) {
            return;
        }
        GThreadPool.runOnUiThread(context, new Runnable(){
            public void run(){
                flistener.onStop(recordTime, file);
            }
        });
    }

    private void onError(final String error) {
        final IRecorderListener flistener = listener;
        if (flistener == null) {
            return;
        }
        GThreadPool.runOnUiThread(context, new Runnable(){
            public void run(){
                flistener.onError(error);
            }
        });
    }

    private void onTimeRemain(final float time) {
        final IRecorderListener flistener = listener;
        if (flistener == null) {
            return;
        }
        GThreadPool.runOnUiThread(context, new Runnable(){
            public void run(){
                flistener.onTimeRemain(time);
            }
        });
    }

    private void onTimeUp() {
        final IRecorderListener flistener = listener;
        if (flistener == null) {
            return;
        }
        GThreadPool.runOnUiThread(context, new Runnable(){
            public void run(){
                flistener.onTimeUp();
            }
        });
    }

    private void onVolume(final double amplitude) {
        final IRecorderListener flistener = listener;
        if (flistener == null) {
            return;
        }
        GThreadPool.runOnUiThread(context, new Runnable(){
            public void run(){
                flistener.onVolume(amplitude);
            }
        });
    }

    private TimerTask timerTask;
    private TimerTask soundMeterTimerTask;

    @Override
    public boolean start() {
        // Removes leftovers from an earlier session, including files kept after a too-short
        // recording, so neither file holds stale audio.
        GFileUtils.deleteFile(REC_FILE);
        GFileUtils.deleteFile(COM_FILE);

        // MediaRecorder needs the source before the output format, and the encoder after it, all
        // before prepare().
        mRecorder.setAudioSource(aSource);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(COM_FILE);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            mRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            // A false result makes GVoice.startRecord() call reset() to get a fresh MediaRecorder.
            GCloudLog.e("prepare() failed");
            return false;
        }

        // 开始录音
        mRecorder.start();
        onStart();

        // The ticker runs every 10 ms and adds 0.01 s, so it counts runs rather than wall time.
        // accTime passes 0.1 about every tenth run, and subtracting 0.1 keeps the leftover, so
        // remaining time is reported about every 100 ms. With maxTime 60, time-up comes after
        // about 6000 runs.
        timerTask = new TimerTask() {
            private boolean isTimeUp = false;
            private double accTime = 0;
            @Override
            public void run() {
                if (isTimeUp == false && isRecording()) {
                    time += 0.01f;
                    accTime += 0.01f;
                    if (time >= maxTime) {
                        // Set before stop() so this task does nothing more even if a run is
                        // already queued.
                        isTimeUp = true;
                        // maxTime - time is here zero or a little below zero, since time may pass
                        // maxTime by up to one step.
                        onTimeRemain((float)(maxTime - time));
                        onTimeUp();
                        // This stop() runs on the Timer thread; it cancels this same task and
                        // starts the conversion.
                        stop();
                    } else if (accTime >= 0.1f) {
                        onTimeRemain((float)(maxTime - time));
                        accTime -= 0.1f;
                    }
                    
                }
            }
        };
        
        soundMeterTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (isRecording() == false) {
                    return;
                }
                double recordVolume = getAmplitude();
                onVolume(recordVolume);
            }
        };

        // The ticker has no delay and may run before state becomes RECORDING below; such early
        // runs see isRecording() false and skip.
        timer.schedule(timerTask, 0, 10);
        timer.schedule(soundMeterTimerTask, VOLUME_INTERVAL, VOLUME_INTERVAL);
        
        GCloudLog.d("start record success");
        state = State.RECORDING;
        return true;
    }
    
    @Override
    public boolean stop() {
        // A recording that time-up or an earlier call already stopped is not stopped again.
        if (!isRecording()) {
            return false;
        }
        // Set before anything else so both timer tasks stop acting and a second stop() from the
        // ticker or the caller returns false.
        state = State.STOPPED;
        GCloudLog.d("set record state to stop thread id:" + Thread.currentThread().getId());
        // Captured before clearTimerTask() sets time to 0.
        final float recordtime = (float) time;
        clearTimerTask();

        // 结束录音
        mRecorder.stop();

        // With minTime 0.5 and a recording stopped at 0.3 s, the listener gets an error and stop()
        // returns false.
        if (recordtime < minTime) {
            GCloudLog.d("录音时间过短");
            if (GFileUtils.deleteFile(REC_FILE) == false) {
                GCloudLog.e("删除wav录音文件失败");
            }
            onError("录音时间过短");
            return false;
        } else {
            // The conversion runs off the calling thread. On success, both files move to
            // savePath plus the current milliseconds, and the listener gets the AMR path.
            AsyncTask<Object, Object, Object> astask = new AsyncTask<Object, Object, Object>() {

                @Override
                protected Object doInBackground(Object... params) {
                    // Reads the recorded AMR file and writes the WAV working file.
                    boolean flag = GAudioCodecConverter.convertAmrToWav(COM_FILE, REC_FILE);
                    if (flag) {
                        long timestamp = System.currentTimeMillis();
                        // With savePath "/v/" and the clock at 1000 ms, the files become
                        // "/v/1000.amr" and "/v/1000.wav".
                        String timestamppath = savePath + timestamp;
                        String tsrecordfile = timestamppath + REC_EXT;
                        String tscompressedfile = timestamppath + COM_EXT;
                        GFileUtils.renameFile(COM_FILE, tscompressedfile);
                        GFileUtils.renameFile(REC_FILE, tsrecordfile);
                        // onStop posts to the UI thread, so the listener does not run on this
                        // background thread.
                        onStop(recordtime, tscompressedfile);
                    } else {
                        GCloudLog.e("wav转换amr失败");
                        GFileUtils.deleteFile(REC_FILE);
                        GFileUtils.deleteFile(COM_FILE);
                        onError("wav转换amr失败");
                    }
                    return null;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
                }

                @Override
                protected void onProgressUpdate(Object... values) {
                    super.onProgressUpdate(values);
                }
            };
            astask.execute(null, null);

            return true;
        }
    }

    private void clearTimerTask() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if (soundMeterTimerTask != null) {
            soundMeterTimerTask.cancel();
            soundMeterTimerTask = null;
        }

        // purge() drops the cancelled tasks from the Timer's queue; time is zeroed for the next
        // recording.
        timer.purge();
        time = 0;
    }

    @Override
    public boolean reset() {
        if (mRecorder != null) {
            mRecorder.release();
        }
        
        mRecorder = new MediaRecorder();
        state = State.INITIALIZING;
        GCloudLog.d("AudioRecord reset success!");
        return true;
    }

    @Override
    public void cancel() {
        GFileUtils.deleteFile(REC_FILE);
        GFileUtils.deleteFile(COM_FILE);
    }

    @Override
    public double getAmplitude() {
        int amplitude = mRecorder.getMaxAmplitude();
        GCloudLog.d("getMaxAmplitude is " + amplitude);
        return amplitude / 32768.0;
    }

    @Override
    public boolean isRecording() {
        if (state == State.RECORDING) {
            return true;
        }

        return false;
    }

    @Override
    public void setSavePath(String path) {
        savePath = path;
        REC_FILE = savePath + REC_NAME;
        COM_FILE = savePath + COM_NAME;
    }

    @Override
    public void setMaxTime(float t) {
        maxTime = t;
    }

    @Override
    public void setMinTime(float t) {
        minTime = t;        
    }

    @Override
    public void setListener(IRecorderListener listener) {
        this.listener = listener;
    }
}
