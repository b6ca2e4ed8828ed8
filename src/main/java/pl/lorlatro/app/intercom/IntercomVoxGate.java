/*
 * Decides for each audio chunk whether the microphone should transmit. PCM input, from a short
 * array or a little-endian ByteBuffer, is averaged to mono, passed through a 120 Hz high-pass
 * biquad, reduced to an RMS level in dBFS and handed, with the chunk's duration, to
 * processLevelDb. That method applies the mute and GSM-pause flags first and then the mic mode:
 * OPEN always transmits, PTT follows the button flag and VOX runs an attack/hold state machine
 * against open and close thresholds taken from the sensitivity preset or from a manual threshold.
 * All mutable state is guarded by the instance lock except lastLevelDb, which is volatile so it
 * can be read without locking.
 */
package pl.lorlatro.app.intercom;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/** VOX gate logic with mute, push-to-talk and open-mic modes. */
public final class IntercomVoxGate {

    /**
     * Constructor order is wire name, open dB, close dB, attack ms, hold ms; each preset closes 6
     * dB below where it opens and holds for 600 ms.
     */
    public enum VoxSensitivity {
        QUIET("quiet", -38.0, -44.0, 40L, 600L),
        STANDARD("standard", -30.0, -36.0, 50L, 600L),
        /** Higher open threshold. */
        WIND("wind", -22.0, -28.0, 60L, 600L);

        private final String wireName;
        private final double openDb;
        private final double closeDb;
        private final long attackMs;
        private final long holdMs;

        VoxSensitivity(String wireName, double openDb, double closeDb, long attackMs, long holdMs) {
            this.wireName = wireName;
            this.openDb = openDb;
            this.closeDb = closeDb;
            this.attackMs = attackMs;
            this.holdMs = holdMs;
        }

        public String getWireName() {
            return wireName;
        }

        public double getOpenDb() {
            return openDb;
        }

        public double getCloseDb() {
            return closeDb;
        }

        public long getAttackMs() {
            return attackMs;
        }

        public long getHoldMs() {
            return holdMs;
        }

        public static VoxSensitivity parse(String raw) {
            if (raw == null) {
                throw new IllegalArgumentException("Brak czułości VOX");
            }
            switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "quiet":
                    return QUIET;
                case "standard":
                    return STANDARD;
                case "wind":
                // "loud" is an alias for WIND, so this input does not round-trip: getWireName on
                // the result gives "wind".
                case "loud":
                    return WIND;
                default:
                    throw new IllegalArgumentException("Nieznana czułość VOX: " + raw);
            }
        }

