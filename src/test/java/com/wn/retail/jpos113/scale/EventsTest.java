/*
 * Drives a Scale in asynchronous mode and with status and power notification, and checks which
 * events reach the listeners and what state and properties the scale shows around them. Each test
 * writes a load to the platter file with platter, then opens, claims and enables the scale. Most
 * tests also register an Events recorder, which queues each DataEvent, ErrorEvent and
 * StatusUpdateEvent and answers ErrorEvents from a response queue that the test fills. The scale
 * field is shared with the helpers and closed after each test, so a test that fails midway still
 * releases the device.
 */
package com.wn.retail.jpos113.scale;

import static com.wn.retail.jpos113.scale.ScaleTestSupport.*;
import static jpos.JposConst.*;
import static jpos.ScaleConst.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposException;
import jpos.Scale;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 5, 7 and 8: asynchronous readWeight, live weight status, power reporting and FreezeEvents,
 * through the listeners of jpos.Scale.
 */
class EventsTest {

    /**
     * Each test assigns this, directly or through asyncScale, before awaitIdle or close read it.
     */
    private Scale scale;

    @AfterEach
    void close() {
        closeQuietly(scale);
    }

    /**
     * The platter is loaded before open, so the first reading already sees that load. The recorder
     * is registered before AsyncMode is switched on, so every later readWeight returns at once and
     * delivers its result only as an event.
     */
    private Events asyncScale(Object load) throws Exception {
        platter("USBScale", load);
        scale = openClaimEnable("USBScale");
        final Events events = new Events(scale);
        scale.setAsyncMode(true);
        return events;
    }

