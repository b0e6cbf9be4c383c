/*
 * Checks the microphone wrapper against Robolectric's fake AudioRecord: each test installs a read
 * source, then starts a device and watches frames and recording state. keepFirst stores only the
 * first delivered frame and releases the latch once, so a test can wait for one frame and then
 * inspect it while later frames are ignored. The three tests cover normal delivery and stop, a
 * read error that ends recording by itself, and a read error that arrives while stopRecording is
 * waiting.
 */
package com.caldetro.natmic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceTest {

    private final AtomicReference<AudioDevice.AudioFrame> firstFrame = new AtomicReference<>();
    private final CountDownLatch framed = new CountDownLatch(1);
    /**
     * compareAndSet succeeds only for the first frame, so the latch counts down exactly once
     * however many frames arrive.
     */
    private final AudioDevice.Callback keepFirst = frame -> {
        if (firstFrame.compareAndSet(null, frame)) framed.countDown();
    };

    @Test
    public void recordingDeliversConvertedFramesUntilStopped() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Alternating 16384 and Short.MIN_VALUE pins the scale: the asserts below need
                // 16384 to become 0.5 within 1e-4 and Short.MIN_VALUE to land below -1, so the
                // divisor must be smaller than 32768.
                for (int i = 0; i < size; i++) data[offset + i] = i % 2 == 0 ? (short) 16384 : Short.MIN_VALUE;
                return size;
            }
        });
        AudioDevice[] devices = AudioDevice.devices();
        // Requires at least two devices that differ in both uniqueID and echo cancellation.
        assertTrue(!devices[0].uniqueID().equals(devices[1].uniqueID())
                && devices[0].echoCancellation() != devices[1].echoCancellation());

        AudioDevice device = devices[1];
        assertTrue(device.startRecording(48000, 2, keepFirst));
        // Waits up to 5 s for the first frame, so the recording thread must actually deliver.
        assertTrue(framed.await(5, TimeUnit.SECONDS));
        assertTrue(device.isRecording());
        device.stopRecording();
        assertFalse(device.isRecording());

        AudioDevice.AudioFrame frame = firstFrame.get();
        assertEquals(0.5f, frame.sampleBuffer[0], 1e-4f);
        assertTrue(frame.sampleBuffer[1] < -1f);
        assertEquals(48000, frame.sampleRate);
        assertEquals(2, frame.channelCount);
    }

    @Test
    public void readErrorEndsRecordingWithoutFrames() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return -3;
            }
        });
        AudioDevice device = AudioDevice.devices()[0];
        assertTrue(device.startRecording(16000, 1, keepFirst));
        // Polls for up to 500 × 10 ms = 5 s for the read error to end recording without any stop
        // call.
        for (int i = 0; i < 500 && device.isRecording(); i++) Thread.sleep(10);
        assertFalse(device.isRecording());
        assertNull(firstFrame.get());
    }

    @Test
    public void readErrorWhileStoppingDoesNotDeadlock() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                while (!Thread.currentThread().isInterrupted()) Thread.yield();
                return -3;
            }
        });
        AudioDevice device = AudioDevice.devices()[0];
        assertTrue(device.startRecording(16000, 1, keepFirst));
        Thread stopper = new Thread(device::stopRecording);
        // Daemon, so a stopper that hangs cannot keep the test JVM alive.
        stopper.setDaemon(true);
        stopper.start();
        stopper.join(5000);
        assertFalse(stopper.isAlive());
        assertFalse(device.isRecording());
    }
}
