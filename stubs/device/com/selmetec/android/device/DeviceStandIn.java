// Stand-in for the breath-test device (no such device here): it plays the device's packets as sound
// into Robolectric's AudioRecord, encoded as lib/AudioPacketDecoder decodes them, in real time.
package com.selmetec.android.device;

import android.media.AudioRecord;

import com.selmetec.android.lib.SelmetecDeviceSettings;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Random;

/**
 * A device of lot/serial (its name is "%03X%03X", e.g. lot 0x007 serial 0x015 is "007015" of the
 * stub server's devices.json), calibrated as its server record says, so its raw readings invert the
 * conversions of SelmetecMachine. Create it before the app opens its AudioRecord (before MainActivity
 * starts), e.g.
 * <pre>
 * DeviceStandIn device = new DeviceStandIn(0x007, 0x015,
 *         new SelmetecDeviceSettings(0.00285, 1.8, 100.0, 0.0001, 0.0, 10000, 0.0993, 3435, null));
 * device.plug();
 * device.blow(10, 4, 20, 3, 2);   // when the app is ready to blow
 * </pre>
 * It sends, over and over: lot, serial, battery, temperature, then 8 flow/current pairs. A packet is
 * a start bit, 16 data bits, 6 parity bits and a stop bit, least significant first, one symbol each
 * (round(rate / 1024) samples of a tone that repeats every symbol), a 1 flipping the tone's phase;
 * idle tone between packets, and a packet's length of it before each lot packet, so that a decoder
 * that took a data bit for a start bit ends that frame in the quiet and finds the next real start
 * bit. Unplugged, the input is noise. Between two blows let the current settle
 * (about five decay times).
 */
public class DeviceStandIn implements ShadowAudioRecord.AudioRecordSource {
    private static final int[] PARITY_MASKS = {0x993C, 0x3E8A, 0xEE60, 0xE1D1, 0x13C7, 0x443F};
    private static final double REST_CURRENT = 0.5, VBATT = 3.0, CELSIUS = 25; // uA, V, °C
    private static final int IDLE_SYMBOLS = 4, PAIRS = 8;

    private final int lot, serial, vbattParam;
    private final SelmetecDeviceSettings cal;
    private final Random noise = new Random(7);
    private volatile boolean plugged;
    private volatile double flowLpm, seconds, currentPeak, riseSeconds, decaySeconds;
    private volatile long blowStart = Long.MAX_VALUE;
    private int rate, samplesPerSymbol, packetNumber, bits, bitsLeft = IDLE_SYMBOLS, sample, phase = 1;
    private volatile long sent;
    private long deadline;

    public DeviceStandIn(int lot, int serial, SelmetecDeviceSettings calibration) {
        this.lot = lot;
        this.serial = serial;
        cal = calibration;
        vbattParam = clamp(VBATT * 4096 / (2 * cal.adc_gain), 0, 0xFFF);
        ShadowAudioRecord.setSourceProvider((AudioRecord record) -> {
            rate = record.getSampleRate();
            samplesPerSymbol = Math.round(rate / 1024f);
            return this;
        });
    }

    public void plug() {
        plugged = true;
    }

    public void unplug() {
        plugged = false;
    }

    /** From now: flowLpm for seconds; the current above rest rises to currentPeak (uA) in
     * riseSeconds, then decays exponentially with time constant decaySeconds. */
    public void blow(double flowLpm, double seconds, double currentPeak, double riseSeconds, double decaySeconds) {
        this.flowLpm = flowLpm;
        this.seconds = seconds;
        this.currentPeak = currentPeak;
        this.riseSeconds = riseSeconds;
        this.decaySeconds = decaySeconds;
        blowStart = sent;
    }

    @Override
    public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
        int count = Math.min(size, rate / 100);
        for (int i = 0; i < count; i++)
            audioData[offset + i] = plugged ? nextSample() : (short) (noise.nextGaussian() * 300);
        sent += count;
        long now = System.nanoTime();
        deadline = Math.max(deadline, now - 50_000_000L) + count * 1_000_000_000L / rate;
        try {
            if (deadline > now)
                Thread.sleep((deadline - now) / 1_000_000, (int) ((deadline - now) % 1_000_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return count;
    }

    private short nextSample() {
        if (sample == 0) {
            if (bitsLeft == 0) {
                int word = nextWord();
                int parity = 0;
                for (int i = 0; i < 6; i++)
                    parity |= (Integer.bitCount(word & PARITY_MASKS[i]) & 1) << i;
                // start bit 1, data, parity, then stop bit and idle symbols 0
                bits = 1 | word << 1 | parity << 17;
                bitsLeft = 24 + (packetNumber % (4 + 2 * PAIRS) == 0 ? 24 : IDLE_SYMBOLS);
            }
            if ((bits & 1) != 0)
                phase = -phase;
            bits >>>= 1;
            bitsLeft--;
        }
        short s = (short) (phase * 8000 * Math.sin(2 * Math.PI * sample / samplesPerSymbol));
        sample = (sample + 1) % samplesPerSymbol;
        return s;
    }

    private int nextWord() {
        int k = packetNumber++ % (4 + 2 * PAIRS);
        double t = (double) (sent - blowStart) / rate;
        switch (k) {
            case 0: return 0x4000 | lot & 0xFFF;
            case 1: return 0x5000 | serial & 0xFFF;
            case 2: return 0x6000 | vbattParam;
            case 3:
                double u = cal.ntc_A * Math.exp(cal.ntc_beta / (CELSIUS + 273.15));
                return 0x7000 | clamp(4096 * u / (cal.ntc_r0 + u), 0, 0xFFF);
        }
        if (k % 2 == 1) {
            double rise = t < 0 ? 0 : t < riseSeconds ? t / riseSeconds : Math.exp(-(t - riseSeconds) / decaySeconds);
            return 0xC000 | clamp((REST_CURRENT + currentPeak * rise) * (1 << 14) / (cal.adc_gain * cal.current_gain), 0, 0x3FFF);
        }
        // inverse of SelmetecMachine's flow formula of this lot
        double flow = t >= 0 && t < seconds ? flowLpm : 0, f = flow - cal.flow_offset;
        if (lot <= 4)
            return 0x8000 | clamp(-8192 * Math.cos(flow * 2 * Math.PI / 4096 / cal.flow_gain), -8192, 8191) & 0x3FFF;
        if (lot <= 5)
            return 0x8000 | clamp(4096 * Math.pow(Math.max(0, f) / (2 * cal.adc_gain * vbattParam / 4096. * cal.flow_gain), 2), 0, 0x3FFF);
        if (lot <= 6)
            return 0x8000 | clamp(-8192 * Math.cos(f * 2 * Math.PI / 8192 / cal.flow_gain), -8192, 8191) & 0x3FFF;
        return 0x8000 | clamp(f / 16 / cal.flow_gain, 0, 0x3FFF);
    }

    private static int clamp(double v, int min, int max) {
        return (int) Math.max(min, Math.min(max, Math.round(v)));
    }
}