    /**
     * Polls State every 20 ms for up to TIMEOUT (10 s), because an asynchronous job ends on the
     * service's own thread after clearInput, disable or an ErrorEvent response. The final assert
     * fails the test if the scale is still busy or in error.
     */
    private void awaitIdle() throws Exception {
        final long end = System.currentTimeMillis() + TIMEOUT;
        while (scale.getState() != JPOS_S_IDLE && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(JPOS_S_IDLE, scale.getState());
    }

    @Test
    void asynchronousReadDeliversDataEvent() throws Exception {
        final Events events = asyncScale(0);
        // AutoDisable makes the scale disable itself on delivery of the DataEvent;
        // deviceEnabledAtDataEvent shows it is already off when the listener runs.
        scale.setAutoDisable(true);
        // With zero load the job stays pending, so State is busy and a second readWeight must fail
        // with JPOS_E_BUSY.
        scale.readWeight(new int[1], TIMEOUT);
        assertEquals(JPOS_S_BUSY, scale.getState());
        jposError(JPOS_E_BUSY, () -> scale.readWeight(new int[1], TIMEOUT));

        // An 800 g load completes the job and DataCount becomes 1, but with DataEventEnabled still
        // false the event is held, which assertNone confirms.
        platter("USBScale", 800);
        final long end = System.currentTimeMillis() + TIMEOUT;
        while (scale.getDataCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, scale.getDataCount());
        events.assertNone(200);

        // Enabling data events releases the held event, and its status carries the 800 g. Delivery
        // clears DataEventEnabled and DataCount, and through AutoDisable also DeviceEnabled.
        scale.setDataEventEnabled(true);
        assertEquals(800, events.next(DataEvent.class).getStatus());
        assertFalse(events.deviceEnabledAtDataEvent);
        assertFalse(scale.getDataEventEnabled());
        assertFalse(scale.getDeviceEnabled());
        assertEquals(0, scale.getDataCount());
        assertEquals(JPOS_S_IDLE, scale.getState());
    }

    @Test
    void dataEventHandlerStartsTheNextRead() throws Exception {
        asyncScale(600);
        final BlockingQueue<Object> reads = new LinkedBlockingQueue<Object>();
        // The listener re-enables data events and starts the next read from inside the callback.
        // Any JposException is queued in place of a weight, and the 600 g comparison below would
        // then fail on it.
        scale.addDataListener(e -> {
            reads.add(e.getStatus());
            try {
                // Stops once 20 entries are queued, so the chain ends after the 20th DataEvent.
                if (reads.size() < 20) {
                    scale.setDataEventEnabled(true);
                    scale.readWeight(new int[1], TIMEOUT);
                }
            }
            catch (JposException je) {
                reads.add(je);
            }
        });
        scale.setDataEventEnabled(true);
        scale.readWeight(new int[1], TIMEOUT);
        for (int i = 0; i < 20; i++) {
            assertEquals(600, reads.poll(TIMEOUT, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    void failedAsynchronousReadAsksForErrorResponse() throws Exception {
        final Events events = asyncScale(20000);
        scale.setDataEventEnabled(true);

        // JPOS_ER_RETRY reads again
        scale.readWeight(new int[1], TIMEOUT);
        // The listener is now blocked polling errorResponses, and during that wait State reads
        // JPOS_S_ERROR.
        ErrorEvent error = events.next(ErrorEvent.class);
        assertEquals(JPOS_E_EXTENDED, error.getErrorCode());
        assertEquals(JPOS_ESCAL_OVERWEIGHT, error.getErrorCodeExtended());
        assertEquals(JPOS_EL_INPUT_DATA, error.getErrorLocus());
        assertEquals(JPOS_S_ERROR, scale.getState());
        // The load changes before RETRY is queued, so the repeated read sees 500 g and no longer
        // the overweight 20000.
        platter("USBScale", 500);
        events.errorResponses.add(JPOS_ER_RETRY);
        assertEquals(500, events.next(DataEvent.class).getStatus());

        // JPOS_ER_CONTINUEINPUT brings a second ErrorEvent, JPOS_ER_CLEAR ends the job
        platter("USBScale", -3);
        // Delivering the DataEvent cleared DataEventEnabled, so it has to be set again before the
        // next read.
        scale.setDataEventEnabled(true);
        scale.readWeight(new int[1], TIMEOUT);
        error = events.next(ErrorEvent.class);
        assertEquals(JPOS_ESCAL_UNDER_ZERO, error.getErrorCodeExtended());
        // CONTINUEINPUT keeps the job alive and brings a second ErrorEvent, now with locus
        // JPOS_EL_INPUT instead of JPOS_EL_INPUT_DATA.
        events.errorResponses.add(JPOS_ER_CONTINUEINPUT);
        error = events.next(ErrorEvent.class);
        assertEquals(JPOS_EL_INPUT, error.getErrorLocus());
        events.errorResponses.add(JPOS_ER_CLEAR);
        events.assertNone(500);
        awaitIdle();

        // The platter still holds -3, so this read fails again and is ended with CLEAR. This shows
        // that the cleared job left the scale able to start new jobs.
        scale.readWeight(new int[1], TIMEOUT);
        events.next(ErrorEvent.class);
        events.errorResponses.add(JPOS_ER_CLEAR);
        events.assertNone(500);
        awaitIdle();
    }

    @Test
    void clearInputAndDisableEndAsynchronousRead() throws Exception {
        final Events events = asyncScale(0);
        scale.setDataEventEnabled(true);
        scale.readWeight(new int[1], TIMEOUT);
        // Zero load would keep the read pending for good, so clearInput is what ends it and
        // returns the scale to idle.
        scale.clearInput();
        awaitIdle();

        // a queued ErrorEvent is dropped and its job answered with JPOS_ER_CLEAR
        scale.setDataEventEnabled(false);
        platter("USBScale", 20000);
        scale.readWeight(new int[1], TIMEOUT);
        // The 500 ms give the service time to finish the overweight read and hold its ErrorEvent
        // before clearInput runs.
        Thread.sleep(500);
        scale.clearInput();
        awaitIdle();
        scale.setDataEventEnabled(true);

        platter("USBScale", 0);
        scale.readWeight(new int[1], TIMEOUT);
        // Disabling also ends a pending read. The final assertNone checks that none of the three
        // ended jobs produced an event.
        scale.setDeviceEnabled(false);
        awaitIdle();
        events.assertNone(500);
    }

    @Test
    void liveWeightStatusFollowsThePlatter() throws Exception {
        platter("USBScale", 0);
        scale = new Scale();
        scale.open("USBScale");
        scale.claim(1000);
        // StatusNotify is set between claim and enable, because once the device is enabled a
        // change is refused with JPOS_E_ILLEGAL.
        scale.setStatusNotify(SCAL_SN_ENABLED);
        final Events events = new Events(scale);
        scale.setDeviceEnabled(true);
        jposError(JPOS_E_ILLEGAL, () -> scale.setStatusNotify(SCAL_SN_DISABLED));
        events.awaitStatus(SCAL_SUE_WEIGHT_ZERO);

        platter("USBScale", 700);
        // A new load is reported first as unstable, then as stable. ScaleLiveWeight holds 700 only
        // after the stable status and reads 0 while the scale is overweight.
        events.awaitStatus(SCAL_SUE_WEIGHT_UNSTABLE);
        events.awaitStatus(SCAL_SUE_STABLE_WEIGHT);
        assertEquals(700, scale.getScaleLiveWeight());
        events.assertNone(500);

        platter("USBScale", 20000);
        events.awaitStatus(SCAL_SUE_WEIGHT_OVERWEIGHT);
        assertEquals(0, scale.getScaleLiveWeight());
        platter("USBScale", -1);
        events.awaitStatus(SCAL_SUE_WEIGHT_UNDER_ZERO);
        platter("USBScale", 0);
        events.awaitStatus(SCAL_SUE_WEIGHT_ZERO);
    }

    @Test
    void securityScaleHasNoStatusNotify() throws Exception {
        scale = new Scale();
        scale.open("SecurityScale");
        // The SecurityScale entry refuses StatusNotify, here already after open alone.
        jposError(JPOS_E_ILLEGAL, () -> scale.setStatusNotify(SCAL_SN_ENABLED));
    }

    @Test
    void powerNotifyReportsPowerStateAndFreezeEventsHoldsEvents() throws Exception {
        platter("USBScale", 100);
        scale = new Scale();
        scale.open("USBScale");
        scale.claim(1000);
        // Like StatusNotify, PowerNotify is accepted before enable and refused afterwards.
        scale.setPowerNotify(JPOS_PN_ENABLED);
        final Events events = new Events(scale);
        scale.setDeviceEnabled(true);
        events.awaitStatus(JPOS_SUE_POWER_ONLINE);
        assertEquals(JPOS_PS_ONLINE, scale.getPowerState());
        jposError(JPOS_E_ILLEGAL, () -> scale.setPowerNotify(JPOS_PN_DISABLED));

        // Writing offline instead of a weight makes the device report power off.
        platter("USBScale", "offline");
        events.awaitStatus(JPOS_SUE_POWER_OFFLINE);
        assertEquals(JPOS_PS_OFFLINE, scale.getPowerState());

        // While FreezeEvents is true, the ONLINE update caused by restoring the load is held, not
        // dropped: unfreezing delivers it.
        scale.setFreezeEvents(true);
        platter("USBScale", 100);
        events.assertNone(1000);
        scale.setFreezeEvents(false);
        events.awaitStatus(JPOS_SUE_POWER_ONLINE);
        assertEquals(JPOS_PS_ONLINE, scale.getPowerState());
    }
}
