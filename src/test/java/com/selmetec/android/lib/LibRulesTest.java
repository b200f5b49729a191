/*
 * Tests the device library directly. Covers parity correction of decoded audio words, the
 * SelmetecMachine breath test fed a synthetic log, SelmetecCalc unit conversion, formatting and
 * time to limit, and the API key check on device settings. The machine is a singleton, so its
 * static instance is cleared before each test to start from a new state.
 */
package com.selmetec.android.lib;

import android.app.Activity;

import com.selmetec.android.lib.SelmetecCalc.BACUnit;
import com.selmetec.android.lib.exceptions.LicenceException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The rules of the device library: packet correction, the breath-test state machine, units, licence. */
@RunWith(RobolectricTestRunner.class)
public class LibRulesTest {

    /**
     * The first value, 0.00285, reappears as the factor in the expected result of
     * runLogGivesResultCappedFlooredOrError.
     */
    private final SelmetecDeviceSettings settings =
            new SelmetecDeviceSettings(0.00285, 1.8, 100.0, 0.0001, 0.0, 10000, 0.0993, 3435, null);
    private SelmetecMachine machine;

    @Before
    public void newMachine() {
        // Clearing the static instance makes getInstance build a new machine for this test.
        ReflectionHelpers.setStaticField(SelmetecMachine.class, "instance", null);
        machine = SelmetecMachine.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void correctWordFixesOneDataBitAndRejectsTwo() {
        // Flipping one data bit (0x0020) is corrected back to 0x4007, while flipping two bits
        // (0x0220) returns 0.
        short word = 0x4007;
        byte parity = AudioPacketDecoder.computeParityBits(word);
        AudioPacketDecoder decoder = new AudioPacketDecoder();
        assertEquals(word, decoder.correctWord(word, parity));
        assertEquals(word, decoder.correctWord((short) (word ^ 0x0020), parity));
        assertEquals(0, decoder.correctWord((short) (word ^ 0x0220), parity));
    }

    /**
     * With hardFrom equal to seconds, the flow never doubles.
     */
    private Object[] replay(double flowLpm, double seconds, double peak) {
        return replay(flowLpm, seconds, peak, seconds);
    }

    /**
     * Replays a log, one line each 50 ms: 2 s at rest (0.5 uA), then flowLpm for seconds (twice that from
     * hardFrom on) while the current above rest rises to peak in 3 s and then decays (time constant 2 s).
     * Returns the error and result.
     */
    private Object[] replay(double flowLpm, double seconds, double peak, double hardFrom) {
        StringBuilder log = new StringBuilder();
        // 340 lines of 50 ms make 17 s, with t running from -2 s. Even lines carry flow and odd
        // lines carry current.
        for (int i = 0; i < 340; i++) {
            double t = i * .05 - 2;
            // For example, with seconds 4 and peak 20: i = 60 gives t = 1 and flow 10; i = 61
            // gives t = 1.05 and current 0.5 + 20 × 1.05 / 3 = 7.5.
            double value = i % 2 == 0 ? (t >= 0 && t < seconds ? (t >= hardFrom ? 2 : 1) * flowLpm : 0)
                    : .5 + (t < 0 ? 0 : t < 3 ? peak * t / 3 : peak * Math.exp(-(t - 3) / 2));
            log.append(String.format(Locale.US, "00:00:%02d.%03d %s %.4f\n", i / 20, i % 20 * 50,
                    i % 2 == 0 ? "SMP_FLOW" : "SMP_CURR", value));
        }
        final List<Object[]> results = new ArrayList<>();
        // A dynamic proxy implements the listener and records only the arguments of
        // onMeasurementResult; every other callback returns null.
        machine.listener = (SelmetecMachine.SelmetecMachineListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SelmetecMachine.SelmetecMachineListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onMeasurementResult")) results.add(args);
                    return null;
                });
        machine.runLog(settings, new Scanner(log.toString()));
        // Each replay must end in exactly one result.
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void runLogGivesResultCappedFlooredOrError() {
        Object[] good = replay(10, 4, 20);
        assertEquals(SelmetecMachine.SelmetecError.ERR_NONE, good[0]);
        // 10 L/min for 4 s is 10 / 60 × 4 ≈ 0.667 L. The result is charge / volume × 0.00285 ×
        // 1.1.
        assertEquals(0.667, machine.getVolume(), 0.02);
        assertEquals(65, machine.getCharge(), 3);
        assertEquals(machine.getCharge() / machine.getVolume() * 0.00285 * 1.1, (double) good[1], 1e-9);

        // A huge peak is capped at 1.2, and a weak one gives 0 with no error.
        assertEquals(1.2, (double) replay(10, 4, 2000)[1], 0);
        Object[] weak = replay(10, 4, .2);
        assertEquals(SelmetecMachine.SelmetecError.ERR_NONE, weak[0]);
        assertEquals(0, (double) weak[1], 0);

        // 1.5 s of blowing is too short, and 20 L/min is too hard.
        assertEquals(SelmetecMachine.SelmetecError.ERR_TOOSHORT, replay(10, 1.5, 20)[0]);
        assertEquals(SelmetecMachine.SelmetecError.ERR_TOOHARD, replay(20, 4, 20)[0]);
        // past 1 L on the very sample that blows too hard: too long ends the test, with no second error
        assertEquals(SelmetecMachine.SelmetecError.ERR_TOOLONG, replay(10, 7, 20, 5.97)[0]);
    }

    @Test
    public void calcConvertsAndFormats() {
        // Expected values are indexed by ordinal: 0.25 BrAC gives 0.525 at ×2.1, then 0.0525,
        // 0.525 / 1.06 and 52.5, and converting back must return 0.25.
        double[] expected = {0.25, 0.525, 0.0525, 0.525 / 1.06, 52.5};
        for (BACUnit unit : BACUnit.values()) {
            assertEquals(expected[unit.ordinal()], SelmetecCalc.convertFromBrAC(0.25, unit), 1e-12);
            assertEquals(0.25, SelmetecCalc.convertToBrAC(expected[unit.ordinal()], unit), 1e-12);
        }
        assertEquals(BACUnit.BASIS_POINT, SelmetecCalc.BACUnitFromString("BASIS_POINT"));
        // The lookup matches only the exact constant name; the lower-case string falls back to
        // PERMILLE_VOL.
        assertEquals(BACUnit.PERMILLE_VOL, SelmetecCalc.BACUnitFromString("basis_point"));
        assertEquals("0.43", SelmetecCalc.stringForBac(0.4321, BACUnit.PERMILLE_VOL));
        // The true flag drops one digit, and the percent format drops the leading zero.
        assertEquals("0.4", SelmetecCalc.stringForBac(0.4321, BACUnit.PERMILLE_BRAC, true));
        assertEquals(".053", SelmetecCalc.stringForBac(0.0532, BACUnit.PERCENT_VOL));
        assertEquals(".05", SelmetecCalc.stringForBac(0.0532, BACUnit.PERCENT_VOL, true));
        assertEquals("53", SelmetecCalc.stringForBac(52.7, BACUnit.BASIS_POINT));
        // A null unit formats as an empty string.
        assertEquals("", SelmetecCalc.stringForBac(1, null));
        assertEquals("% (g/dL)", BACUnit.PERCENT_VOL.toString());
        // 2 = (0.45 − 0.25) / 0.1. When the second value is under the first, the result is 0.
        assertEquals(2, SelmetecCalc.timeToLimit(0.25, 0.45, 0.1), 1e-12);
        assertEquals(0, SelmetecCalc.timeToLimit(0.25, 0.2, 0.1), 0);
    }

    @Test
    public void deviceSettingsNeedAnApiKey() throws Exception {
        try {
            // Without an API key, the call fails with a LicenceException whose message is
            // MISSING_APIKEY.
            machine.getDeviceSettings("007015");
            fail("no API key is shipped");
        } catch (LicenceException e) {
            assertEquals(LicenceException.Error.MISSING_APIKEY.name(), e.getMessage());
        }
    }
}
