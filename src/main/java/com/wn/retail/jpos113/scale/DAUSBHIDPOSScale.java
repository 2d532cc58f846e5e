/*
 * Connects the WNScale service to a USB HID POS scale reached through an IRetailDevice (held in
 * dcal). The expected call order is setWNScaleBackReference, open, claimDevice, enableDevice, then
 * readWeight or zeroScale, and finally disableDevice, releaseDevice and close. Weight data arrives
 * asynchronously at DcalInputListener, which decodes each data report. It forwards live status to
 * WNScale and stores a stable weight or a pending error in fields shared under
 * syncWeightReception, where a blocked readWeight picks them up. Feature reports are pulled on
 * demand through requestReport and decoded by the AReport subclasses for the maximum weight,
 * health text and geo code. Power events update an online flag and a last-known power status,
 * which enableDevice replays.
 */
package com.wn.retail.jpos113.scale;

import com.wn.log.WNLogger;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113.scale.WNScale.BackReference;
import com.wn.retail.jpos113.scale.WNScale.WeightUnit;

import java.util.ArrayList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;

/**
 * Driver adapter for direct interaction with USB HID POS compliant scales.
 */
public final class DAUSBHIDPOSScale implements IWNScaleDeviceAdapter {

	/**
	 * Helper listener for bridging the DCALEventListener-stuff to the synchronized weight reception facilities.
	 */
	private final DcalInputListener dcalEventListener = new DcalInputListener();

	/**
	 * Mutex for synchronizing the read-weight operations against the event listener.
	 */
	private final Object syncWeightReception = new Object();
	
	/**
	 * Mutex for synchronizing the power-status delivery (replay of last known status vs. current update).
	 */
	private final Object syncPowerStatusDelivery = new Object();

	/**
	 * Created in open(), used by every device call, and set back to null in close(), so the next
	 * open() instantiates a fresh device.
	 */
	private IRetailDevice dcal = null;

	/**
	 * Makes open() idempotent and guards close() and claimDevice().
	 */
	private boolean isOpen = false;

	/**
	 * Set only after dcal.claim() and dcal.enable() succeed in claimDevice(); cleared in
	 * releaseDevice().
	 */
	private boolean isClaimed = false;

	/**
	 * Filled from the device description during claimDevice() and cleared on release, so the names
	 * below show an id only while the device is claimed.
	 */
	private String deviceIdString = null;

	/**
	 * UPOS maximum weight which we report. Will be initialized at open().
	 */
	private int maximumWeight = 65535;

	/**
	 * UPOS power-state which we last reported via setPowerStatus().
	 */
	private volatile int lastKnownPowerStatus = JposConst.JPOS_PS_OFFLINE;
	
	/**
	 * UPOS device-online state as we've got most recently from dcal layer.
	 */
	private volatile boolean isDeviceOnline = false;

	/**
	 * UPOS abortRequested.
	 */
	private volatile boolean abortRequested = false;

	/**
	 * UPOS.readWeight() parameter: whether a zero weight is considered stable valid or not
	 */
	private volatile boolean isZeroValidWeight = true;

	/**
	 * UPOS power-notify state
	 */
	private volatile boolean isPowerNotifyEnabled = false;

	/**
	 * UPOS weight-updated-notify state
	 */
	private volatile boolean isStatusNotifyEnabled = false;

	/**
	 * UPOS last known stable weight. Used to decide whether a readWeight() should be confirmed
	 * with the recent result or not.
	 */
	private WNScale.ReadWeightResult lastStableWeight = null;

	/**
	 * UPOS last known exception due to stable weight. Used to interrupt readWeight() without
	 * to wait until its timeout gone.
	 */
	private JposException lastReadWeightException = null;

	/**
	 * Last weight unit we've got from dcal layer.
	 */
	private WeightUnit lastKnownWeightUnit = WeightUnit.KILOGRAM;

	/**
	 * WNScale back-reference.
	 */
	private BackReference wnScale;

	/**
	 * Logging facility.
	 */
	private WNLogger log;


	/* *************************************************************************************************
	 *
	 * public methods
	 *
	 **************************************************************************************************/

	@Override
	public void setWNScaleBackReference(BackReference wnScale) {
		this.wnScale = wnScale;
		// The logger comes from the back-reference, so this call must come before open() or
		// close(), which log immediately.
		log = wnScale.logger();
	}

	@Override
	public int getCapPowerReporting() {
		// Standard power reporting matches statusUpdateOccurred(), which forwards every
		// online/offline transition to WNScale.
		return JposConst.JPOS_PR_STANDARD;
	}

	@Override
	public String physicalDeviceDescription() {
		// Before a claim, or when the description has no "vpid=" part, the plain text is returned
		// without an id suffix.
		if (deviceIdString == null) {
			return "USB HID POS compliant Scale";
		} else {
			return "USB HID POS compliant Scale (" + deviceIdString + ")";
		}
	}

	@Override
	public String physicalDeviceName() {
		if (deviceIdString == null) {
			return "USB Scale";
		} else {
			return "USB Scale (" + deviceIdString + ")";
		}
	}

	@Override
	public void abortProcessing() {
		// Setting the flag and notifying under the same monitor wakes a readWeight() blocked in
		// wait(). Its loop then sees the flag and throws JPOS_E_DISABLED. An abort issued while no
		// readWeight() is running is lost, because readWeight() resets the flag on entry.
		synchronized (syncWeightReception) {
			abortRequested = true;
			syncWeightReception.notifyAll();
		}
	}

	/**
	 * The open capabilities report no display and zero display characters, so both display calls
	 * reject with JPOS_E_ILLEGAL.
	 */
	@Override
	public void clearDisplay() throws JposException {
		// not supported
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");
	}

	@Override
	public void displayText(String data) throws JposException {
		// not supported
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");
	}

