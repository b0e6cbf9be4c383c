/*
 * Runs all three plug-ins as the game would: it reads the channel from a fake APK, lists the
 * microphones, opens an evaluation session, then records one second of a synthetic tone into it.
 * Each microphone frame arrives as floats and is turned back into 16-bit little-endian PCM before
 * feedAudio, and the latch ends the capture after 16000 mono samples. The session is started
 * before recording begins, and stopped only after the device stops, so the single result covers
 * all fed audio. The messages meant for the game are then read back from the "Unity" log tag.
 */
package com.calvivex.omses;

import android.content.Context;

import com.caldetro.natmic.AudioDevice;
import com.calvivex.channeltool.ChannelUtil;
import com.calvivex.offlineSkegn.SkegnManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The start: plays the game engine's part, calling the three plug-ins as the game's scripts do.
 * Run with `mvn -q test -Dtest=HostExample`; it prints what they give and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // Robolectric installs no APK: point sourceDir at a zip that carries a channel entry.
        File apk = File.createTempFile("game", ".apk");
        // The temporary file is removed when the JVM exits.
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/Channel@store"));
            zip.closeEntry();
        }
        context.getApplicationInfo().sourceDir = apk.getPath();
        System.out.println("channel: " + ChannelUtil.getChannel(context));

        AudioDevice[] devices = AudioDevice.devices();
        for (AudioDevice device : devices)
            System.out.println("device: " + device.name() + ", uniqueID " + device.uniqueID() + ", echo cancellation " + device.echoCancellation());

        SkegnManager manager = new SkegnManager();
        manager.initCallback(context);
        manager.initEngine("{\"appKey\":\"example\"}");
        // The session opens before the microphone starts, so every frame fed has a session to
        // count into.
        manager.startRecord("SpeechScore", "OnResult", "{\"coreType\":\"word.eval\",\"refText\":\"hello\"}");

        // The microphone hears a 440 Hz tone and keeps delivering it, as a microphone does.
        final int sampleRate = 16000;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // t survives across reads, so the sine continues smoothly from one buffer into the
            // next.
            private long t;
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, t++)
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / sampleRate));
                return size;
            }
        });
        final AtomicInteger frames = new AtomicInteger(), samples = new AtomicInteger();
        final CountDownLatch oneSecond = new CountDownLatch(1);
        devices[0].startRecording(sampleRate, 1, frame -> {
            // Frames that arrive after one second is collected are dropped, since stopRecording
            // may run a little later.
            if (oneSecond.getCount() == 0) return;
            byte[] pcm = new byte[frame.sampleBuffer.length * 2];
            for (int i = 0; i < frame.sampleBuffer.length; i++) {
                // Scales back to 16 bits, e.g. 0.25 × 32767 = 8191.75, truncated to 8191 (0x1FFF).
                short sample = (short) (frame.sampleBuffer[i] * Short.MAX_VALUE);
                // Low byte first, then high byte: 8191 becomes 0xFF, 0x1F.
                pcm[2 * i] = (byte) sample;
                pcm[2 * i + 1] = (byte) (sample >> 8);
            }
            manager.feedAudio(pcm);
            frames.incrementAndGet();
            // At 16000 Hz mono, 16000 samples make one second.
            if (samples.addAndGet(frame.sampleBuffer.length) >= sampleRate) oneSecond.countDown();
        });
        // The await result is ignored, so after 10 s the run goes on and prints whatever was
        // captured.
        oneSecond.await(10, TimeUnit.SECONDS);
        devices[0].stopRecording();
        System.out.println("recorded: " + frames.get() + " frames, " + samples.get() + " samples");

        // Stopping makes the engine report to the "SpeechScore" object; deleting the engine
        // afterwards releases the handle.
        manager.stopRecord();
        manager.deleteEngine();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            if (item.msg.startsWith("SpeechScore.")) System.out.println("to game object: " + item.msg);
    }
}
