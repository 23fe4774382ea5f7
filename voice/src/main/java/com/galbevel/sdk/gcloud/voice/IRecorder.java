package com.galbevel.sdk.gcloud.voice;

import com.galbevel.sdk.gcloud.voice.listener.IRecorderListener;

public interface IRecorder {
    /**
     * Takes the audio source, sample rate, channel config and format, as AudioRecord does; save
     * path, limits and listener have their own setters.
     */
    boolean initialize(int audioSource, int sampleRate, int channelConfig, int audioFormat);
    void destroy();

    boolean start();
    boolean stop();
    boolean reset();
    void cancel();
    double getAmplitude();
    boolean isRecording();

    void setSavePath(String savePath);
    /**
     * Maximum and minimum recording lengths are given in seconds.
     */
    void setMaxTime(float seconds);
    void setMinTime(float seconds);
    void setListener(IRecorderListener listener);
}
