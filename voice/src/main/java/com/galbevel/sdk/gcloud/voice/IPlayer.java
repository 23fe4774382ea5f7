/*
 * Declares an audio player: play by file path, pause, resume, stop and reset controls, stereo
 * volume, position and state queries, plus a listener.
 */
package com.galbevel.sdk.gcloud.voice;

import com.galbevel.sdk.gcloud.voice.listener.IPlayerListener;

public interface IPlayer {
    boolean initialize();
    void destroy();

    int play(String filePath);
    boolean pause();
    boolean resume();
    boolean stop();
    boolean reset();

    void setListener(IPlayerListener listener);

    void setVolume(float leftVolume, float rightVolume);

    int getPlayPosition();

    boolean isPause();
    boolean isPlaying();
}
