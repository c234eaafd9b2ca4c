/*
 * Tests both AudioPlayer implementations against WAV files written at test time. SystemAudioPlayer
 * runs on Robolectric's shadow MediaPlayer, whose duration and errors are set per path with
 * addMediaInfo and whose time advances only when the main looper is idled. BASSAudioPlayer reads
 * the real file and its test waits in real time for completion. Both report through the completion
 * and error listeners that listen installs, and each test checks that only the expected one fired.
 */
package com.draderen.loopy.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One-slot arrays record what each listener received; a lambda cannot assign a local but can
     * write an array element.
     */
    private final AudioPlayer[] completed = new AudioPlayer[1];
    private final AudioPlayer[] failed = new AudioPlayer[1];

    private void listen(AudioPlayer player) {
        player.setOnCompletionListener(ap -> completed[0] = ap);
        player.setOnErrorListener(ap -> failed[0] = ap);
    }

    /** A PCM WAV of the given length: 8000 Hz, mono, 16 bit (16000 bytes a second). */
    private File wav(String name, int millis) throws IOException {
        // 16000 bytes a second is 16 bytes a millisecond, so 2000 ms gives 32000 data bytes;
        // allocate zero-fills them, so the audio is silence.
        int data = millis * 16;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: the 36 header bytes still to come
        // plus the data.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes());
        // fmt chunk of 16 bytes: format 1 (PCM), 1 channel, 8000 Hz, 16000 bytes a second, 2-byte
        // frames, 16 bits a sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(data);
        File f = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }

    @Test
    public void systemPlayerPlaysThroughMediaPlayerAndReportsCompletion() throws Exception {
        String path = wav("a.wav", 2000).getPath();
        // Tells the shadow player this path lasts 2000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        SystemAudioPlayer player = new SystemAudioPlayer();
        listen(player);

        player.playFilePath(path);
        assertTrue(player.isPlaying());
        assertEquals(2000, player.getDuration());
        // Seeking to 1500 leaves 500 ms; idling the looper applies the seek before the position is
        // read.
        player.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, player.getCurrentPosition());

        // Advancing 600 ms passes the 500 ms left, so completion must have fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertSame(player, completed[0]);
        assertNull(failed[0]);
        player.cleanup();
    }

    @Test
    public void systemPlayerErrorGoesToErrorListenerOnly() throws Exception {
        String path = wav("bad.wav", 2000).getPath();
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // Error at 500 ms; idling 2500 ms passes the 2000 ms end, so a completion would show up
        // had the error not stopped playback.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
        SystemAudioPlayer player = new SystemAudioPlayer();
        listen(player);

        player.playFilePath(path);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertSame(player, failed[0]);
        // the error is reported as handled, so no completion follows it
        assertNull(completed[0]);
    }

    @Test
    public void bassPlayerPlaysWavWithDurationPositionSeekAndCompletion() throws Exception {
        BASSAudioPlayer player = new BASSAudioPlayer();
        listen(player);

        // 3500 ms of audio, 56000 data bytes.
        player.playFilePath(wav("b.wav", 3500).getPath());
        assertTrue(player.isPlaying);
        // milliseconds, as the system player gives them
        assertEquals(3500, player.getDuration());
        player.pause();
        // paused a moment after the start: the clock moved it by no more than that moment
        assertTrue(player.getCurrentPosition() < 500);
        // Seeking while paused must read back exactly 2700, leaving 800 ms to play.
        player.seekTo(2700);
        assertEquals(2700, player.getCurrentPosition());

        player.play();
        // Playback runs in real time, so the loop waits up to 5 seconds, sleeping 20 ms and
        // running queued main-looper tasks between checks.
        long end = System.currentTimeMillis() + 5000;
        while (completed[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(player, completed[0]);
        assertFalse(player.isPlaying);
        // the position moved to the end while playing
        assertEquals(3500, player.getCurrentPosition());
        assertNull(failed[0]);
        player.cleanup();
    }

    @Test
    public void bassPlayerReportsUnreadableFileToErrorListener() throws Exception {
        // The .wav name does not make the file audio; playback must fail on its content.
        File text = folder.newFile("notes.wav");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not audio at all, just words".getBytes());
        }
        BASSAudioPlayer player = new BASSAudioPlayer();
        listen(player);

        player.playFilePath(text.getPath());
        assertSame(player, failed[0]);
        assertFalse(player.isPlaying);

        // Cleared so the next assert proves the missing file raised its own error.
        failed[0] = null;
        player.playFilePath(new File(folder.getRoot(), "missing.wav").getPath());
        assertSame(player, failed[0]);
    }
}
