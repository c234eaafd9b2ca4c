/*
 * Common playback contract so callers can drive either the BASS-based or the MediaPlayer-based
 * player. Times are in milliseconds. Completion and errors are reported through the nested
 * listeners, which receive the player itself.
 */
package com.draderen.loopy.media;

import java.io.IOException;

public interface AudioPlayer {
    public interface CompletionListener {
        public void onCompletion(AudioPlayer ap);
    }
    public interface ErrorListener {
        public void onError(AudioPlayer ap);
    }
    public void play();
    public void pause();
    public void stop();
    public void cleanup();
    public int getDuration();
    public int getCurrentPosition();
    public void seekTo(int msec);
    public void setAudioStreamType(int streamtype);
    public void setOnCompletionListener(AudioPlayer.CompletionListener listener);
    public void setOnErrorListener(AudioPlayer.ErrorListener listener);
    public void playFilePath(String file) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;
    public void setVolume(float leftVolume, float rightVolume);
}
