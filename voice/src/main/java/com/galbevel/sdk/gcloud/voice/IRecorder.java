package com.galbevel.sdk.gcloud.voice;

import com.galbevel.sdk.gcloud.voice.listener.IRecorderListener;

public interface IRecorder {
    /**
     * Takes the audio format and interval; save path, limits and listener have their own setters.
     */
    boolean initialize(int channelCount, int byteCountPerSample, int sampleRate, int intervalTime);
    void destroy();

    boolean start();
    boolean stop();
    boolean reset();
    void cancel();
    double getAmplitude();
    boolean isRecording();

    void setSavePath(String PCMFilePath);
    /**
     * Maximum and minimum recording lengths are given in seconds.
     */
    void setMaxTime(float seconds);
    void setMinTime(float seconds);
    void setListener(IRecorderListener listener);
}
