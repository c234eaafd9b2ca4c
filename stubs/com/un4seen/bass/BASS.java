/*
 * Unlike the real BASS library, no output device is opened and no native code runs here: the
 * volume is only remembered, and the mode argument of the length, position and seek calls is
 * ignored, so every position is in bytes.
 */
package com.un4seen.bass;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the BASS native audio library (an audio device, not to be had here): only the
 * members the app calls. A stream's length and format come from the file's WAV header; while a
 * channel plays its position moves with the clock, and its END syncs fire, on a BASS thread, when
 * it reaches the end. A file it can't read as WAV gives handle 0. No sound is made.
 */
public class BASS {

    public static final int BASS_SYNC_END = 2;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_CHANNELINFO {
        public int freq;
        public int chans;
        public int flags;
        public int ctype;
        public int origres;
        public int plugin;
        public int sample;
        public String filename;
    }

    private static class Sync {
        int handle;
        SYNCPROC proc;
        Object user;
    }

    private static class Stream {
        String file;
        int freq, chans, bits, byteRate, blockAlign;
        long length;
        long basePosition; // bytes, at playStart
        long playStart;    // nanoTime when playing started, or -1 when not playing
        ScheduledFuture<?> endTask;
        int clock; // counts starts and stops, so an end scheduled by an earlier start is ignored
        final ArrayList<Sync> syncs = new ArrayList<>();

        long position() {
            if (playStart < 0) {
                return basePosition;
            }
            long moved = (long) ((System.nanoTime() - playStart) / 1e9 * byteRate);
            return Math.min(length, align(basePosition + moved));
        }

        long align(long bytes) {
            return bytes - bytes % blockAlign;
        }
    }

    private static final HashMap<Integer, Stream> streams = new HashMap<>();
    private static final ScheduledExecutorService bassThread = Executors.newSingleThreadScheduledExecutor();
    private static int lastHandle = 0;
    private static int lastPlugin = 0;
    private static float volume = 1;

    /**
     * Real BASS_Init opens an output device and can fail; here it always gives true and ignores
     * all three arguments.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        return true;
    }

    /** A plugin loads when its file can be read; gives its handle, or 0. */
    public static synchronized int BASS_PluginLoad(String file, int flags) {
        // Real BASS_PluginLoad loads the file as a native add-on and fails on a file that is not
        // one; here any readable file counts, and the handle is only a running count.
        File f = new File(file);
        return f.isFile() && f.canRead() ? ++lastPlugin : 0;
    }

    public static synchronized boolean BASS_SetVolume(float value) {
        volume = value;
        return true;
    }

    /** Opens a WAV (PCM) file; offset and length are ignored. Gives 0 for a file it can't read. */
    public static synchronized int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        // Real BASS also opens MP3, OGG and AIFF files without a plugin, and starts and ends at
        // the given offset and length; here only WAV is read, and the flags are ignored too.
        Stream s = new Stream();
        s.file = file;
        s.playStart = -1;
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                if (readTag(in) != 0x46464952 /* RIFF */) {
                    return 0;
                }
                readLE(in, 4);
                if (readTag(in) != 0x45564157 /* WAVE */) {
                    return 0;
                }
                while (true) {
                    int tag = readTag(in);
                    long size = readLE(in, 4) & 0xffffffffL;
                    if (tag == 0x20746d66 /* "fmt " */) {
                        readLE(in, 2); // format
                        s.chans = (int) readLE(in, 2);
                        s.freq = (int) readLE(in, 4);
                        s.byteRate = (int) readLE(in, 4);
                        s.blockAlign = (int) readLE(in, 2);
                        s.bits = (int) readLE(in, 2);
                        in.skipBytes((int) (size - 16 + (size & 1)));
                    } else if (tag == 0x61746164 /* data */) {
                        if (s.byteRate <= 0 || s.blockAlign <= 0) {
                            return 0;
                        }
                        s.length = s.align(size);
                        break;
                    } else {
                        in.skipBytes((int) (size + (size & 1)));
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return 0;
        }
        int handle = ++lastHandle;
        streams.put(handle, s);
        return handle;
    }

