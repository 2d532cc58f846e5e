/*
 * Checks the Scale methods and properties beyond weighing for the USBScale and SecurityScale
 * entries: zeroing, health checks, directIO commands, tare and unit price, and features reported
 * as unsupported. Each test sets the load with platter, opens the scale through openClaimEnable,
 * and compares results or the error code caught by jposError. A test that switches entries closes
 * the first scale itself, and close releases the one left in the field.
 */
package com.wn.retail.jpos113.scale;

import static com.wn.retail.jpos113.scale.ScaleTestSupport.*;
import static jpos.JposConst.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import jpos.Scale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 6 and 9 to 13: zeroScale, checkHealth, directIO, tare and price properties, displayText,
 * statistics and firmware.
 */
class OperationsTest {

    /**
     * Reassigned when a test moves to another entry; close in the teardown only closes the last
     * one assigned.
     */
    private Scale scale;

    @AfterEach
    void close() {
        closeQuietly(scale);
    }

    @Test
    void usbScaleZeroesAtThePresentLoad() throws Exception {
        platter("USBScale", 300);
        scale = openClaimEnable("USBScale");
        assertEquals(300, readWeight(scale));
        // Zeroing at 300 g moves the zero point to the present load, so 800 g then reads 800 - 300
        // = 500.
        scale.zeroScale();
        platter("USBScale", 800);
        // awaitWeight retries, because the new platter value takes a while to reach the service.
        awaitWeight(scale, 500);

        scale.setAsyncMode(true);
        // 300 g is again zero net weight, so the asynchronous read stays pending, and zeroScale
        // meanwhile fails with JPOS_E_BUSY.
        platter("USBScale", 300);
        scale.readWeight(new int[1], TIMEOUT);
        jposError(JPOS_E_BUSY, () -> scale.zeroScale());
    }

    @Test
    void securityScaleZeroesOnlyWithZeroWeightTimeout() throws Exception {
        platter("SecurityScale", 300);
        scale = openClaimEnable("SecurityScale");
        // This entry reports 300 g as 300000, so after zeroing an 800 g load reads 500000.
        awaitWeight(scale, 300000);
        scale.zeroScale();
        platter("SecurityScale", 800);
        awaitWeight(scale, 500000);
        scale.close();

        final Map<String, Object> noZeroWeightTimeout = new HashMap<String, Object>();
        // A null value makes addEntry remove the property from the copied entry. Without it the
        // scale reports CapZeroScale false and refuses zeroScale.
        noZeroWeightTimeout.put("zeroWeightTimeout", null);
        addEntry("SecurityScaleNoZero", "SecurityScale", noZeroWeightTimeout);
        scale = openClaimEnable("SecurityScaleNoZero");
        assertFalse(scale.getCapZeroScale());
        jposError(JPOS_E_ILLEGAL, () -> scale.zeroScale());
    }

    @Test
    void usbScaleCheckHealthReadsTheDevice() throws Exception {
        scale = openClaimEnable("USBScale");
        scale.checkHealth(JPOS_CH_INTERNAL);
        final String text = scale.getCheckHealthText();
        for (String line : new String[] { "Manufacturer = Mettler Toledo", "ProductName = BC15", "SerialNumber = B812345678",
            "WeightUnit=3", "MaxWeight=15.0", "CalibrationCount=", "GeoCode=12" }) {
            // Every checked line but CalibrationCount must end with a newline, so a value such as
            // GeoCode=12 cannot match a longer one. The CalibrationCount value itself is not
            // checked.
            assertTrue(text.contains(line + (line.endsWith("=") ? "" : "\n")), text);
        }
        scale.checkHealth(JPOS_CH_EXTERNAL);
        assertEquals(text, scale.getCheckHealthText());
        jposError(JPOS_E_ILLEGAL, () -> scale.checkHealth(JPOS_CH_INTERACTIVE));
        scale.close();

        scale = openClaimEnable("SecurityScale");
        jposError(JPOS_E_ILLEGAL, () -> scale.checkHealth(JPOS_CH_INTERNAL));
    }

