/*
 * Drives synchronous readWeight on the USB and security scale services against the simulated
 * platter. It covers stable reads, zero, motion, range errors, offline, tare, fast read and
 * interrupts. Weights come back in thousandths of the scale's unit. So 1250 g reads as 1250 on the
 * kilogram USB scale and as 1250000 on the gram security scale. Helper threads keep the load
 * changing. Each test stops and joins them in finally so no writer outlives it, and the after-each
 * hook closes the scale.
 */
package com.wn.retail.jpos113.scale;

import static com.wn.retail.jpos113.scale.ScaleTestSupport.*;
import static jpos.JposConst.*;
import static jpos.ScaleConst.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jpos.JposException;
import jpos.Scale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 3 and 4: synchronous readWeight on the USB HID POS scale and on the security scale.
 */
class WeighingTest {

    /**
     * Set by each test. It stays null if a test fails before opening.
     */
    private Scale scale;

    /** Keeps the load moving: one gram more every ~20 ms, from grams on. */
    private static Thread mover(String logicalName, int grams, AtomicBoolean moving) {
        final Thread mover = new Thread(() -> {
            // moving is checked before every step, so once it is false the thread ends within
            // about one 20 ms sleep and join returns.
            for (int load = grams; moving.get(); load++) {
                try {
                    platter(logicalName, load);
                    Thread.sleep(20);
                }
                catch (Exception e) {
                    // An exception here ends only this thread. It does not fail the test by
                    // itself.
                    throw new IllegalStateException(e);
                }
            }
        });
        mover.start();
        return mover;
    }

    @AfterEach
    void close() {
        closeQuietly(scale);
    }

    @Test
    void usbScaleReadsStableWeight() throws Exception {
        platter("USBScale", 1250);
        scale = openClaimEnable("USBScale");
        assertEquals(1250, readWeight(scale));
        assertEquals(SCAL_WU_KILOGRAM, scale.getWeightUnit());
    }

    @Test
    void usbScaleReadsWeightsThatTheScalingFactorMakesInexact() throws Exception {
        platter("USBScale", 4007);
        scale = openClaimEnable("USBScale");
        assertEquals(4007, readWeight(scale));
        platter("USBScale", 4015);
        // The new load is awaited rather than read once, since the service may still report the
        // old weight for a while after the platter changes.
        awaitWeight(scale, 4015);
    }

    @Test
    void usbScaleReturnsZeroOnlyWhenZeroValid() throws Exception {
        platter("USBScale", 0);
        scale = openClaimEnable("USBScale");
        // With 0 on the platter and ZeroValid false, a zero reading never counts as a result, so
        // the read times out.
        jposError(JPOS_E_TIMEOUT, () -> scale.readWeight(new int[1], 1000));
        scale.setZeroValid(true);
        assertEquals(0, readWeight(scale));
    }

    @Test
    void usbScaleWaitsWhileInMotion() throws Exception {
        platter("USBScale", 300);
        scale = openClaimEnable("USBScale");
        assertEquals(300, readWeight(scale));
        final AtomicBoolean moving = new AtomicBoolean(true);
        // The mover starts at 301 so the first step already changes the 300 g load.
        final Thread mover = mover("USBScale", 301, moving);
        try {
            jposError(JPOS_E_TIMEOUT, () -> scale.readWeight(new int[1], 1000));
        }
        finally {
            moving.set(false);
            mover.join();
        }
        // With the mover joined the load can settle, so a plain read succeeds again.
        platter("USBScale", 900);
        assertEquals(900, readWeight(scale));
    }