    private static int readTag(DataInputStream in) throws IOException {
        return (int) readLE(in, 4);
    }

    private static long readLE(DataInputStream in, int bytes) throws IOException {
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            value |= (long) in.readUnsignedByte() << (8 * i);
        }
        return value;
    }

    public static synchronized boolean BASS_StreamFree(int handle) {
        Stream s = streams.remove(handle);
        if (s == null) {
            return false;
        }
        cancelEnd(s);
        return true;
    }

    /** No MOD music is ever loaded by this stand-in, so there is none to free. */
    public static synchronized boolean BASS_MusicFree(int handle) {
        return false;
    }

    public static synchronized boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Stream s = streams.get(handle);
        if (s == null) {
            return false;
        }
        // Only freq, chans, origres and filename are filled here; flags, ctype, plugin and sample
        // keep whatever the caller left in them, where real BASS sets them for every channel.
        info.freq = s.freq;
        info.chans = s.chans;
        info.origres = s.bits;
        info.filename = s.file;
        return true;
    }

    public static synchronized long BASS_ChannelGetLength(int handle, int mode) {
        Stream s = streams.get(handle);
        return s == null ? -1 : s.length;
    }

    public static synchronized long BASS_ChannelGetPosition(int handle, int mode) {
        Stream s = streams.get(handle);
        return s == null ? -1 : s.position();
    }

    public static synchronized double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Stream s = streams.get(handle);
        return s == null || pos < 0 ? -1 : (double) pos / s.byteRate;
    }

    public static synchronized long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Stream s = streams.get(handle);
        return s == null ? -1 : s.align((long) (pos * s.byteRate));
    }

    public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Stream s = streams.get(handle);
        if (s == null || pos < 0 || pos > s.length) {
            return false;
        }
        s.basePosition = s.align(pos);
        if (s.playStart >= 0) {
            startClock(handle, s);
        }
        return true;
    }

    public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
        Stream s = streams.get(handle);
        if (s == null) {
            return false;
        }
        if (restart) {
            s.basePosition = 0;
        } else if (s.playStart >= 0) {
            return true;
        }
        startClock(handle, s);
        return true;
    }

    public static synchronized boolean BASS_ChannelPause(int handle) {
        Stream s = streams.get(handle);
        if (s == null || s.playStart < 0) {
            return false;
        }
        s.basePosition = s.position();
        s.playStart = -1;
        cancelEnd(s);
        return true;
    }

    /** Only BASS_SYNC_END is supported; gives the sync's handle, or 0. */
    public static synchronized int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Stream s = streams.get(handle);
        if (s == null || type != BASS_SYNC_END || proc == null) {
            return 0;
        }
        Sync sync = new Sync();
        sync.handle = ++lastHandle;
        sync.proc = proc;
        sync.user = user;
        s.syncs.add(sync);
        return sync.handle;
    }

    private static void startClock(final int handle, final Stream s) {
        cancelEnd(s);
        final int clock = s.clock;
        s.playStart = System.nanoTime();
        long remainingNanos = (long) ((s.length - s.basePosition) * 1e9 / s.byteRate);
        s.endTask = bassThread.schedule(new Runnable() {
            @Override
            public void run() {
                reachedEnd(handle, s, clock);
            }
        }, remainingNanos, TimeUnit.NANOSECONDS);
    }

    private static void cancelEnd(Stream s) {
        s.clock++;
        if (s.endTask != null) {
            s.endTask.cancel(false);
            s.endTask = null;
        }
    }

    private static void reachedEnd(int handle, Stream s, int clock) {
        ArrayList<Sync> syncs;
        synchronized (BASS.class) {
            if (streams.get(handle) != s || s.clock != clock) {
                return;
            }
            s.basePosition = s.length;
            s.playStart = -1;
            s.endTask = null;
            syncs = new ArrayList<>(s.syncs);
        }
        for (Sync sync : syncs) {
            sync.proc.SYNCPROC(sync.handle, handle, 0, sync.user);
        }
    }
}
