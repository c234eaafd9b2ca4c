/*
 * Adapts Android's MediaPlayer to AudioPlayer by subclassing it. Most methods forward straight to
 * the superclass. playFilePath loads, prepares and starts a file in one call. The listener setters
 * wrap the given listener so callbacks receive this object as an AudioPlayer.
 */
package com.draderen.loopy.media;

import android.media.MediaPlayer;

import java.io.IOException;

import org.telegram.messenger.FileLog;

public class SystemAudioPlayer extends MediaPlayer implements AudioPlayer {
    private CompletionListener listener = null;
    private ErrorListener errorListener = null;


    @Override
    public void play() {
        super.start();
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void cleanup() {
        try {
            // Each step has its own try, so a failure in reset or stop still lets release run.
            // After release the player can't be used again.
            super.reset();
        } catch (Exception e) {
            FileLog.e("tmessages", e);
        }

        try {
            super.stop();
        } catch (Exception e) {
            FileLog.e("tmessages", e);
        }

        try {
            super.release();
        } catch (Exception e) {
            FileLog.e("tmessages", e);
        }
    }

    @Override
    public int getDuration() {
        return super.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return super.getCurrentPosition();
    }

    @Override
    public void seekTo(int msec) {
        super.seekTo(msec);
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        super.setAudioStreamType(streamtype);
    }

    @Override
    public void playFilePath(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // MediaPlayer accepts a data source only in its idle state, so a player that has already
        // played must be reset first. prepare blocks the calling thread until the file is ready.
        super.setDataSource(path);
        super.prepare();
        super.start();
    }

    @Override
    public void setOnCompletionListener(CompletionListener listener) {
        this.listener = listener;
        // The wrapper reads the field when the event fires, so a later call replaces the listener,
        // and passing null silences it.
        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (SystemAudioPlayer.this.listener != null)
                    SystemAudioPlayer.this.listener.onCompletion(SystemAudioPlayer.this);
            }
        });
    }

    @Override
    public void setOnErrorListener(ErrorListener listener) {
        this.errorListener = listener;
        super.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (SystemAudioPlayer.this.errorListener != null)
                    SystemAudioPlayer.this.errorListener.onError(SystemAudioPlayer.this);
                return true; // report the error as handled, otherwise OnCompletionListener is called too
            }
        });
    }
}
