/*
 * Checks, through the JavaPOS Scale control, that the USB and security scale services load by
 * logical name and report their capabilities. It also checks that they enforce the open, claim and
 * enable order with its errors, and that they log calls through per-service loggers. It further
 * checks that the HID report descriptor listing prints as expected. JUnit makes a new test
 * instance per method, so each test gets its own Scale, and the after-each hook closes it in
 * whatever state the test left it. Platter loads, extra configuration entries and expected error
 * codes go through the ScaleTestSupport helpers.
 */
package com.wn.retail.jpos113.scale;

import static com.wn.retail.jpos113.scale.ScaleTestSupport.*;
import static jpos.JposConst.*;
import static jpos.ScaleConst.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jpos.Scale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1, 2 and 14: loading the service by logical name, the open/claim/enable life cycle and its
 * order errors, and the HID descriptor listing.
 */
class ServiceLoadingTest {

    private final Scale scale = new Scale();

    @AfterEach
    void close() {
        closeQuietly(scale);
    }

    @Test
    void lifeCycleWithPropertiesAndCapabilities() throws Exception {
        platter("USBScale", 0);
        scale.open("USBScale");
        assertEquals(JPOS_S_IDLE, scale.getState());
        // JavaPOS packs the version as major * 1000000 + minor * 1000 + build, so dividing by 1000
        // and expecting 1013 checks release 1.13 whatever the build.
        assertEquals(1013, scale.getDeviceServiceVersion() / 1000);
        assertTrue(scale.getCapZeroScale());
        assertTrue(scale.getCapStatusUpdate());
        assertFalse(scale.getCapTareWeight());
        assertEquals(JPOS_PR_STANDARD, scale.getCapPowerReporting());
        assertEquals(SCAL_WU_KILOGRAM, scale.getWeightUnit());
        // MaximumWeight is 65535 while the scale is only opened, but 15000 once it is enabled.
        assertEquals(65535, scale.getMaximumWeight());

        scale.claim(1000);
        assertTrue(scale.getClaimed());
        // The physical device name is read only after the claim.
        assertEquals("USB Scale (Mettler Toledo BC15)", scale.getPhysicalDeviceName());
        scale.setDeviceEnabled(true);
        assertTrue(scale.getDeviceEnabled());
        assertEquals(15000, scale.getMaximumWeight());

        // Each step back down is followed by the call the new state forbids. A disabled device
        // refuses readWeight, a released one refuses enabling, and a closed one refuses claim.
        scale.setDeviceEnabled(false);
        jposError(JPOS_E_DISABLED, () -> scale.readWeight(new int[1], 100));
        scale.release();
        assertFalse(scale.getClaimed());
        jposError(JPOS_E_NOTCLAIMED, () -> scale.setDeviceEnabled(true));
        scale.close();
        assertEquals(JPOS_S_CLOSED, scale.getState());
        jposError(JPOS_E_CLOSED, () -> scale.claim(1000));
    }

    @Test
    void securityScaleOpensWithItsOwnCapabilities() throws Exception {
        // Capabilities, unit and maximum are read right after open, with no claim. 30000000
        // thousandths of a gram is 30 kg.
        scale.open("SecurityScale");
        assertTrue(scale.getCapTareWeight());
        assertFalse(scale.getCapStatusUpdate());
        assertEquals(SCAL_WU_GRAM, scale.getWeightUnit());
        assertEquals(30000000, scale.getMaximumWeight());
    }

    @Test
    void debugLoggingWrapsServiceAndAdapter() throws Exception {
        // Loggers named "Scale.USBScale.DS..." are children of "Scale". Their records reach this
        // handler by JUL propagation, and with no level of their own they inherit FINE.
        final Logger scaleLoggers = Logger.getLogger("Scale");
        // A copy-on-write list, since records may be published from threads other than the test's.
        final List<LogRecord> records = new CopyOnWriteArrayList<LogRecord>();
        final Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        scaleLoggers.setLevel(Level.FINE);
        scaleLoggers.addHandler(handler);
        try {
            platter("USBScale", 700);
            scale.open("USBScale");
            scale.claim(1000);
            scale.setDeviceEnabled(true);
            assertEquals(700, readWeight(scale));
        }
        finally {
            scaleLoggers.removeHandler(handler);
            // Setting the level back to null lets "Scale" inherit again, so later tests log as
            // before.
            scaleLoggers.setLevel(null);
        }
        assertTrue(logged(records, "Scale.USBScale.DS.WNScale", "readWeight(..., timeout=" + TIMEOUT + ") called"));
        assertTrue(logged(records, "Scale.USBScale.DS.WNScale", "claim(timeout=1000) called"));
        // The adapter logger shows the call that the service passes on, including the same
        // timeout.
        assertTrue(logged(records, "Scale.USBScale.DS.IWNScaleDeviceAdapter", "readWeight(" + TIMEOUT + ", false, 0, 0) called"));
    }

    private static boolean logged(List<LogRecord> records, String logger, String message) {
        return records.stream().anyMatch(r -> r.getLoggerName().equals(logger) && r.getMessage().equals(message));
    }

    @Test
    void unknownAdapterOrBadConfigurationIsNoService() throws Exception {
        // Each entry copies the USBScale entry with one property overridden. Opening then fails
        // with JPOS_E_NOSERVICE rather than with an error from the property itself.
        addEntry("UnknownAdapterScale", "USBScale", Map.of("deviceAdapterClass", "com.wn.retail.jpos113.scale.NoSuchAdapter"));
        addEntry("BadUnitScale", "USBScale", Map.of("initialWeightUnit", "STONE"));
        jposError(JPOS_E_NOSERVICE, () -> scale.open("UnknownAdapterScale"));
        jposError(JPOS_E_NOSERVICE, () -> scale.open("BadUnitScale"));
    }

    @Test
    void reportDescriptorIsListed() {
        final PrintStream out = System.out;
        final ByteArrayOutputStream listing = new ByteArrayOutputStream();
        // Autoflush makes the listing reach the buffer as it is printed. System.out is restored in
        // finally even if main throws.
        System.setOut(new PrintStream(listing, true));
        try {
            USBHIDReportDescriptor.main(new String[0]);
        }
        finally {
            System.setOut(out);
        }
        final String text = listing.toString();
        assertTrue(text.startsWith("0x05, 0x8D,      //   USAGE_PAGE (Scale)"), text);
        assertTrue(text.contains("0x85, 0x03,      //         REPORT_ID (0x3)"), text);
        assertTrue(text.contains("USAGE (Scale Data Report)"), text);
        // data bytes come least significant first, and a minimum is signed
        assertTrue(text.contains("0x27, 0xFF, 0xFF, 0x00, 0x00,      //         LOGICAL_MAXIMUM (65535)"), text);
        // 0x81 read as a signed byte is 0x81 - 256 = -127. The four bytes FF FF 00 00, low byte
        // first, give 0x0000FFFF = 65535.
        assertTrue(text.contains("0x15, 0x81,      //         LOGICAL_MINIMUM (-127)"), text);
        // The object's text holds a literal "\n", while println adds the platform separator, so
        // the check holds on any OS.
        assertTrue(text.endsWith("USBHIDReportDescriptor[size=757:\n]" + System.lineSeparator()), text);
    }
}
