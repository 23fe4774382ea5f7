/*
 * Recording callbacks: volume readings, remaining seconds, start, stop with seconds and local
 * path, errors, and time-up.
 */
package com.galbevel.sdk.gcloud.voice.listener;

public interface IRecorderListener {
    void onVolume(double volume);

    void onTimeRemain(float seconds);

    void onStart();

    void onStop(float seconds, String localPath);

    void onError(final String errorMsg);

    void onTimeUp();
}
