/*
 * Plays audio files through the native BASS library. initLibraries must run first: it initializes
 * the default output device at 44100 Hz and loads each BASS plugin found in the app's native
 * library folder. playFilePath creates a stream, records its length, attaches an end sync and
 * starts playback. The sync clears isPlaying and posts completion to the UI thread. The channel
 * handle is static, so all instances act on the stream created most recently.
 */
package com.draderen.loopy.media;

import android.content.Context;
import android.util.Log;

import com.un4seen.bass.BASS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.telegram.messenger.AndroidUtilities;

public class BASSAudioPlayer implements AudioPlayer {

    private static int chan;
    private static boolean librariesInitialized = false;
    private static boolean librariesInitializing = false;
    private static int[] fxBands = new int[10];
    private static int fxReverb;
    private FileChannel fc;
    private String filePath;
    private int totalTime;
    public boolean isPlaying;
    private final Object lock = new Object();
    private CompletionListener completionListener = null;
    private ErrorListener errorListener = null;
    int req;

    /**
     * True only after BASS_Init succeeded and at least one plugin file loaded.
     */
    public static boolean isBASSLibraryInitialized() {
        return librariesInitialized;
    }

    public static void initLibraries(Context context) {
        // The in-progress flag keeps a nested call from starting setup again. It is cleared on
        // both outcomes, so a failed setup can be retried.
        if (!librariesInitializing) {
            librariesInitializing = true;
            librariesInitialized = false;

            if (!BASS.BASS_Init(-1, 44100, 0)) {
                librariesInitializing = false;
            } else {
                boolean ok = false;

                String libsPath = context.getApplicationInfo().nativeLibraryDir;
                // Matches any file name containing "libbass". ok becomes true if any load returns
                // a nonzero plugin handle.
                for (String fn : new File(libsPath).list()) {
                    if (fn.contains("libbass")) {
                        int plug = BASS.BASS_PluginLoad(libsPath + "/" + fn, 0);
                        if (plug != 0) {
                            ok = true;
                        }
                    }
                }

                librariesInitialized = ok;
                librariesInitializing = false;
            }
        }
    }

    /**
     * BASS calls this from its own thread when the channel reaches its end, so the listener is
     * posted to the UI thread.
     */
    private final BASS.SYNCPROC EndSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            isPlaying = false;
            if (completionListener != null) {
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        completionListener.onCompletion(BASSAudioPlayer.this);
                    }
                });
            }
        }
    };

    /**
     * Appends each downloaded chunk to filePath, opening the file channel on the first chunk and
     * doing nothing while filePath is null. A null buffer marks the end: it closes and clears the
     * channel, so a later download starts a new file.
     */
    private final BASS.DOWNLOADPROC StatusProc = new BASS.DOWNLOADPROC() {
        @Override
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
            String path = filePath;
            if (path == null) {
                return;
            }

            try {
                if (buffer != null) {
                    if (fc == null) {
                        fc = new FileOutputStream(new File(filePath)).getChannel();
                    }
                    fc.write(buffer);
                } else {
                    if (fc != null) {
                        fc.close();
                        fc = null;
                    }
                }
            } catch (IOException e) {
                Log.e("BASSPlayer","Error",e);
            }
        }
    };

    public BASSAudioPlayer() {

    }

    @Override
    public void play() {
        // restart is false, so a paused channel resumes from where it stopped.
        BASS.BASS_ChannelPlay(chan, false);
        isPlaying = true;
    }

    @Override
    public void pause() {
        BASS.BASS_ChannelPause(chan);
        isPlaying = false;
    }

    @Override
    public void setVolume(float left, float right) {
        BASS.BASS_SetVolume(left);
    }

    @Override
    public void stop() {
        // Pauses rather than frees, so play can resume at the same position; the stream is freed
        // only in cleanup.
        BASS.BASS_ChannelPause(chan);
        isPlaying = false;
    }

    @Override
    public void cleanup() {
        // Both free calls are made so the handle is released whether BASS created it as a stream
        // or as music. The call that doesn't match the handle type returns an error and changes
        // nothing.
        BASS.BASS_MusicFree(chan);
        BASS.BASS_StreamFree(chan);
        filePath = null;
    }

    @Override
    public int getDuration() {
        return this.totalTime;
    }

    @Override
    public int getCurrentPosition() {
        long sampleLocation = BASS.BASS_ChannelGetPosition(chan, 0);
        // Milliseconds, truncated after the multiply: 2.7 s gives 2700.
        return (int) (BASS.BASS_ChannelBytes2Seconds(chan,sampleLocation)*1000);
    }

    @Override
    public void seekTo(int msec) {
        // Seconds with their fraction: 2500 ms seeks to 2.5 s.
        BASS.BASS_ChannelSetPosition(chan, (BASS.BASS_ChannelSeconds2Bytes(chan, msec / 1000.0)), 0);
    }

    @Override
    public void setAudioStreamType(int streamtype) {

    }

    @Override
    public void setOnCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void playFilePath(String path ) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // A zero handle means BASS couldn't open the file. The error listener is then called on
        // the caller's thread, and nothing is thrown.
        chan = BASS.BASS_StreamCreateFile(path,0,0,0);
        if (chan == 0) {
            if (errorListener != null) errorListener.onError(this);
        } else {
            long bytes = BASS.BASS_ChannelGetLength(chan,0);
            // Milliseconds, as in getCurrentPosition: 3.9 s gives 3900.
            totalTime = (int)(BASS.BASS_ChannelBytes2Seconds(chan,bytes)*1000);

            // get the channel info
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(chan, info);
            // a sync to detect when the channel ends
            BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_END, 0, EndSync, 0);
            play();
        }
    }
}