	@Override
	public final WNScaleOpenCaps open(final String logicalName, final OSServiceConfiguration deviceConfiguration) throws JposException {
		// A second open() while already open skips all setup and just returns the capabilities
		// built from the current field values.
		log.debug("open(logicalName=" + logicalName + ", ...) called; isOpen=" + isOpen);

		if (!isOpen) {

			try {
				dcal = TraceRetailDevice.instanciateRetailDevice("Scale." + logicalName, "DS-WNScale");
			} catch (JposException je) {
				log.error("instanciateRetailDevice() failed due to " + je.getMessage(), je);
				// No listener has been registered yet at this point, so rethrowing is enough.
				throw je;
			}

			try {
				dcal.addEventListener(dcalEventListener);
			} catch (JposException je) {
				try {
					dcal.close();
				} catch (Exception e) {
					// fallthrough intended
				}
				// The device opened above is closed before rethrowing, so a failed listener
				// registration leaves no open instance behind; close errors are swallowed so the
				// original exception is the one reported.
				log.error("dcal.addEventListener failed due to " + je.getMessage(), je);
				throw je;
			}

			/* read configuration
			 */
			maximumWeight = deviceConfiguration.getOptionalValue("initialMaximumWeight", 65535);
			// maximumWeight from the configuration is only the initial value; enableDevice()
			// replaces it with the value read from the scale's weight limit report.
			final String weightUnitConfigKey = "initialWeightUnit";
			final String weightUnitConfigValue = deviceConfiguration.getOptionalValue(
					weightUnitConfigKey,
					WeightUnit.KILOGRAM.name());
			// Unit names are matched case-insensitively against the enum names. For example "gram"
			// selects GRAM, while any value other than the four supported units fails the open
			// with JPOS_E_NOSERVICE.
			if (weightUnitConfigValue.equalsIgnoreCase(WeightUnit.KILOGRAM.name())) {
				lastKnownWeightUnit = WeightUnit.KILOGRAM;
			} else if (weightUnitConfigValue.equalsIgnoreCase(WeightUnit.GRAM.name())) {
				lastKnownWeightUnit = WeightUnit.GRAM;
			} else if (weightUnitConfigValue.equalsIgnoreCase(WeightUnit.OUNCE.name())) {
				lastKnownWeightUnit = WeightUnit.OUNCE;
			} else if (weightUnitConfigValue.equalsIgnoreCase(WeightUnit.POUND.name())) {
				lastKnownWeightUnit = WeightUnit.POUND;
			} else {
				// the dcal instance and its listener are let go, so a failed open leaves nothing open
				dcal.removeEventListener(dcalEventListener);
				dcal.close();
				throw new JposException(JposConst.JPOS_E_NOSERVICE, "invalid configuration entry " + weightUnitConfigKey
						+ " = " + weightUnitConfigValue);
			}

			// Set only after every step has succeeded, so an exception above leaves the adapter
			// closed and a later open() retries from scratch.
			isOpen = true;
		}
		log.trace("open(logicalName=" + logicalName + ", ...) returns; isOpen=" + isOpen);

		// Zeroing and status update are reported as supported; tare, price calculation and display
		// are not.
		return new WNScaleOpenCaps.Builder()
				.setCapZeroScale(true)
				.setCapTareWeight(false)
				.setCapPriceCalculating(false)
				.setCapStatusUpdate(true)
				.setWeightUnit(lastKnownWeightUnit)
				.setMaximumWeight(maximumWeight)
				.setMaxDisplayTextChars(0)
				.setCapDisplay(false)
				.build();
	}

	@Override
	public final void close() throws JposException {
		// releaseDevice() runs first so that a claimed device is disabled and released before its
		// listener is removed and it is closed.
		log.debug("close() called; isOpen=" + isOpen);
		releaseDevice();
		if (isOpen) {
			dcal.removeEventListener(dcalEventListener);
			dcal.close();
			dcal = null; // force a new instanciation after next open() call
			isOpen = false;
		}
		log.trace("close() returns; isOpen=" + isOpen);
	}


	/* ************************************************************************************
	 *
	 * UPOS - claim-interface methods/services
	 *
	 * ************************************************************************************/

