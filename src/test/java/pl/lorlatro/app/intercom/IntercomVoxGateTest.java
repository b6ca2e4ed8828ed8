/*
 * Exercises IntercomVoxGate, which decides frame by frame whether the microphone transmits.
 * processLevelDb takes a level in dB and a frame length in ms and returns whether audio goes out.
 * In VOX the gate opens after an unbroken attack at or above the open threshold, and a hold timer
 * keeps it open, refilled while the level stays above the close threshold. OPEN and PTT ignore the
 * level, and local mute, server mute and a GSM pause silence every mode. processPcm16 and
 * computeFilteredDbfs derive the level from 16-bit PCM through a high-pass filter and RMS.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntercomVoxGateTest {
    private final IntercomVoxGate gate = new IntercomVoxGate();

    @Test
    public void speechOpensTheGateOnlyAfterAnUnbrokenAttack() {
        // STANDARD opens at -30 dB after 50 ms; one frame below starts the attack again.
        assertFalse(gate.processLevelDb(-25, 20));
        assertFalse(gate.processLevelDb(-25, 20));
        assertFalse(gate.processLevelDb(-31, 20));
        assertFalse(gate.processLevelDb(-25, 20));
        assertFalse(gate.processLevelDb(-25, 20));
        // After the -31 reset the attack runs 20, 40, then 60 ms on this frame, past 50, and -30
        // itself counts as loud enough.
        assertTrue(gate.processLevelDb(-30, 20));
        assertTrue(gate.isTransmitting());
    }

    @Test
    public void anOpenGateHoldsAboveTheCloseThresholdAndClosesWhenTheHoldRunsOut() {
        open();
        // -33 dB is below the open threshold but above the close one (-36), so the hold refills.
        for (int i = 0; i < 50; i++) assertTrue(gate.processLevelDb(-33, 20));
        // Below -36 the hold drains: 29 frames of 20 ms (580 ms) stay open and the 30th reaches
        // 600 ms and closes.
        for (int i = 0; i < 29; i++) assertTrue(gate.processLevelDb(-37, 20));
        assertFalse(gate.processLevelDb(-37, 20));
        assertFalse(gate.isGateOpen());
    }

    @Test
    public void aManualThresholdReplacesThePresetAndIsClampedToWholeDecibels() {
        // -44.6 rounds to -45 as the new open threshold.
        gate.setThresholdDb(-44.6);
        assertEquals(-45.0, gate.getThresholdDb(), 0);
        // The first 30 ms frame is short of the 50 ms attack; the second makes 60 ms and opens.
        assertFalse(gate.processLevelDb(-45, 30));
        assertTrue(gate.processLevelDb(-45, 30));
        assertTrue(gate.processLevelDb(-50.5, 600)); // still above -51, six below the threshold
        // Below the close level a single 600 ms frame drains the whole hold and closes the gate.
        assertFalse(gate.processLevelDb(-51.5, 600));

        // The clamp rounds and keeps thresholds within -60 to -10 dB; NaN and infinities give
        // null.
        assertEquals(-60.0, IntercomVoxGate.clampThresholdDb(-72.4), 0);
        assertEquals(-10.0, IntercomVoxGate.clampThresholdDb(-3.0), 0);
        assertNull(IntercomVoxGate.clampThresholdDb(Double.NaN));
        assertNull(IntercomVoxGate.clampThresholdDb(Double.NEGATIVE_INFINITY));
        gate.setThresholdDb(null);
        assertFalse(gate.processLevelDb(-45, 100)); // back to the preset's -30 dB
    }

    @Test
    public void openTransmitsAlwaysPttFollowsTheButtonAndLeavingVoxClosesTheGate() {
        open();
        // In PTT the level is ignored: loud input stays silent without the button and -120 dB goes
        // out with it.
        gate.setMicMode(IntercomVoxGate.MicMode.PTT);
        assertFalse(gate.processLevelDb(-10, 20));
        gate.setPttActive(true);
        assertTrue(gate.processLevelDb(-120, 20));
        // Switching to OPEN releases the button and transmits at any level.
        gate.setMicMode(IntercomVoxGate.MicMode.OPEN);
        assertFalse(gate.isPttActive());
        assertTrue(gate.processLevelDb(-120, 20));
        // Back in VOX the gate starts closed, so the earlier open state does not carry over.
        gate.setMicMode(IntercomVoxGate.MicMode.VOX);
        assertFalse(gate.isGateOpen());
        assertFalse(gate.processLevelDb(-120, 20));
    }

    @Test
    public void mutesAndTheGsmPauseSilenceEveryModeAndRestartTheAttack() {
        gate.setMicMode(IntercomVoxGate.MicMode.OPEN);
        // Each of the three flags silences OPEN mode on its own.
        gate.setLocalMuted(true);
        assertFalse(gate.processLevelDb(-10, 20));
        assertFalse(gate.isTransmitting());
        gate.setLocalMuted(false);
        gate.setServerMuted(true);
        assertFalse(gate.isTransmitting());
        gate.setServerMuted(false);
        gate.setGsmPaused(true);
        assertFalse(gate.isTransmitting());

        gate.setMicMode(IntercomVoxGate.MicMode.VOX);
        gate.setGsmPaused(false);
        open();
        // A pause followed by a resume closes an open VOX gate.
        gate.setGsmPaused(true);
        gate.setGsmPaused(false);
        assertFalse(gate.isGateOpen());
        // This 40 ms is short of the 50 ms attack; the muted frame resets it, so after unmuting a
        // second 40 ms frame is needed to reach 80 ms and open.
        gate.processLevelDb(-25, 40);
        gate.setLocalMuted(true);
        assertFalse(gate.processLevelDb(-25, 40));
        gate.setLocalMuted(false);
        assertFalse(gate.processLevelDb(-25, 40)); // the attack before the mute does not count
        assertTrue(gate.processLevelDb(-25, 40));
    }

    @Test
    public void pcmLevelIsTheHighPassedRmsInDbfs() {
        // 960 zero samples at 48 kHz are one 20 ms frame of silence, reported at the -120 dB
        // floor.
        assertFalse(gate.processPcm16(new short[960], 960, 48_000));
        assertEquals(-120.0, gate.getLastLevelDb(), 0);

        // A 1 kHz tone at half of full scale has an RMS of 0.354: -9 dBFS. A 50 Hz hum of the same
        // size is mostly filtered out.
        assertEquals(-9.0, gate.computeFilteredDbfs(tone(1000, 16_384), 0, 4800, 48_000), 0.2);
        // 4800 samples at 48 kHz are 100 ms, five cycles of the 50 Hz hum.
        assertTrue(gate.computeFilteredDbfs(tone(50, 16_384), 0, 4800, 48_000) < -20);
    }

    private void open() {
        // One 60 ms frame at -20 dB clears the 50 ms attack in a single call.
        gate.processLevelDb(-20, 60);
        assertTrue(gate.isGateOpen());
    }

    private static short[] tone(int hz, int peak) {
        short[] samples = new short[4800];
        // A sine at the given frequency for 100 ms; a peak of 16 384 is half of the 32 768 full
        // scale.
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (peak * Math.sin(2 * Math.PI * hz * i / 48_000));
        return samples;
    }
}