    @Test
    void directIOCommands() throws Exception {
        scale = openClaimEnable("USBScale");
        final int[] data = new int[1];
        scale.directIO(100, data, null);
        // Command 100 puts 12 into data[0], the same value as the GeoCode line of the health text;
        // command 900 puts the serial number into text[0].
        assertEquals(12, data[0]);
        final String[] text = new String[1];
        scale.directIO(900, null, text);
        assertEquals("B812345678", text[0]);
        // Command 999 sets data[0] and returns a text that describes the commands, here including
        // 100 and 900.
        scale.directIO(999, data, text);
        assertEquals(2, data[0]);
        assertTrue(text[0].startsWith("100: Request Geo Code"), text[0]);
        assertTrue(text[0].contains("900: Request Serial Number"), text[0]);
        jposError(JPOS_E_ILLEGAL, () -> scale.directIO(3, new int[1], null));
        scale.close();

        scale = openClaimEnable("SecurityScale");
        // These commands are accepted without error on this entry, while 13 is refused.
        for (int command : new int[] { 1, 2, 4, 5, 6, 7, 10, 11, 12 }) {
            scale.directIO(command, data, null);
        }
        jposError(JPOS_E_ILLEGAL, () -> scale.directIO(13, new int[1], null));
        scale.directIO(999, data, text);
        assertEquals(3, data[0]);
        assertTrue(text[0].contains("8: enable fast readWeight"), text[0]);
    }

    @Test
    void tareAndPriceProperties() throws Exception {
        scale = openClaimEnable("SecurityScale");
        scale.setTareWeight(500);
        assertEquals(500, scale.getTareWeight());
        // A negative tare is refused and leaves the earlier 500 in place.
        jposError(JPOS_E_ILLEGAL, () -> scale.setTareWeight(-1));
        assertEquals(500, scale.getTareWeight());
        // Unit price is refused on both entries, so SalesPrice stays 0.
        jposError(JPOS_E_ILLEGAL, () -> scale.setUnitPrice(100));
        assertEquals(0, scale.getSalesPrice());
        scale.close();

        scale = openClaimEnable("USBScale");
        jposError(JPOS_E_ILLEGAL, () -> scale.setTareWeight(500));
        jposError(JPOS_E_ILLEGAL, () -> scale.setUnitPrice(100));
        assertEquals(0, scale.getSalesPrice());
    }

    @Test
    void displayTextIsNotSupported() throws Exception {
        for (String logicalName : new String[] { "USBScale", "SecurityScale" }) {
            scale = openClaimEnable(logicalName);
            assertFalse(scale.getCapDisplayText());
            jposError(JPOS_E_ILLEGAL, () -> scale.displayText("1.250 kg"));
            // Both a text and null are refused, in line with CapDisplayText being false.
            jposError(JPOS_E_ILLEGAL, () -> scale.displayText(null));
            scale.close();
        }
    }

    @Test
    void statisticsAndFirmwareAreNotSupported() throws Exception {
        scale = openClaimEnable("USBScale");
        assertFalse(scale.getCapStatisticsReporting());
        assertFalse(scale.getCapUpdateStatistics());
        assertFalse(scale.getCapCompareFirmwareVersion());
        assertFalse(scale.getCapUpdateFirmware());
        // Each statistics and firmware method fails with JPOS_E_ILLEGAL, matching the four
        // capabilities reported false above.
        jposError(JPOS_E_ILLEGAL, () -> scale.resetStatistics(""));
        jposError(JPOS_E_ILLEGAL, () -> scale.retrieveStatistics(new String[] { "" }));
        jposError(JPOS_E_ILLEGAL, () -> scale.updateStatistics(""));
        jposError(JPOS_E_ILLEGAL, () -> scale.compareFirmwareVersion("firmware", new int[1]));
        jposError(JPOS_E_ILLEGAL, () -> scale.updateFirmware("firmware"));
    }
}