    @Test
    void usbScaleReportsOverAndUnderZeroAndOffline() throws Exception {
        platter("USBScale", 20000);
        scale = openClaimEnable("USBScale");
        // 20000 g is above the 15000 maximum the enabled USB scale reports.
        JposException je = jposError(JPOS_E_EXTENDED, () -> readWeight(scale));
        assertEquals(JPOS_ESCAL_OVERWEIGHT, je.getErrorCodeExtended());

        platter("USBScale", -5);
        je = jposError(JPOS_E_EXTENDED, () -> readWeight(scale));
        assertEquals(JPOS_ESCAL_UNDER_ZERO, je.getErrorCodeExtended());

        platter("USBScale", "offline");
        // Reads may still succeed until the offline word is picked up, so the loop retries until
        // JPOS_E_OFFLINE or TIMEOUT ms pass. Seeing it, the load is put back to check that the
        // scale recovers.
        final long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            try {
                readWeight(scale);
            }
            catch (JposException e) {
                if (e.getErrorCode() == JPOS_E_OFFLINE) {
                    platter("USBScale", 600);
                    awaitWeight(scale, 600);
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("readWeight did not fail with JPOS_E_OFFLINE");
    }

    /** Interrupts a readWeight that would wait long: it ends with JPOS_E_FAILURE. */
    private static void assertInterruptedReadFails(Scale scale) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        final Thread reader = new Thread(() -> {
            try {
                final int[] weight = new int[1];
                // A wait of 3 * TIMEOUT cannot end by itself before join(TIMEOUT) gives up, so
                // only the interrupt can end it in time.
                scale.readWeight(weight, 3 * TIMEOUT);
                result.set("weight " + weight[0]);
            }
            catch (JposException je) {
                result.set(je.getErrorCode());
            }
        });
        reader.start();
        Thread.sleep(300);
        reader.interrupt();
        reader.join(TIMEOUT);
        assertFalse(reader.isAlive(), "readWeight goes on after the interrupt");
        // The error code is stored boxed, and a successful read stores a "weight ..." string,
        // which never equals it.
        assertEquals(JPOS_E_FAILURE, result.get());
    }

    @Test
    void usbScaleReadEndsWhenInterrupted() throws Exception {
        platter("USBScale", 0);
        scale = openClaimEnable("USBScale");
        assertInterruptedReadFails(scale);
    }

    @Test
    void securityScaleReadsRoundedGrams() throws Exception {
        platter("SecurityScale", 1250);
        scale = openClaimEnable("SecurityScale");
        assertEquals(SCAL_WU_GRAM, scale.getWeightUnit());
        // the raw counts give 1249994 mg, rounded to whole grams
        awaitWeight(scale, 1250000);
        platter("SecurityScale", 17);
        awaitWeight(scale, 17000);
    }

    @Test
    void securityScaleTareIsSubtractedFromLaterReads() throws Exception {
        platter("SecurityScale", 400);
        scale = openClaimEnable("SecurityScale");
        awaitWeight(scale, 400000);
        // The directIO call here is expected to tare the 400 g on the platter. 1400 g then reads
        // as 1000 g, that is 1000000.
        scale.directIO(3, new int[1], null);
        platter("SecurityScale", 1400);
        awaitWeight(scale, 1000000);
    }

    @Test
    void securityScaleFastReadDoesNotWaitForStableWeight() throws Exception {
        platter("SecurityScale", 1000);
        scale = openClaimEnable("SecurityScale");
        awaitWeight(scale, 1000000);
        final AtomicBoolean moving = new AtomicBoolean(true);
        final Thread mover = mover("SecurityScale", 1000, moving);
        try {
            Thread.sleep(300);
            // The test expects that after directIO 8 a read returns while the load still moves.
            // Three hundred ms of 20 ms steps have lifted it past 1000 g, which gives the open
            // bounds.
            scale.directIO(8, new int[1], null);
            final int weight = readWeight(scale);
            assertTrue(weight > 1000000 && weight < 2000000, "weight " + weight);
            scale.directIO(9, new int[1], null);
            // The test expects that after directIO 9 reads wait for a stable weight again, so with
            // the mover running they time out or end only on interrupt.
            jposError(JPOS_E_TIMEOUT, () -> scale.readWeight(new int[1], 1500));
            assertInterruptedReadFails(scale);
        }
        finally {
            moving.set(false);
            mover.join();
        }
    }

    @Test
    void securityScaleRejectsOverweightAndOffline() throws Exception {
        // 31000 g exceeds the 30000000 mg (30 kg) maximum.
        platter("SecurityScale", 31000);
        scale = openClaimEnable("SecurityScale");
        final JposException je = jposError(JPOS_E_EXTENDED, () -> readWeight(scale));
        assertEquals(JPOS_ESCAL_OVERWEIGHT, je.getErrorCodeExtended());

        platter("SecurityScale", "offline");
        final long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            try {
                // A short 200 ms timeout keeps each try quick, so the loop can retry many times
                // within TIMEOUT.
                scale.readWeight(new int[1], 200);
            }
            catch (JposException e) {
                if (e.getErrorCode() == JPOS_E_OFFLINE) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("readWeight did not fail with JPOS_E_OFFLINE");
    }
}
