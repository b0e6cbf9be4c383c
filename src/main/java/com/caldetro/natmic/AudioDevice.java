/*
 * Captures microphone audio on Android and delivers it to a caller as float frames. startRecording
 * opens an AudioRecord with 16-bit PCM and starts a background thread. That thread reads, converts
 * and passes AudioFrame objects to the Callback until it is interrupted or a read fails. The
 * thread is kept in recordingThread under the object's lock and owns the AudioRecord.
 * stopRecording interrupts the thread, waits for it to finish, then clears the field.
 */
package com.caldetro.natmic;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

public final class AudioDevice {

    public interface Callback { void onSampleBuffer (AudioFrame frame); }

    private final int audioSource;
    private final String name;
    private final boolean echoCancellation;
    private Thread recordingThread;

    /**
     * Builds new instances on every call, one for the plain MIC source and one for
     * VOICE_COMMUNICATION; both share a display name and differ in the echoCancellation flag.
     */
    public static AudioDevice[] devices () { return new AudioDevice[] {
        new AudioDevice(MediaRecorder.AudioSource.MIC, "Built-in Microphone", false),
        new AudioDevice(MediaRecorder.AudioSource.VOICE_COMMUNICATION, "Built-in Microphone", true)
    }; }
    public String name () { return name; }
    public String uniqueID () { return "" + audioSource; }
    public boolean echoCancellation () { return echoCancellation; }

    public synchronized boolean isRecording () { return recordingThread != null; }

    public synchronized boolean startRecording (int sampleRate, int channelCount, final Callback delegate) {
        // channelCount indexes the table directly: 1 gives mono, 2 gives stereo, and 0 or 3 to 5
        // give CHANNEL_INVALID; any value outside 0 to 5 throws ArrayIndexOutOfBoundsException.
        final int channelSpec = new int[] {AudioFormat.CHANNEL_INVALID, AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_INVALID, AudioFormat.CHANNEL_INVALID, AudioFormat.CHANNEL_INVALID} [channelCount];
        final int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelSpec, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(audioSource, sampleRate, channelSpec, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Construction can fail without throwing, so the state is checked and the record released
        // before false is returned, leaving recordingThread unchanged.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) { Log.e("Unity", "NatMic Error: Failed to acquire microphone connection: " + audioRecord.getState()); audioRecord.release(); return false; }
        // 16-bit samples: two bytes each
        final short[] sampleBuffer = new short[bufferSize / 2];
        recordingThread = new Thread(new Runnable() {
            @Override public void run () {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                audioRecord.startRecording();
                Log.v("Unity", "NatMic: Microphone " + uniqueID() + " started recording with format: " + audioRecord.getChannelCount() + "@" + audioRecord.getSampleRate() + "Hz");
                // The interrupt flag is tested only after a read returns samples, so stopping
                // takes effect after the next non-empty read.
                while (true) {
                    // Read
                    int sampleCount = audioRecord.read(sampleBuffer, 0, sampleBuffer.length);
                    // A zero read delivers nothing and retries; a negative value is an AudioRecord
                    // error code.
                    if (sampleCount == 0) continue;
                    if (sampleCount < 0) {
                        Log.e("Unity", "NatMic Error: Failed to read microphone " + uniqueID() + " samples with error: " + sampleCount);
                        stopRecording();
                        break;
                    }
                    // Check
                    if (Thread.currentThread().isInterrupted()) break;
                    // Convert
                    float[] floatBuffer = new float[sampleCount];
                    // Divides by 32767, so 16384 becomes about 0.5 and -32768 slightly below -1.0;
                    // each read gets a fresh array, so the callback may keep the frame.
                    for (int i = 0; i < sampleCount; ++i)
                        floatBuffer[i] = sampleBuffer[i] / (float)Short.MAX_VALUE;
                    // Callback
                    AudioFrame frame = new AudioFrame(floatBuffer, audioRecord.getSampleRate(), audioRecord.getChannelCount(), System.nanoTime());
                    delegate.onSampleBuffer(frame);
                }
                audioRecord.stop();
                audioRecord.release();
                Log.v("Unity", "NatMic: Microphone " + uniqueID() + " stopped recording");
            }
        }, "NatMic Microphone Thread");
        recordingThread.start();
        return true;
    }

    public void stopRecording () {
        final Thread thread;
        synchronized (this) { thread = recordingThread; }
        // Requires an active recording: with none, thread is null and interrupt throws
        // NullPointerException.
        thread.interrupt();
        // Joined without the lock, so a read error's own stopRecording on that thread can't block on it
        try { thread.join(); } catch (InterruptedException ignored) {}
        // Cleared only if unchanged, so a recording started elsewhere while this call was joining
        // is not lost.
        synchronized (this) { if (recordingThread == thread) recordingThread = null; }
    }

    public static final class AudioFrame {
        public final float[] sampleBuffer;
        public final int sampleRate;
        public final int channelCount;
        public final long timestamp;

        AudioFrame (float[] sampleBuffer, int sampleRate, int channelCount, long timestamp) {
            this.sampleBuffer = sampleBuffer;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.timestamp = timestamp;
        }
    }

    private AudioDevice (int audioSource, String name, boolean echoCancellation) {
        this.audioSource = audioSource;
        this.name = name;
        this.echoCancellation = echoCancellation;
    }
}
