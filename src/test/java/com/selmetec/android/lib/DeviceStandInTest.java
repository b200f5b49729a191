package com.selmetec.android.lib;

import com.selmetec.android.device.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The device stand-in's packets come out of the real AudioPacketDecoder as sent. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStandInTest {

    @Test
    public void packetsRoundTripThroughTheDecoder() throws Exception {
        DeviceStandIn device = new DeviceStandIn(0x007, 0x015,
                new SelmetecDeviceSettings(0.00285, 1.8, 100.0, 0.0001, 0.0, 10000, 0.0993, 3435, null));
        final List<Integer> words = new CopyOnWriteArrayList<>();
        final List<Boolean> parityIntact = new CopyOnWriteArrayList<>(), stable = new CopyOnWriteArrayList<>();
        AudioPacketDecoder decoder = new AudioPacketDecoder() {
            @Override
            short correctWord(short data, byte parity) {
                parityIntact.add(parity == computeParityBits(data));
                return super.correctWord(data, parity);
            }
        };
        decoder.listener = (data, timestamp, isStable) -> {
            words.add(data & 0xFFFF);
            stable.add(isStable);
        };
        device.plug();
        decoder.start();
        waitForWords(words, 40);
        device.blow(10, 60, 0, 1, 1);
        waitForWords(words, words.size() + 40);
        decoder.interrupt();
        decoder.join();

        // lot, serial, battery, temperature, then 8 flow / current pairs, over and over
        assertEquals(0x4007, (int) words.get(0));
        for (int i = 0; i < words.size(); i++) {
            int w = words.get(i), k = i % 20;
            assertTrue(parityIntact.get(i));
            assertEquals(i >= 9, stable.get(i));
            assertEquals(k == 0 ? 0x4007 : k == 1 ? 0x5015 : k == 2 ? 6 : k == 3 ? 7 : k % 2 == 0 ? 2 : 3,
                    k < 2 ? w : k < 4 ? w >> 12 : w >> 14);
            if (k >= 4 && k % 2 == 1)
                assertEquals(0.5, (w & 0x3FFF) / 16384. * 1.8 * 100.0, 0.006);
        }
        int lastFlow = 0;
        for (int w : words)
            if (w >> 14 == 2) lastFlow = w;
        assertEquals(0, (words.get(4) & 0x3FFF) * 16 * 0.0001, 0.002);
        assertEquals(10, (lastFlow & 0x3FFF) * 16 * 0.0001, 0.002);
    }

    private static void waitForWords(List<Integer> words, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (words.size() < count && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertTrue(words.size() >= count);
    }
}