	@Override
	public final void claimDevice(int timeout) throws JposException {
		// claimDevice() needs dcal, which exists only between open() and close().
		if (!isOpen) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "device not open");
		}
		if (!isClaimed) {

			// A failing claim propagates and leaves isClaimed false; the description queries that
			// follow are informational, and their failures are only logged.
			dcal.claim(timeout);

			try {
				final String dcalPortDescription = dcal.getDescription(1);
				log.info("dcal-port-description = " + dcalPortDescription);
			} catch (Exception e) {
				log.warn("request dcal-port-description failed: " + e.getMessage(), e);
			}

			try {
				final String dcalDeviceDescription = dcal.getDescription(0);
				log.info("dcal-device-description = " + dcalDeviceDescription);
				/*
				 * extract the vendor/product id following "vpid=" and replace the id of the
				 * Mettler Toledo BC15 by a readable name
				 */
				final int index = dcalDeviceDescription.indexOf("vpid=");
				// Takes at most 13 characters after "vpid=", the length of an id of the form
				// "0x1234:0x1234". For example "...vpid=0x0abc:0x0def,bus=2" yields
				// "0x0abc:0x0def", and a shorter remainder is kept whole.
				if (index >=0 ){
					final String tmp = dcalDeviceDescription.substring(index + "vpid=".length());
					if ( tmp.length() > "0x1234:0x1234".length() ){
						deviceIdString = tmp.substring(0,"0x1234:0x1234".length());
					} else {
						deviceIdString = tmp;
					}
					// One specific vendor/product id is replaced by a readable device name,
					// compared without regard to case.
					if (deviceIdString.equalsIgnoreCase("0x0eb8:0xf000")){
						deviceIdString = "Mettler Toledo BC15";
					}
				}
			} catch (Exception e) {
				log.warn("request dcal-device-description failed: " + e.getMessage(), e);
			}

			// Enabling the dcal device happens at claim time rather than in enableDevice(), so
			// input can arrive as soon as the claim completes.
			dcal.enable();
			isClaimed = true;
		}
	}

	@Override
	public final void releaseDevice() {

		try {
			// Runs even when the device is not claimed; any failure of disable() is logged and
			// does not stop the release.
			dcal.disable();
		} catch(Exception e){
			log.warn("dcal.disable() failed at releaseDevice(): " + e.getMessage());
		}

		if (isClaimed) {

			try {
				// A failing release() is only logged, and the claim state is reset regardless, so
				// a later claimDevice() calls dcal.claim() again.
				dcal.release();
			} catch(Exception e){
				log.warn("dcal.release() failed at releaseDevice(): " + e.getMessage());
			}
			isClaimed = false;
			deviceIdString = null;
		}
	}


	/* *************************************************************************************************
	 *
	 * UPOS services
	 *
	 **************************************************************************************************/

	@Override
	public WNScaleEnableCaps enableDevice(boolean powerNotifyEnabled, boolean statusNotifyEnabled) throws JposException {

		// When power notification is on, the last status stored by statusUpdateOccurred() is
		// replayed at once. Holding syncPowerStatusDelivery makes the replay and a concurrent live
		// update reach WNScale one after another, never interleaved.
		isPowerNotifyEnabled = powerNotifyEnabled;
		if (isPowerNotifyEnabled) {
			/*
			 * we need to replay 'last known power status' initially and do this
			 * in synchronized for replay and updating statusUpdateOccurred
			 */
			synchronized (syncPowerStatusDelivery) {
				wnScale.setPowerStatus(lastKnownPowerStatus);
			}
		}

		// From here on, handleLiveWeightUpdate() forwards live weight status to WNScale.
		isStatusNotifyEnabled = statusNotifyEnabled;

		// update maximumWeight based on device-report
		final ScaleWeightLimitReport report = new ScaleWeightLimitReport(requestReport(Report.SCALE_WEIGHT_LIMIT_REPORT, dcal));
		// Converts the device limit to UPOS units with uposWeight(). For example a limit of 15.0
		// becomes 15000, and that value is reported in the enable capabilities.
		maximumWeight = report.uposWeight();

		return new WNScaleEnableCaps.Builder()
				.setMaximumWeight(maximumWeight)
				.setInitialTareWeight(0)
				.setMaximumUnitPrice(0L)
				.setMaximumTareWeight(0)
				.build();
	}

	@Override
	public void disableDevice() throws JposException {
		// Clearing both flags stops further forwarding from the listener, and abortProcessing()
		// ends a readWeight() that is currently waiting.
		isPowerNotifyEnabled = false;
		isStatusNotifyEnabled = false;
		abortProcessing();
	}

	@Override
	public void zeroScale() throws JposException {
		// isDeviceOnline becomes true only after a POWER_ONLINE status event, so zeroing is
		// refused until the device has reported online.
		if (!isDeviceOnline) {
			throw new JposException(JposConst.JPOS_E_OFFLINE, "device is disconnected or offline");
		}
		/*
		 * Write feature report with report id 2, command 0x02, parameter 0x00
		 */
		final byte[] buffer = new byte[] { 0x02, 0x02, 0x00};
		dcal.ioControl("setFeatureReport", buffer);
	}

	@Override
	public WNScale.ReadWeightResult readWeight(int timeout, boolean zeroValid, long unitPrice, int tareWeight) throws JposException {

		// A timeout of 0 becomes a 1 ms wait so that a single check for a result still happens. A
		// negative timeout becomes Integer.MAX_VALUE ms, roughly 24.8 days, which acts as an
		// effectively unlimited wait.
		long positiveTimeout = timeout;
		if (timeout == 0) {
			positiveTimeout = 1;
		}
		if (timeout < 0) {
			positiveTimeout = Integer.MAX_VALUE;
		}

		// For example timeout=500 gives a stopTime 500 ms from now. Each pass waits only for what
		// remains, so early wake-ups from unrelated notifications do not stretch the total wait.
		final long stopTime = System.currentTimeMillis() + positiveTimeout;
		long remainingTimeout = positiveTimeout;
		long lastRemainingTimeout = remainingTimeout;
		// The monitor is held from the reset until wait() releases it. The listener therefore
		// cannot store a result in between, and only reports that arrive after this call starts
		// can satisfy it.
		synchronized (syncWeightReception) {

			// Results and errors left over from an earlier call are discarded, and the
			// zero-validity choice is published for the listener to apply to incoming zero-weight
			// reports.
			abortRequested = false;
			lastStableWeight = null;
			lastReadWeightException = null;
			isZeroValidWeight = zeroValid;

			do {

				// check for abort
				if (abortRequested) {
					throw new JposException(JposConst.JPOS_E_DISABLED, "weighing was aborted");
				}

				// check for offline
				if (!isDeviceOnline) {
					throw new JposException(JposConst.JPOS_E_OFFLINE, "device is disconnected or offline");
				}

				// block until inputAvailable stores the stable result and notifies our sync-mutex
				try {
					// wait() releases syncWeightReception so inputAvailable() and
					// statusUpdateOccurred() can enter, store their result and call notifyAll().
					syncWeightReception.wait(remainingTimeout);
				} catch(InterruptedException e){
					// Restores the interrupt flag for the caller and ends the call, as every further
					// wait would throw at once.
					Thread.currentThread().interrupt();
					throw new JposException(JposConst.JPOS_E_FAILURE, "readWeight() was interrupted");
				}

				// return stable weight on event received, if any
				if (lastStableWeight != null) {

					// A stable weight takes precedence over a stored error, although the listener
					// always clears one of them when it sets the other.
					return lastStableWeight;
				}

				// throw stable exception event received, if any
				if (lastReadWeightException != null) {
					// A new exception is built from the stored one, so each call gets its own
					// exception while the stored instance stays shared with the listener.
					throw new JposException(lastReadWeightException.getErrorCode(), lastReadWeightException.getErrorCodeExtended(), lastReadWeightException.getMessage());
				}

				lastRemainingTimeout = remainingTimeout;
				// For example, with a stopTime of 500 ms and a wake-up after 200 ms, the remaining
				// time becomes 300 and the loop waits again; at 0 or below the loop ends in a
				// timeout.
				remainingTimeout = stopTime - System.currentTimeMillis();

				/*
				 * check for clock set back
		    	 */
				if (remainingTimeout > lastRemainingTimeout) {

					// A remaining time that grows between passes means the system clock moved
					// backwards; the loop stops and the call reports a timeout rather than waiting
					// for a wrong deadline.
					wnScale.logger().debug("readWeight() aborted due to recognized clock change");
					break;
				}

			} while (remainingTimeout > 0);
		}

		// Reached on timeout or on a detected clock change; the message names non-zero weight when
		// zero results were not accepted.
		throw new JposException(
				JposConst.JPOS_E_TIMEOUT,
				"currently no stable " + (zeroValid ? "" : "non-zero ") + "weight available");
	}

	@Override
	public String checkHealthInternal() throws JposException {

		// Queries string descriptors 1 to 3 and five feature reports in sequence; the first
		// failing query aborts the whole check with its exception.
		StringBuilder sb = new StringBuilder();

		// String Descriptors
		sb.append("Manufacturer = ").append(getStringDescriptor(1)).append("\n");
		sb.append("ProductName = ").append(getStringDescriptor(2)).append("\n");
		sb.append("SerialNumber = ").append(getStringDescriptor(3)).append("\n");

		// Scale Attribute Report Feature Report
		final ScaleAttributeReport attributeReport = new ScaleAttributeReport(requestReport(Report.SCALE_ATTRIBUTE_REPORT, dcal));
		sb.append("WeightUnit=").append(attributeReport.weightUnit()).append("\n");
		sb.append("ScaleClass=").append(attributeReport.scaleClass()).append("\n");

		// Scale Weight Limit Report Feature Report
		final ScaleWeightLimitReport weightLimitReport = new ScaleWeightLimitReport(requestReport(Report.SCALE_WEIGHT_LIMIT_REPORT, dcal));
		sb.append("MaxWeight=").append(weightLimitReport.weight()).append("\n");

		// Scale Statistics Report Feature Report
		final ScaleStatisticsReport statisticsReport = new ScaleStatisticsReport(requestReport(Report.SCALE_STATISTICS_REPORT, dcal));
		sb.append("CalibrationCount=").append(statisticsReport.calibrationCount()).append("\n");
		sb.append("ReZeroCount=").append(statisticsReport.reZeroCount()).append("\n");

		// Scale Calibration Status Report Feature Report
		final ScaleCalibrationStatusReport calibrationStatusReport = new ScaleCalibrationStatusReport(requestReport(Report.SCALE_CALIBRATION_STATUS_REPORT, dcal));
		sb.append("CalibrationModeEnabled=").append(calibrationStatusReport.isCalibrationModeEnabled()).append("\n");
		sb.append("CalibrationStatus=").append(calibrationStatusReport.calibrationStatus()).append("\n");
		sb.append("CalibrationWeight=").append(calibrationStatusReport.weight()).append("\n");

		// Scale Localization Status Report Feature Report
		final ScaleLocalizationStatusReport localizationStatusReport = new ScaleLocalizationStatusReport(requestReport(Report.SCALE_LOCALIZATION_STATUS_REPORT, dcal));
		sb.append("GeoStatus=").append(localizationStatusReport.geoStatus()).append("\n");
		sb.append("GeoCode=").append(localizationStatusReport.geoCode()).append("\n");
		sb.append("isGeoCodeRequired=").append(localizationStatusReport.geoRequired()).append("\n");

		return sb.toString();
	}

	@Override
	public String checkHealthExternal() throws JposException {
		// The external check produces the same report text as the internal one.
		return checkHealthInternal();
	}

	@Override
	public String checkHealthInteractive() throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");
	}

	@Override
	public List<DirectIOCommandDescriptor> directIO999() {
		List<DirectIOCommandDescriptor> ret = new ArrayList<DirectIOCommandDescriptor>();
		// Command 100 returns the geo code in data[0] and command 900 returns the serial number in
		// obj[0], which is why their descriptors declare an int slot and a String slot
		// respectively.
		ret.add(new DirectIOCommandDescriptor(100, "Request Geo Code", new int[1], null));
		ret.add(new DirectIOCommandDescriptor(900, "Request Serial Number", null, new String[1]));
		return ret;
	}

	@Override
	public void directIO(int command, int[] data, Object obj) throws JposException {
		try {
			if (command == 900) {
				final String[] ret = (String[]) obj;
				// obj must be a String array with at least one element; a wrong type or a null
				// surfaces as a ClassCastException or NullPointerException and is wrapped below.
				ret[0] = getStringDescriptor(3);
			} else if (command == 100) {
				data[0] = getGeoCode();
			} else {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");
			}
		} catch (JposException je) {
			// JposExceptions pass through unchanged, while other failures, such as a rejected
			// feature report's IllegalArgumentException, become JPOS_E_FAILURE.
			throw je;
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "directIO(cmd=" + command + ",...) failed due to " + e.getMessage(), e);
		}
	}


	/* *************************************************************************************************
	 *
	 * private methods
	 *
	 **************************************************************************************************/

	private static StringBuilder byteArrayToHexStringBuilder(final byte[] bytes, final int offset, final int len) {

		// Invalid input produces a marker text rather than an exception, so callers can log raw
		// input before validating it.
		if (bytes == null) {
			return new StringBuilder("null");
		}

		if (bytes.length <= offset) {
			return new StringBuilder("!!!invalidOffset-" + bytes.length + "-" + offset + "-!!!");
		}

		if (bytes.length < offset + len) {
			return new StringBuilder("!!!invalidLength!!!");
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < offset + len; i++) {
			sb.append(byteToHexStringBuilder(bytes[i]));
		}
		return sb;
	}

	private static StringBuilder byteToHexStringBuilder(final byte b) {
		// Each byte becomes "x" plus two upper-case hex digits. For example 0x0A gives "x0A" and
		// 0xFF gives "xFF", since masking with 0xFF turns the signed byte into 0..255.
		final StringBuilder sb = new StringBuilder("x");
		if ((b&0xFF) < 0x10) {
			sb.append("0");
		}
		return sb.append(Integer.toHexString((b&0xFF)).toUpperCase());
	}

	private String getStringDescriptor(final int index) throws JposException {
		final String[] descriptor = new String[1];
		// The device writes the descriptor text into the one-element array. Up to two leading
		// colon-terminated prefixes are then cut off, so "a:b:c" becomes "b:c" and then "c", while
		// a null result is returned as null.
		dcal.ioControl("getStringDescriptor:" + index, descriptor);
		for (int i = 1; i <= 2; i++) {
			if ((descriptor[0] != null) && (descriptor[0].indexOf(":") >= 0)) {
				descriptor[0] = descriptor[0].substring(descriptor[0].indexOf(":") + 1);
			}
		}
		return descriptor[0];
	}

	/**
	 * Reads the geo code from the scale localization status report.
	 */
	private int getGeoCode() throws JposException {
		// A response whose length or first byte does not match the localization report makes the
		// constructor throw IllegalArgumentException.
		final byte[] response = requestReport(Report.SCALE_LOCALIZATION_STATUS_REPORT, dcal);
		final ScaleLocalizationStatusReport report = new ScaleLocalizationStatusReport(response);
		return report.geoCode();
	}

	private byte[] requestReport(final Report report, final IRetailDevice dcal) throws JposException {
		// Only reports that can be fetched from the device are allowed; data and status reports
		// arrive as input instead.
		if (!report.isGetRequest) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "report is not a get request");
		}
		final byte[] data = new byte[report.reportLength];
		// The buffer has exactly the report's length with the report id in byte 0. The device
		// fills it in place, and AReport later checks that byte 0 still holds that id.
		data[0] = (byte) report.reportId;
		dcal.ioControl("getFeatureReport", data);
		log.debug("Request Report received: " + byteArrayToHexStringBuilder(data, 0, data.length));
		return data;
	}


	/* *************************************************************************************************
	 *
	 * helper enums and classes
	 *
	 **************************************************************************************************/

	/**
	 * HID scale reports: report id, report length in bytes, and whether the report can be requested.
	 */
	private enum Report {
		/**
		 * Each entry lists the id, the total length in bytes including the id byte, and whether
		 * the report can be fetched. AReport checks both the length and the id, and the listener
		 * uses the data report's values to pick incoming input.
		 */
		SCALE_ATTRIBUTE_REPORT(0x01, 3, true),
		SCALE_DATA_REPORT(0x03, 6, false),
		SCALE_STATUS(0x04, 2, false),
		SCALE_WEIGHT_LIMIT_REPORT(0x05, 5, true),
		SCALE_STATISTICS_REPORT(0x06, 5, true),
		SCALE_CALIBRATION_STATUS_REPORT(0x08, 7, true),
		SCALE_LOCALIZATION_STATUS_REPORT(0x0a, 4, true),
		;

		/** length of the report */
		final int reportLength;

		/** id of the report */
		final int reportId;

		/** true if report is a get type */
		final boolean isGetRequest;

		/**
		 * constructor
		 *
		 * @param reportId id of the report
		 * @param reportLength report length
		 * @param isGetRequest true if report is a get type
		 */
		Report(int reportId, int reportLength, boolean isGetRequest) {
			this.reportId = reportId;
			this.reportLength = reportLength;
			this.isGetRequest = isGetRequest;
		}
	}

	/**
	 * Base class for decoded reports; subclasses read fixed byte positions through data(), with
	 * byte 0 always holding the report id.
	 */
	private abstract class AReport {

		private final Report report;

		private final byte[] data;

		AReport(Report report, byte[] data) {
			// The array must have exactly the report's length and carry the matching id in byte 0,
			// otherwise IllegalArgumentException is thrown. The bytes are copied, so later changes
			// to the caller's buffer do not affect the decoded report.
			if (report != null && data != null && data.length == report.reportLength && (0xFF&data[0]) == report.reportId) {
				this.report = report;
				this.data = new byte[data.length];
				System.arraycopy(data, 0, this.data, 0, data.length);
			}
			else {
				throw new IllegalArgumentException();
			}
		}

		final int reportId() {
			return report.reportId;
		}

		/**
		 * No range check beyond the array's own, so subclasses must stay within the report length
		 * fixed by the enum.
		 */
		final byte data(int index) {
			return data[index];
		}

		/**
		 * Only codes 2, 3, 11 and 12 map to a WeightUnit; every other code gives null, which
		 * ScaleDataReport treats as an unknown unit.
		 */
		final WeightUnit toUposWeightUnit(final int weightUnit) {
			switch (weightUnit) {
			case 1:
				return null;
			case 2:
				return WeightUnit.GRAM;
			case 3:
				return WeightUnit.KILOGRAM;
			case 4:
				return null;
			case 5:
				return null;
			case 6:
				return null;
			case 7:
				return null;
			case 8:
				return null;
			case 9:
				return null;
			case 10:
				return null;
			case 11:
				return WeightUnit.OUNCE;
			case 12:
				return WeightUnit.POUND;
			default:
				return null;
			}
		}

		final String toScaleClassName(final int scaleClass) {
			switch (scaleClass) {
			case 1:
				return "Scale Class I Metric";
			case 2:
				return "Scale Class I Metric";
			case 3:
				return "Scale Class II Metric";
			case 4:
				return "Scale Class III Metric";
			case 5:
				return "Scale Class IIIL Metric";
			case 6:
				return "Scale Class IV Metric";
			case 7:
				return "Scale Class III English";
			case 8:
				return "Scale Class IIIL English";
			case 9:
				return "Scale Class IV English";
			case 10:
				return "Scale Class Generic";
			default:
				return "!!UNKNOWN!!";
			}
		}

		/**
		 * Text names for all twelve unit codes, including the ones that have no UPOS unit above;
		 * these are used only in toString() output.
		 */
		final String toWeightUnitName(final int weightUnit) {
			switch (weightUnit) {
			case 1:
				return "MILLIGRAM";
			case 2:
				return "GRAM";
			case 3:
				return "KILOGRAM";
			case 4:
				return "CARATS";
			case 5:
				return "TAELST";
			case 6:
				return "GRAINST";
			case 7:
				return "PENNYWEIGHTST";
			case 8:
				return "METRICT";
			case 9:
				return "AVOIR TON";
			case 10:
				return "TROY OUNCE";
			case 11:
				return "OUNCE";
			case 12:
				return "POUND";
			default:
				return "!!UNKNOWN!!";
			}
		}

		/**
		 * Names for status codes 1 to 9 as they appear in ScaleDataReport.toString(); the listener
		 * acts on the same codes.
		 */
		final String toScaleStatusName(final int scaleStatus) {
			switch (scaleStatus) {
			case 1:
				return "STATUS FAULT";
			case 2:
				return "STABLE ZERO WEIGHT";
			case 3:
				return "IN MOTION";
			case 4:
				return "STABLE WEIGHT";
			case 5:
				return "UNDER ZERO";
			case 6:
				return "OVER WEIGHT";
			case 7:
				return "REQUIRES CALIBRARTION";
			case 8:
				return "REQUIRES RE-ZEROING";
			case 9:
				return "REQUIRES GEO CODE ENTRY";
			default:
				return "!!UNKNOWN!!";
			}
		}

		final double toWeight(final byte dataScaling, final byte weightLSB, final byte weightMSB) {
			// The weight is an unsigned 16-bit value scaled by 10 to the power of the signed
			// scaling byte. For example scaling 0xFE (-2), LSB 0xE2 and MSB 0x04 give 1250 * 0.01
			// = 12.5.
			final int weight = ((0xFF & weightMSB) << 8) + (0xFF & weightLSB);
			return Math.pow(10, dataScaling) * weight;
		}
	}

	/**
	 * Byte 1 holds the scale class code and byte 2 the weight unit code; both are read as unsigned
	 * values.
	 */
	private class ScaleAttributeReport extends AReport {
		ScaleAttributeReport(byte[] data) {
			super(Report.SCALE_ATTRIBUTE_REPORT, data);
		}

		int scaleClass() {
			return 0xFF & data(1);
		}

		int weightUnit() {
			return 0xFF & data(2);
		}

		@Override
		public String toString() {
			return new StringBuilder()
					.append("ScaleAttributeReport[")
					.append("reportId=").append(reportId())
					.append(", scaleClass=").append(scaleClass()).append(" (=").append(toScaleClassName(scaleClass())).append(")")
					.append(", weightUnit=").append(weightUnit()).append(" (=").append(toWeightUnitName(weightUnit())).append(")")
					.append("]")
					.toString();
		}
	}

	/**
	 * Byte 1 is the geo status, byte 2 the geo-required flag and byte 3 the geo code, each read
	 * unsigned; the geo code is what directIO command 100 returns.
	 */
	private class ScaleLocalizationStatusReport extends AReport {
		ScaleLocalizationStatusReport(byte[] data) {
			super(Report.SCALE_LOCALIZATION_STATUS_REPORT, data);
		}

		int geoStatus() {
			return 0xFF & data(1);
		}

		/**
		 * Only statuses 1, 2, 4 and 7 have names; all others appear as "!!UNKNOWN!!".
		 */
		String toGeoStatusName() {
			switch (geoStatus()) {
			case 1:
				return "IDLE";
			case 2:
				return "INDEX ERROR";
			case 4:
				return "INHIBITED";
			case 7:
				return "OUT OF RANGE";
			default:
				return "!!UNKNOWN!!";
			}
		}

		int geoRequired() {
			return 0xFF & data(2);
		}

		int geoCode() {
			return 0xFF & data(3);
		}

		@Override
		public String toString() {
			return new StringBuilder()
					.append("ScaleLocalizationStatusReport[")
					.append("reportId=").append(reportId())
					.append(", GeoStatus=").append(geoStatus()).append(" (=").append(toGeoStatusName()).append(")")
					.append(", GeoRequired=").append(geoRequired())
					.append(", GeoCode=").append(geoCode())
					.append("]")
					.toString();
		}
	}

	/**
	 * Layout: byte 1 is the unit, byte 2 the scaling exponent, and bytes 3 and 4 the weight's low
	 * and high byte.
	 */
	private class ScaleWeightLimitReport extends AReport {
		ScaleWeightLimitReport(byte[] data) {
			super(Report.SCALE_WEIGHT_LIMIT_REPORT, data);
		}

		public int uposWeight() {
			// Scales by 1000 and rounds to the nearest whole number, as weight() is a double that
			// may land just under it. For example a weight of 12.5 yields 12500.
			return ((int) Math.round(1000.0 * weight()));
		}

		int weightUnit() {
			// This unit is used only for the toString() text.
			return 0xFF & data(1);
		}

		double weight() {
			return super.toWeight(data(2), data(3), data(4));
		}

		@Override
		public String toString() {
			return new StringBuilder()
					.append("ScaleWeightLimitReport[")
					.append("reportId=").append(reportId())
					.append(", maxWeight=").append(weight())
					.append(", WeightUnit=").append(weightUnit()).append(" (=").append(toWeightUnitName(weightUnit())).append(")")
					.append("]")
					.toString();
		}
	}
	
	/**
	 * Layout: byte 1 is the status, byte 2 the unit, byte 3 the scaling exponent, and bytes 4 and
	 * 5 the weight's low and high byte.
	 */
	private class ScaleDataReport extends AReport {
		ScaleDataReport(byte[] data) {
			super(Report.SCALE_DATA_REPORT, data);
		}

		public boolean hasUnknownUposWeightUnit() {
			return uposWeightUnit() == null;
		}

		public boolean includesWeight() {
			// Only statuses 2, 3 and 4 (stable zero, in motion, stable) carry a weight; the
			// listener checks the unit only for these.
			if (scaleStatus() == 2 || scaleStatus() == 3 || scaleStatus() == 4) {
				return true;
			}
			return false;
		}

		int scaleStatus() {
			return 0xFF & data(1);
		}

		public WeightUnit uposWeightUnit() {
			return super.toUposWeightUnit(weightUnit());
		}

		public int uposWeight() {
			// Same millis conversion as the weight limit report; for example 0.35 becomes 350.
			return ((int) Math.round(1000.0 * weight()));
		}

		int weightUnit() {
			return 0xFF & data(2);
		}

		double weight() {
			return super.toWeight(data(3), data(4), data(5));
		}

		@Override
		public String toString() {
			return new StringBuilder()
					.append("ScaleDataReport[")
					.append("reportId=").append(reportId())
					.append(", scaleStatus=").append(scaleStatus()).append(" (=").append(toScaleStatusName(scaleStatus())).append(")")
					.append(", weight=").append(weight())
					.append(", WeightUnit=").append(weightUnit()).append(" (=").append(toWeightUnitName(weightUnit())).append(")")
					.append("]")
					.toString();
		}
	}
	
	private class ScaleStatisticsReport extends AReport {
		ScaleStatisticsReport(byte[] data) {
			super(Report.SCALE_STATISTICS_REPORT, data);
		}

		int calibrationCount() {
			// Both counters are little-endian 16-bit values. For example bytes 0x34, 0x12 give
			// 0x1234 = 4660.
			return (0xFF & data(1)) + ((0xFF & data(2)) << 8);
		}

		int reZeroCount() {
			return (0xFF & data(3)) + ((0xFF & data(4)) << 8);
		}

		@Override
		public String toString() {
			return new StringBuilder()
					.append("ScaleStatisticsReport[")
					.append("reportId=").append(reportId())
					.append(", calibrationCount=").append(calibrationCount())
					.append(", re-zeroCount=").append(reZeroCount())
					.append("]")
					.toString();
		}
	}
	
	private class ScaleCalibrationStatusReport extends AReport {
		ScaleCalibrationStatusReport(byte[] data) {
			super(Report.SCALE_CALIBRATION_STATUS_REPORT, data);
		}

		boolean isCalibrationModeEnabled() {
			// Only a byte of exactly 0x01 counts as enabled.
			return data(1) == 0x01;
		}

		int calibrationStatus() {
			return 0xFF & data(2);
		}

		int weightUnit() {
			return 0xFF & data(3);
		}

		double weight() {
			return super.toWeight(data(4), data(5), data(6));
		}

		@Override
		public String toString() {
			return new StringBuilder()
					.append("ScaleCalibrationStatusReport[")
					.append("reportId=").append(reportId())
					.append(", calibrationModeEnabled=").append(isCalibrationModeEnabled())
					.append(", calibrationStatus=").append(calibrationStatus())
					.append(", calibrationWeight=").append(weight())
					.append(", WeightUnit=").append(weightUnit()).append(" (=").append(toWeightUnitName(weightUnit())).append(")")
					.append("]")
					.toString();
		}
	}


	/* *************************************************************************************************
	 *
	 * helper class for bridging the DCALEventListener-stuff to the synchronized weight reception facilities
	 *
	 **************************************************************************************************/

	/**
	 * Helper class for processing the dcal-level scale reports.
	 */
	private final class DcalInputListener implements DCALEventListener {

		/**
		 * Holds the text of the last logged data report, so repeated identical reports are logged
		 * once at info level; the empty start value makes the first report always logged.
		 */
		String lastScaleDataReportReceived = "";

		@Override
		public void inputAvailable(final byte[] data, final int len) {

			// Logged before validation, since the hex helper copes with null or short data.
			log.trace("InputReceived: " + byteArrayToHexStringBuilder(data, 0, len));

			// Input that is null, empty or shorter than len is dropped without any state change.
			if (data == null || len < 1 || data.length < len) {
				return;
			}

			final int reportId = 0xFF&data[0];
			// Only a data report of exactly six bytes is decoded; every other input is ignored or
			// logged below.
			if (reportId == Report.SCALE_DATA_REPORT.reportId && len == Report.SCALE_DATA_REPORT.reportLength) {

				synchronized (syncWeightReception) {

					// Decoding and all updates of lastStableWeight and lastReadWeightException
					// happen under the monitor that readWeight() waits on, so it sees them
					// consistently once woken.
					final ScaleDataReport report = new ScaleDataReport(data);

					if (!report.toString().equals(lastScaleDataReportReceived) ) {
						lastScaleDataReportReceived = report.toString();
						log.info("InputReceived: " + lastScaleDataReportReceived);
					}

					// A weight-carrying report in a unit with no UPOS equivalent sets a pending
					// failure and wakes readWeight(), which then throws it.
					if (report.hasUnknownUposWeightUnit() && report.includesWeight()) {

						log.warn("Scale reported unknown or unsupported weight unit");

						// not ready
						handleLiveWeightUpdate(ScaleConst.SCAL_SUE_NOT_READY, 0, null);

						lastReadWeightException = new JposException(JposConst.JPOS_E_FAILURE,
								"scale reports unknown or unsupported weight unit (scale must use GRAM, KILIGRAM, OUNCE, or POUND only)");
						lastStableWeight = null;
						syncWeightReception.notifyAll();

					} else {

						// Updated for every report outside the branch above, including non-weight
						// statuses.
						lastKnownWeightUnit = report.uposWeightUnit();

						switch (report.scaleStatus()) {
						case 1: // Scale Status Fault
							
							log.warn("Scale reported status == 'Scale Status Fault'");

							// not ready
							handleLiveWeightUpdate(ScaleConst.SCAL_SUE_NOT_READY, 0, null);

							lastReadWeightException = new JposException(JposConst.JPOS_E_FAILURE, "scale reports 'status fault'");
							lastStableWeight = null;
							syncWeightReception.notifyAll();
							break;

						// For example, with isZeroValidWeight false a stable zero stores no result
						// and sends no notification, so readWeight() keeps waiting until a
						// non-zero stable weight or its timeout.
						case 2: // Stable Zero Weight
							
							// weight zero
							handleLiveWeightUpdate(ScaleConst.SCAL_SUE_WEIGHT_ZERO, report.uposWeight(), report.uposWeightUnit());

							// @TODO: check whether it is good to clear this exception here or not
							lastReadWeightException = null;

							if (isZeroValidWeight) {
								lastStableWeight = new WNScale.ReadWeightResult(report.uposWeight(), report.uposWeightUnit());
								syncWeightReception.notifyAll();
							}
							
							break;
						// No notification here: a waiting readWeight() stays blocked until the
						// weight settles or its timeout ends.
						case 3: // In Motion
							
							// weight unstable
							handleLiveWeightUpdate(ScaleConst.SCAL_SUE_WEIGHT_UNSTABLE, report.uposWeight(), report.uposWeightUnit());

							// @TODO: check whether it is good to clear these here or not
							lastReadWeightException = null;
							lastStableWeight = null;
							break;
						// Stores the result and wakes readWeight(), which returns it; for example
						// a stable 1.25 kg becomes weight 1250 in KILOGRAM.
						case 4: // Stable Weight

							// stable weight
							handleLiveWeightUpdate(ScaleConst.SCAL_SUE_STABLE_WEIGHT, report.uposWeight(), report.uposWeightUnit());

							// @TODO: check whether it is good to clear this exception here or not
							lastReadWeightException = null;

							lastStableWeight = new WNScale.ReadWeightResult(report.uposWeight(), report.uposWeightUnit());
							syncWeightReception.notifyAll();
							break;
						// Each error status stores an exception and wakes readWeight(), so the
						// caller fails immediately instead of running into its timeout.
						case 5: // Under Zero

							// weight under zero
							handleLiveWeightUpdate(ScaleConst.SCAL_SUE_WEIGHT_UNDER_ZERO, 0, null);

							lastReadWeightException = new JposException(
									JposConst.JPOS_E_EXTENDED,
									ScaleConst.JPOS_ESCAL_UNDER_ZERO,
									"scale under zero");
							lastStableWeight = null;
							syncWeightReception.notifyAll();
							break;
						case 6: // Over Weight

							// weight overweight
							handleLiveWeightUpdate(ScaleConst.SCAL_SUE_WEIGHT_OVERWEIGHT, 0, null);

							lastReadWeightException = new JposException(
									JposConst.JPOS_E_EXTENDED,
									ScaleConst.JPOS_ESCAL_OVERWEIGHT,
									"scale over weight");
							lastStableWeight = null;
							syncWeightReception.notifyAll();
							break;
						case 7: // Requires Calibration

							log.warn("Scale reported status == 'Scale Status Requires Calibration'");
							
							// not ready
							handleLiveWeightUpdate(ScaleConst.SCAL_SUE_NOT_READY, 0, null);

							lastReadWeightException = new JposException(JposConst.JPOS_E_FAILURE, "scale requires re-calibration");
							lastStableWeight = null;
							syncWeightReception.notifyAll();
							break;

						// Re-zeroing is reported with the same extended code as under-zero, only
						// with a different message.
						case 8: // Requires Re-zeroing

							log.warn("Scale reported status == 'Scale Status Requires Rezeroing'");

							// not ready
							handleLiveWeightUpdate(ScaleConst.SCAL_SUE_NOT_READY, 0, null);

							lastReadWeightException = new JposException(JposConst.JPOS_E_EXTENDED, ScaleConst.JPOS_ESCAL_UNDER_ZERO, "scale requires re-zeroing");
							lastStableWeight = null;
							syncWeightReception.notifyAll();
							break;
						// Covers the geo-code-entry status as well as any code outside 1 to 8.
						default: // Requires Geo Code Entry or undefined

							log.warn("Scale reported unknown or undefined status");

							// not ready
							handleLiveWeightUpdate(ScaleConst.SCAL_SUE_NOT_READY, 0, null);

							lastReadWeightException = new JposException(JposConst.JPOS_E_FAILURE, "scale reported unknown status");
							lastStableWeight = null;
							syncWeightReception.notifyAll();
							break;
						}
					}
				}

			} else if (reportId == Report.SCALE_STATUS.reportId && (len == Report.SCALE_DATA_REPORT.reportLength || len == Report.SCALE_STATUS.reportLength)) {

				// scale status reports are ignored

			} else {

				// Input of any other id or length, which is neither a data report nor a status
				// report of two or six bytes, is only logged.
				log.info(">>Input received: " + byteArrayToHexStringBuilder(data, 0, len));
			}
		}

		@Override
		public void errorOccurred(final int errorCode, final int errorCodeExtended, final String errorText) {
			// Errors are only logged; they neither wake readWeight() nor change the online state.
			log.warn("Error reported by dcal layer: "
					+ errorText + ", errorCode=0x" + Integer.toHexString(errorCode).toUpperCase()
					+ ", errorCodeExtended=0x" + Integer.toHexString(errorCodeExtended).toUpperCase());
		}

		@Override
		public void statusUpdateOccurred(final int status) {

			// Only the four power events change state; any other status value returns without
			// effect.
			boolean isOnline = false;
			switch (status) {
			case JposConst.JPOS_SUE_POWER_ONLINE:
				isOnline = true;
				break;
			case JposConst.JPOS_SUE_POWER_OFF:
				isOnline = false;
				break;
			case JposConst.JPOS_SUE_POWER_OFFLINE:
				isOnline = false;
				break;
			case JposConst.JPOS_SUE_POWER_OFF_OFFLINE:
				isOnline = false;
				break;
			default:
				return;
			}

			// Going offline wakes a waiting readWeight(), whose loop then throws JPOS_E_OFFLINE on
			// its next pass; coming online needs no wake-up.
			synchronized (syncWeightReception) {
				isDeviceOnline = isOnline;
				if (!isOnline) {
					syncWeightReception.notifyAll();
				}
			}

			// The status is stored even while power notification is off, so enableDevice() can
			// replay it later; the shared monitor keeps that replay and this forwarding from
			// interleaving.
			synchronized (syncPowerStatusDelivery) {
				lastKnownPowerStatus = status;
				if (isPowerNotifyEnabled) {
					wnScale.setPowerStatus(status);
				}
			}
		}

		private void handleLiveWeightUpdate(final int status, final int weight, final WeightUnit weightUnit){
			// Live weight status reaches WNScale only between enableDevice() with status
			// notification on and disableDevice().
			if (isStatusNotifyEnabled) {
				wnScale.setLiveWeightStatus(status, weight, weightUnit);
			}
		}
	}

}
