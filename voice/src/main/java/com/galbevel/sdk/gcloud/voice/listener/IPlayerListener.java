/*
 * Callbacks for each playback state change, plus errors carrying a message.
 */
package com.galbevel.sdk.gcloud.voice.listener;

public interface IPlayerListener {
    void onStart();

    void onPause();

    void onResume();

    void onStop();

    void onCompleted();

    void onError(String errorMsg);
}
