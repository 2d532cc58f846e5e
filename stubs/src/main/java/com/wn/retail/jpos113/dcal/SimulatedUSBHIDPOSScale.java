/*
 * Stand-in for a USB HID POS scale behind the DCAL device layer: no scale is attached to this
 * machine. While enabled and online it sends a scale data report every ~100 ms (kilogram,
 * scaling -3, so the value is in grams) and answers the feature report and string descriptor
 * requests that the USB HID POS scale adapter makes.
 */
package com.wn.retail.jpos113.dcal;

import java.util.Arrays;

import jpos.JposConst;
import jpos.JposException;

final class SimulatedUSBHIDPOSScale extends SimulatedScale {

	private static final byte KILOGRAM = 3;
	private static final byte SCALING = -3;
	private static final int CAPACITY = 15000;
	private static final int CALIBRATION_COUNT = 3;
	private static final int CALIBRATION_WEIGHT = 10000;
	private static final byte[] ZERO_COMMAND = { 2, 2, 0 };

	private volatile int zero = 0;
	private volatile int reZeroCount = 0;

	SimulatedUSBHIDPOSScale(String platterFile, String threadName) {
		super(platterFile, threadName, JposConst.JPOS_SUE_POWER_ONLINE, JposConst.JPOS_SUE_POWER_OFFLINE);
	}

	@Override
	String deviceDescription() {
		return "USB HID POS Scale, vpid=0x0eb8:0xf000";
	}

	@Override
	void tick() {
		if (!isOnline()) {
			return;
		}
		final int value = grams() - zero;
		final int status;
		if (inMotion()) {
			status = 3;
		} else if (value > CAPACITY) {
			status = 6;
		} else if (value < 0) {
			status = 5;
		} else if (value == 0) {
			status = 2;
		} else {
			status = 4;
		}
		final int weight = (value < 0 || value > CAPACITY) ? 0 : value;
		fireInput(new byte[] { 0x03, (byte) status, KILOGRAM, SCALING, lsb(weight), msb(weight) });
	}

	@Override
	public synchronized void ioControl(String command, Object data) throws JposException {
		checkOpen();
		if (!isOnline()) {
			throw new JposException(JposConst.JPOS_E_OFFLINE, "scale offline");
		}
		if ("getFeatureReport".equals(command) && data instanceof byte[] buf && buf.length > 0) {
			final byte[] report = featureReport(buf[0]);
			if (report != null && report.length == buf.length) {
				System.arraycopy(report, 0, buf, 0, report.length);
				return;
			}
		} else if ("setFeatureReport".equals(command) && data instanceof byte[] buf && Arrays.equals(buf, ZERO_COMMAND)) {
			zero = grams();
			reZeroCount++;
			return;
		} else if (command != null && command.startsWith("getStringDescriptor:") && data instanceof String[] out && out.length > 0) {
			final String text = stringDescriptor(command.substring("getStringDescriptor:".length()));
			if (text != null) {
				out[0] = text;
				return;
			}
		}
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "unsupported ioControl " + command);
	}

	@Override
	public void write(byte[] data, int offset, int length, int timeout) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "a USB HID POS scale takes no write");
	}

	private byte[] featureReport(byte id) {
		switch (id) {
		case 0x01: // scale attribute: class III metric, kilogram
			return new byte[] { 0x01, 4, KILOGRAM };
		case 0x05: // weight limit
			return new byte[] { 0x05, KILOGRAM, SCALING, lsb(CAPACITY), msb(CAPACITY) };
		case 0x06: // statistics
			return new byte[] { 0x06, lsb(CALIBRATION_COUNT), msb(CALIBRATION_COUNT), lsb(reZeroCount), msb(reZeroCount) };
		case 0x08: // calibration status: mode off, status, calibration weight
			return new byte[] { 0x08, 0, 1, KILOGRAM, SCALING, lsb(CALIBRATION_WEIGHT), msb(CALIBRATION_WEIGHT) };
		case 0x0a: // localization: geo status idle, no geo code required, geo code
			return new byte[] { 0x0a, 1, 0, 12 };
		default:
			return null;
		}
	}

	private static String stringDescriptor(String index) {
		switch (index) {
		case "1":
			return "Mettler Toledo";
		case "2":
			return "BC15";
		case "3":
			return "B812345678";
		default:
			return null;
		}
	}

	private static byte lsb(int value) {
		return (byte) value;
	}

	private static byte msb(int value) {
		return (byte) (value >> 8);
	}
}
