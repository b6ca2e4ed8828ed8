/*
 * Runs a standalone microphone capture while VOX settings are tested, feeding each frame through a
 * fresh VOX gate and reporting mic levels to the session bridge. start() opens the recorder and
 * launches a worker thread that reads, gates and reports until stop() clears the running flag.
 * updateGate adjusts the live gate's sensitivity or threshold while the probe runs. Only one probe
 * runs at a time, because start always stops the previous one first.
 */
package pl.lorlatro.app.intercom;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Lekki probe mikrofonu podczas testu VOX.
 */
final class IntercomMicProbe {

    private static final int SAMPLE_RATE = 48_000;
    /**
     * 960 samples at 48 kHz is a 20 ms frame.
     */
    private static final int FRAME_SAMPLES = 960;

    private final IntercomSessionBridge bridge;

    private volatile boolean running;
    private volatile IntercomVoxGate gate;
    private volatile Thread worker;

    IntercomMicProbe(IntercomSessionBridge bridge) {
        this.bridge = bridge;
    }

    @SuppressLint("MissingPermission")
    synchronized boolean start(IntercomVoxGate.VoxSensitivity sens, Double manualThresholdDb) {
        // Ends any earlier worker so that two recorders never compete for the microphone.
        stop();
        int minRaw = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minRaw <= 0) {
            return false;
        }
        AudioRecord record;
        try {
            record =
                new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minRaw, FRAME_SAMPLES * 4)
                );
        } catch (RuntimeException ignored) {
            return false;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return false;
        }
        try {
            record.startRecording();
        } catch (RuntimeException ignored) {
            record.release();
            return false;
        }

        IntercomVoxGate g = new IntercomVoxGate();
        g.setMicMode(IntercomVoxGate.MicMode.VOX);
        g.setSensitivity(sens);
        g.setThresholdDb(manualThresholdDb);
        // Published so updateGate can retune it; the worker holds its own reference g to the same
        // object.
        gate = g;

        // At 20 ms per frame, an 80 ms throttle reports roughly every fourth frame.
        IntercomLevelThrottle throttle = new IntercomLevelThrottle(80L);
        running = true;

        worker =
            new Thread(
                () -> {
                    short[] frame = new short[FRAME_SAMPLES];
                    try {
                        while (running) {
                            int read = record.read(frame, 0, frame.length);
                            // A zero or negative read, which is how an error is reported, ends the
                            // loop, and the recorder is then released.
                            if (read <= 0) {
                                break;
                            }
                            // The return value tells whether this frame passed the gate, and it is
                            // reported together with the level.
                            boolean sent = g.processPcm16(frame, read, SAMPLE_RATE);
                            long now = System.currentTimeMillis();
                            if (throttle.shouldEmit(now)) {
                                bridge.emitMicLevel(g.getLastLevelDb(), sent);
                            }
                        }
                    } finally {
                        try {
                            record.stop();
                        } catch (RuntimeException ignored) {
                            // ignore
                        }
                        record.release();
                    }
                },
                "GOgpxMicProbe"
            );
        worker.start();
        return true;
    }

    void updateGate(IntercomVoxGate.VoxSensitivity sens, Double manualThresholdDb) {
        IntercomVoxGate g = gate;
        if (g == null) {
            return;
        }
        if (sens != null) {
            g.setSensitivity(sens);
        }
        // The threshold is applied even when null, while a null sensitivity leaves the current one
        // in place.
        g.setThresholdDb(manualThresholdDb);
    }

    synchronized void stop() {
        running = false;
        // Clearing gate makes later updateGate calls do nothing until the next start.
        gate = null;
        Thread t = worker;
        worker = null;
        if (t != null) {
            try {
                // Waits at most 300 ms for the worker, which may be blocked in a read of up to one
                // frame, to finish releasing the recorder.
                t.join(300L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