        /**
         * Null and unknown input both throw IllegalArgumentException inside parse, so both map to
         * the fallback, which may itself be null.
         */
        public static VoxSensitivity parseOrDefault(String raw, VoxSensitivity fallback) {
            try {
                return parse(raw);
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
    }

    public enum MicMode {
        VOX("vox"),
        PTT("ptt"),
        OPEN("open");

        private final String wireName;

        MicMode(String wireName) {
            this.wireName = wireName;
        }

        public String getWireName() {
            return wireName;
        }

        /**
         * Matching trims and ignores case, so " PTT " parses as PTT.
         */
        public static MicMode parse(String raw) {
            if (raw == null) {
                throw new IllegalArgumentException("Brak trybu mikrofonu");
            }
            switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "vox":
                    return VOX;
                case "ptt":
                    return PTT;
                case "open":
                    return OPEN;
                default:
                    throw new IllegalArgumentException("Nieznany tryb mikrofonu: " + raw);
            }
        }

        public static MicMode parseOrDefault(String raw, MicMode fallback) {
            try {
                return parse(raw);
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
    }

    /**
     * Lower end of the range that clampThresholdDb forces manual thresholds into.
     */
    public static final double THRESHOLD_MIN_DB = -60.0;

    public static final double THRESHOLD_MAX_DB = -10.0;

    /** Close threshold below open. */
    private static final double THRESHOLD_HYSTERESIS_DB = 6.0;

    /**
     * Filter state carries across chunks so consecutive buffers are filtered as one continuous
     * signal; only resetFilter and a sample-rate change clear it.
     */
    private final HighPassBiquad120Hz highPassFilter = new HighPassBiquad120Hz();

    /**
     * Counts consecutive milliseconds at or above the open threshold while the gate is closed.
     */
    private long attackElapsedMs;
    /**
     * Counts down while the gate is open and the level is below the close threshold.
     */
    private long holdRemainingMs;
    private boolean gateOpen;
    /**
     * Starts at the same -120 dB floor the level computation returns for silent or empty input.
     */
    private volatile double lastLevelDb = -120.0;
    private boolean localMuted;

    private MicMode micMode = MicMode.VOX;
    private VoxSensitivity sensitivity = VoxSensitivity.STANDARD;
    private boolean serverMuted;
    private boolean gsmPaused;
    private boolean pttActive;
    /**
     * Null means the preset thresholds apply; a value replaces both the open and the close
     * threshold.
     */
    private Double thresholdDb;

    /**
     * Leaving VOX closes the gate and clears its timers, so switching back starts closed; leaving
     * PTT drops pttActive so an earlier press cannot carry over.
     */
    public synchronized void setMicMode(MicMode mode) {
        if (mode == null) {
            return;
        }
        micMode = mode;
        if (mode != MicMode.VOX) {
            resetVoxTimers();
        }
        if (mode != MicMode.PTT) {
            pttActive = false;
        }
    }

    public synchronized MicMode getMicMode() {
        return micMode;
    }

    /**
     * A null value is ignored; timers are not reset, so the new attack and hold times apply from
     * the next update.
     */
    public synchronized void setSensitivity(VoxSensitivity value) {
        if (value != null) {
            sensitivity = value;
        }
    }

    public synchronized VoxSensitivity getSensitivity() {
        return sensitivity;
    }

    public synchronized void setThresholdDb(Double value) {
        thresholdDb = clampThresholdDb(value);
    }

    public synchronized Double getThresholdDb() {
        return thresholdDb;
    }

    /**
     * Clamps to -60..-10 and rounds to whole decibels: -72.4 becomes -60.0 and -33.6 becomes
     * -34.0, while null, NaN or infinity give null, which in setThresholdDb removes the manual
     * threshold.
     */
    public static Double clampThresholdDb(Double value) {
        if (value == null || value.isNaN() || value.isInfinite()) {
            return null;
        }
        double clamped = Math.min(THRESHOLD_MAX_DB, Math.max(THRESHOLD_MIN_DB, value));
        return (double) Math.round(clamped);
    }

    /** Last high-pass filtered RMS level in dBFS. */
    public double getLastLevelDb() {
        // Not synchronized; the volatile field makes the last computed level visible to any
        // thread.
        return lastLevelDb;
    }

    public synchronized boolean isGateOpen() {
        return gateOpen;
    }

    private double openDb() {
        if (thresholdDb != null) {
            return thresholdDb;
        }
        return sensitivity.openDb;
    }

    private double closeDb() {
        if (thresholdDb != null) {
            // With a manual threshold of -34 the gate opens at -34 dB and closes only below -40
            // dB.
            return thresholdDb - THRESHOLD_HYSTERESIS_DB;
        }
        return sensitivity.closeDb;
    }

    /**
     * Muting closes the gate and clears the timers, so after unmuting speech must pass the full
     * attack time again.
     */
    public synchronized void setLocalMuted(boolean localMuted) {
        this.localMuted = localMuted;
        if (localMuted) {
            resetVoxTimers();
        }
    }

    public synchronized boolean isLocalMuted() {
        return localMuted;
    }

    public synchronized void setServerMuted(boolean serverMuted) {
        this.serverMuted = serverMuted;
        if (serverMuted) {
            resetVoxTimers();
        }
    }

    public synchronized boolean isServerMuted() {
        return serverMuted;
    }

    public synchronized void setGsmPaused(boolean gsmPaused) {
        this.gsmPaused = gsmPaused;
        if (gsmPaused) {
            resetVoxTimers();
        }
    }

    public synchronized boolean isGsmPaused() {
        return gsmPaused;
    }

    /**
     * Not tied to the mode; the flag is only read in PTT mode and is cleared by setMicMode when
     * leaving PTT.
     */
    public synchronized void setPttActive(boolean pttActive) {
        this.pttActive = pttActive;
    }

    public synchronized boolean isPttActive() {
        return pttActive;
    }

    /**
     * The gate is closed too, so VOX restarts from a closed state along with the filter.
     */
    public synchronized void resetFilter() {
        highPassFilter.reset();
        resetVoxTimers();
    }

    /** Whether audio should be transmitting right now (gate, mute, and mode aware). */
    public synchronized boolean isTransmitting() {
        // Mute and pause win over every mode, so OPEN and PTT are silenced too; unlike
        // processLevelDb this only reads state.
        if (serverMuted || localMuted || gsmPaused) {
            return false;
        }
        switch (micMode) {
            case OPEN:
                return true;
            case PTT:
                return pttActive;
            case VOX:
            default:
                return gateOpen;
        }
    }

    /**
     * Advances the gate using one high-pass–filtered RMS level (dB FS).
     *
     * @param levelDb filtered signal level in decibels relative to full scale
     * @param elapsedMs time since the last VOX update
     * @return true when audio may be transmitted this frame
     */
    public synchronized boolean processLevelDb(double levelDb, long elapsedMs) {
        // Muted or paused frames also clear the timers, so an attack cannot build up while
        // silenced.
        if (serverMuted || localMuted || gsmPaused) {
            resetVoxTimers();
            return false;
        }

        if (micMode == MicMode.OPEN) {
            return true;
        }
        if (micMode == MicMode.PTT) {
            return pttActive;
        }

        // Zero or negative durations count as 1 ms so the timers always move.
        long safeElapsed = Math.max(1L, elapsedMs);
        if (!gateOpen) {
            // With STANDARD (open -30 dB, attack 50 ms) and 20 ms frames at -25 dB the attack
            // reaches 20, 40, then 60 ms, so the gate opens on the third frame with 600 ms of
            // hold.
            if (levelDb >= openDb()) {
                attackElapsedMs += safeElapsed;
                if (attackElapsedMs >= sensitivity.attackMs) {
                    gateOpen = true;
                    holdRemainingMs = sensitivity.holdMs;
                }
            } else {
                // One frame below the open threshold restarts the attack from zero, so the level
                // must stay high without a break.
                attackElapsedMs = 0L;
            }
        } else {
            // Any level at or above the close threshold, including the band between close and
            // open, refills the full hold.
            if (levelDb >= closeDb()) {
                holdRemainingMs = sensitivity.holdMs;
            } else {
                // With STANDARD hold and 20 ms frames below -36 dB the hold runs out after 30
                // frames and resetVoxTimers closes the gate.
                holdRemainingMs -= safeElapsed;
                if (holdRemainingMs <= 0L) {
                    resetVoxTimers();
                }
            }
        }
        return gateOpen;
    }

    /**
     * Convenience path for short mono PCM chunks.
     *
     * @param samples signed 16-bit PCM
     * @param length valid sample count
     * @param sampleRate input sample rate in Hz
     * @return true when transmitting
     */
    public synchronized boolean processPcm16(short[] samples, int length, int sampleRate) {
        if (samples == null || length <= 0) {
            // Empty input does not advance the timers; it only reports the current state.
            return isTransmitting();
        }
        // A length past the end of the array is cut to the array size.
        int bounded = Math.min(length, samples.length);
        ByteBuffer buffer = packPcm16(samples, 0, bounded);
        return processPcm16Buffer(buffer, bounded, 1, sampleRate);
    }

    /**
     * Applies high-pass filtering and feeds VOX from a PCM16 {@link ByteBuffer}.
     *
     * @param buffer little-endian signed 16-bit PCM
     * @param frameCount valid frames in the buffer
     * @param channelCount interleaved channels
     * @param sampleRate input sample rate in Hz
     * @return true when transmitting
     */
    public synchronized boolean processPcm16Buffer(
            ByteBuffer buffer,
            int frameCount,
            int channelCount,
            int sampleRate) {
        if (buffer == null || frameCount <= 0 || channelCount <= 0) {
            return isTransmitting();
        }
        double levelDb = computeFilteredDbfs(buffer, frameCount, channelCount, sampleRate);
        // Duration comes from frames and rate, with the rate floored at 8000 as in the filter: 960
        // frames at 48000 Hz give 20 ms, while 10 frames round to 0 and become 1 ms.
        long elapsedMs = Math.max(1L, Math.round((frameCount * 1000.0) / Math.max(8_000, sampleRate)));
        return processLevelDb(levelDb, elapsedMs);
    }

    /**
     * Filtered RMS level in dBFS for a range of mono PCM samples.
     */
    public synchronized double computeFilteredDbfs(short[] samples, int offset, int length, int sampleRate) {
        if (samples == null || length <= 0) {
            return -120.0;
        }
        int start = Math.max(0, offset);
        int end = Math.min(samples.length, offset + length);
        int count = end - start;
        if (count <= 0) {
            return -120.0;
        }
        ByteBuffer buffer = packPcm16(samples, start, count);
        // Although it does not move the gate, this call still advances the shared filter state and
        // updates lastLevelDb.
        return computeFilteredDbfs(buffer, count, 1, sampleRate);
    }

    private static ByteBuffer packPcm16(short[] samples, int offset, int length) {
        // Little-endian matches the order computeFilteredDbfs reads, and the flip below sets the
        // position to 0 and the limit to the bytes written.
        ByteBuffer buffer = ByteBuffer.allocate(length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < length; i++) {
            buffer.putShort(samples[offset + i]);
        }
        ((Buffer) buffer).flip();
        return buffer;
    }

    private double computeFilteredDbfs(
            ByteBuffer buffer,
            int frameCount,
            int channelCount,
            int sampleRate) {
        highPassFilter.ensureSampleRate(sampleRate);
        // The duplicate has its own position, so reading does not move the caller's buffer; its
        // byte order is set explicitly because a duplicate starts big-endian.
        ByteBuffer little = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // Frames are capped by the bytes left: 1000 remaining bytes in stereo give at most 250
        // frames.
        int maxFrames = Math.min(frameCount, little.remaining() / 2 / channelCount);
        if (maxFrames <= 0) {
            return -120.0;
        }
        double sumSquares = 0.0;
        for (int frame = 0; frame < maxFrames; frame++) {
            double mono = 0.0;
            for (int channel = 0; channel < channelCount; channel++) {
                // Dividing by 32768 scales each sample into -1.0 up to just under 1.0.
                mono += little.getShort() / 32768.0;
            }
            // Channels are averaged, so stereo content is measured as its mono mix.
            mono /= channelCount;
            double filtered = highPassFilter.filter(mono);
            sumSquares += filtered * filtered;
        }
        double rms = Math.sqrt(sumSquares / maxFrames);
        // RMS is floored at 1e-6, so silence reads -120 dB; a full-scale sine with RMS about 0.707
        // reads about -3 dB.
        double levelDb = 20.0 * Math.log10(Math.max(rms, 1e-6));
        lastLevelDb = levelDb;
        return levelDb;
    }

    private void resetVoxTimers() {
        gateOpen = false;
        attackElapsedMs = 0L;
        holdRemainingMs = 0L;
    }

    /** 2nd-order Butterworth high-pass at 120 Hz. */
    private static final class HighPassBiquad120Hz {
        private static final double CUTOFF_HZ = 120.0;

        private double b0;
        private double b1;
        private double b2;
        private double a1;
        private double a2;
        private double z1;
        private double z2;
        /**
         * -1 never equals a floored rate, so coefficients are computed on first use.
         */
        private int configuredSampleRate = -1;

        void ensureSampleRate(int sampleRate) {
            // Rates below 8000, including zero and negatives, count as 8000, which also keeps the
            // division below away from zero.
            int safeRate = Math.max(8_000, sampleRate);
            if (safeRate == configuredSampleRate) {
                return;
            }
            configuredSampleRate = safeRate;
            // Standard biquad high-pass formulas with Q of 1/sqrt(2), every coefficient divided by
            // 1 + alpha so the leading feedback term drops out.
            double omega = 2.0 * Math.PI * CUTOFF_HZ / safeRate;
            double cosOmega = Math.cos(omega);
            double alpha = Math.sin(omega) / Math.sqrt(2.0);
            double norm = 1.0 + alpha;
            b0 = ((1.0 + cosOmega) / 2.0) / norm;
            b1 = (-(1.0 + cosOmega)) / norm;
            b2 = ((1.0 + cosOmega) / 2.0) / norm;
            a1 = (-2.0 * cosOmega) / norm;
            a2 = (1.0 - alpha) / norm;
            // The stored delay values belong to the old coefficients, so they are cleared when the
            // rate changes.
            reset();
        }

        void reset() {
            z1 = 0.0;
            z2 = 0.0;
        }

        double filter(double input) {
            // Transposed direct form II: z1 and z2 carry partial sums into the next two samples.
            double output = b0 * input + z1;
            z1 = b1 * input - a1 * output + z2;
            z2 = b2 * input - a2 * output;
            return output;
        }
    }
}
