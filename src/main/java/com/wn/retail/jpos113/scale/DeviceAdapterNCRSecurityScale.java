/*
 * Adapts a jpos scale service to a security scale that is reached through a DCAL retail device and
 * spoken to with fixed command frames. open() creates the DCAL device, attaches the input
 * listener, reads configuration and starts a WeightProcessor. claimDevice() claims and enables the
 * DCAL device, and enableDevice() starts the WeightReceiver thread. That thread keeps sending
 * status, zero-weight and current-weight Requests and feeds the scaled weight or any failure to
 * the WeightProcessor. Incoming bytes reach DcalInputListener, which cuts them into frames, turns
 * each frame into text and wakes the Request whose pattern matches it. readWeight() takes a weight
 * from the WeightProcessor, subtracts the tare and rounds it; calls are expected in the order
 * open, claim, enable, and then undone by disable, release and close.
 */
package com.wn.retail.jpos113.scale;

import com.wn.log.WNLogger;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113base.utils.ByteHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;

/**
 * All state is per instance; isOpen and isClaimed make repeated open and claim calls do nothing.
 */
public final class DeviceAdapterNCRSecurityScale implements IWNScaleDeviceAdapter{

	/**
	 * A single listener instance, so the removeEventListener calls in open and close detach
	 * exactly the object that open attached.
	 */
	private final DcalInputListener dcalEventListener = new DcalInputListener();
	/**
	 * Reused across enable and disable cycles; its start() stops any thread still running before
	 * it creates a new one.
	 */
	private final WeightReceiver weightReceiver = new WeightReceiver();
	/**
	 * Guards storing lastKnownPowerStatus together with delivering it. A status that arrives while
	 * enableDevice turns power notify on is therefore either delivered by the listener or read
	 * afterwards by enableDevice.
	 */
	private final Object syncPowerStatusDelivery = new Object();
	// requests register themselves here on first use, while the dcal input thread iterates them
	private final List<Request> requests = new CopyOnWriteArrayList<Request>();

	/**
	 * Claim timeouts below this are raised to it by getCheckedClaimTimeout.
	 */
	private static final int MIN_CLAIM_TIMEOUT = 500; // in ms

	/**
	 * Frame delimiters used by DcalInputListener: the bytes between a start byte and the next end
	 * byte form one response.
	 */
	private static final byte[] RESPONSE_START = new byte[] { 0x0a };
	private static final byte[] RESPONSE_END = new byte[] { 0x0d };

	/**
	 * Each Request pairs a command frame with a regex that the whole rendered response text must
	 * match (String.matches). Parentheses in the patterns are escaped so that they match
	 * literally.
	 */
	private final Request REQUEST_MAIN_FIRMWARE_VERSION =
			new Request( "MainFirmwareVersion",
					     new byte[]{0x0A, 0x31, 0x0D, 0x00, 0x01, 0x38, 0x00, 0x1C, 0x00, 0x02, 0x00, (byte) 0xA1, 0x01, 0x08, 0x00, 0x02, },
					     "01\\(FirmwareVersion\\)=(.*)");
	private final Request REQUEST_BOOT_FIRMWARE_VERSION =
			new Request( "BootFirmwareVersion",
		     			 new byte[]{0x0A, 0x32, 0x0D, 0x00, 0x01, 0x38, 0x00, 0x1C, 0x00, 0x02, 0x00, (byte) 0xA1, 0x01, 0x08, 0x00, 0x02, },
		     			 "02\\(BootLoaderVersion\\)=(.*)");
	private final Request REQUEST_SERIAL_NUMBER =
			new Request( "SerialNumber",
		     			 new byte[]{0x0A, 0x33, 0x0D, 0x00, 0x01, 0x38, 0x00, 0x1C, 0x00, 0x02, 0x00, (byte) 0x86, 0x01, 0x08, 0x00, 0x02, },
		     			 "03\\(ScaleSerialNum\\)=(.*)");
	/**
	 * Its pattern holds no regex metacharacters, so only the exact text matches;
	 * receiveCurrentWeight then compares it with STATUS_RESPONSE_OK.
	 */
	private final Request REQUEST_STATUS =
			new Request( "GetStatus",
		     			 new byte[]{0x0A, 0x44, 0x20, 0x30, 0x0D, 0x00, 0x00, 0x1C, 0x00, 0x02, 0x00, (byte) 0xDE, 0x01, 0x08, 0x00, 0x02, },
		     			 "D 00 OK");
	/**
	 * Used by every polling loop and, in zeroScale, both before and after the zero command.
	 */
	private final Request REQUEST_ZERO_WEIGHT =
			new Request( "GetZeroWeight",
    			 		 new byte[]{0x0A, 0x32, 0x31, 0x0D, 0x00, 0x00, 0x00, 0x1C, 0x00, 0x02, 0x00, (byte) 0xDE, 0x01, 0x08, 0x00, 0x02, },
     					 "21\\(ZeroWgt\\)=(.*)");
	/**
	 * Sent only from zeroScale, which waits confZeroWeightTimeout for the reply instead of the
	 * default 1000 ms.
	 */
	private final Request REQUEST_SET_CONTROLLER_ZERO_WEIGHT =
			new Request( "SetControllerZero",
					     new byte[]{0x0A, 0x5A, 0x0D, 0x00, 0x35, 0x0D, 0x00, 0x1C, 0x00, 0x02, 0x00, 0x6C, 0x01, 0x08, 0x00, 0x02, },
					     "Z OK");
	/**
	 * The reply has the shape prefix=value rest; receiveCurrentWeight splits on "=" and then on "
	 * " and parses the first field as hex.
	 */
	private final Request REQUEST_CURRENT_WEIGHT =
			new Request( "GetCurrentWeight",
		     			 new byte[]{0x0A, 0x32, 0x35, 0x0D, 0x00, 0x00, 0x00, 0x1C, 0x00, 0x02, 0x00, (byte) 0xDE, 0x01, 0x08, 0x00, 0x02, },
		     			 "25\\(SQ(.*)\\)=(.*) (.*)");
	/**
	 * The load cell serial and capacity requests are only sent once in enableDevice, and their
	 * replies are only logged.
	 */
	private final Request REQUEST_LOADCELL1_SERIAL_NUMBER =
			new Request( "GetLoadCell1SerialNumber",
			             new byte[]{0x0A, 0x33, 0x31, 0x0D, 0x00, 0x38, 0x00, 0x1C, 0x00, 0x02, 0x00, (byte) 0xF5, 0x01, 0x08, 0x00, 0x02, },
			             "31lc1serialnumber=(.*)");
	private final Request REQUEST_LOADCELL1_CAPACITY =
			new Request( "GetLoadCell1Capacity",
			             new byte[]{0x0A, 0x33, 0x35, 0x0D, 0x00, 0x0D, 0x00, 0x1C, 0x00, 0x02, 0x00, (byte) 0xF5, 0x01, 0x08, 0x00, 0x02, },
			             "35lc1Capacity\\)=(.*)");
	private final Request REQUEST_LOADCELL2_SERIAL_NUMBER =
			new Request( "GetLoadCell2SerialNumber",
			             new byte[]{0x0A, 0x33, 0x32, 0x0D, 0x00, 0x38, 0x00, 0x1C, 0x00, 0x02, 0x00, (byte) 0xCF, 0x01, 0x08, 0x00, 0x02, },
			             "32lc2serialnumber=(.*)");
	private final Request REQUEST_LOADCELL2_CAPACITY =
			new Request( "GetLoadCell2Capacity",
			             new byte[]{0x0A, 0x33, 0x36, 0x0D, 0x00, 0x38, 0x00, 0x1C, 0x00, 0x02, 0x00, (byte) 0xCF, 0x01, 0x08, 0x00, 0x02, },
			             "36lc2Capacity\\)=(.*)");
	private final Request REQUEST_LOADCELL3_SERIAL_NUMBER =
			new Request( "GetLoadCell3SerialNumber",
			             new byte[]{0x0A, 0x33, 0x33, 0x0D, 0x00, 0x38, 0x00, 0x1C, 0x00, 0x02, 0x00, 0x38, 0x01, 0x08, 0x00, 0x02, },
			             "33lc3serialnumber=(.*)");
	private final Request REQUEST_LOADCELL3_CAPACITY =
			new Request( "GetLoadCell3Capacity",
			             new byte[]{0x0A, 0x33, 0x37, 0x0D, 0x00, 0x38, 0x00, 0x1C, 0x00, 0x02, 0x00, 0x38, 0x01, 0x08, 0x00, 0x02, },
			             "37lc3Capacity\\)=(.*)" );
	private final Request REQUEST_LOADCELL4_SERIAL_NUMBER =
			new Request( "GetLoadCell4SerialNumber",
			             new byte[]{0x0A, 0x33, 0x34, 0x0D, 0x00, 0x38, 0x00, 0x1C, 0x00, 0x02, 0x00, 0x2A, 0x01, 0x08, 0x00, 0x02, },
			             "34lc4serialnumber=(.*)" );
	private final Request REQUEST_LOADCELL4_CAPACITY =
			new Request( "GetLoadCell4Capacity",
			             new byte[]{0x0A, 0x33, 0x38, 0x0D, 0x00, 0x38, 0x00, 0x1C, 0x00, 0x02, 0x00, 0x2A, 0x01, 0x08, 0x00, 0x02, },
			             "38lc4Capacity\\)=(.*)" );


	/**
	 * Any status reply other than this exact text makes a polling loop fail with JPOS_E_FAILURE.
	 */
	private static final String STATUS_RESPONSE_OK = "D 00 OK";
	/**
	 * The raw count difference is multiplied by the factor and then integer-divided by the
	 * devisor; for example, 1000 counts give 1000*853/100 = 8530.
	 */
	private static final int DEFAULT_WEIGHT_FACTOR = 853;
	private static final int DEFAULT_WEIGHT_DEVISOR = 100;
	/**
	 * Default of the maximumWeight key, which open reads last and which therefore decides the
	 * reported maximum and the overweight check.
	 */
	private static final int DEFAULT_MAX_WEIGHT = 30000000;
	/**
	 * 3 gives a rounding factor of 1000 in rounded().
	 */
	private static final int DEFAULT_ROUNDED_DIGITS = 3;
	/**
	 * Any value of 0 or below makes zeroScale throw and makes open report CapZeroScale as false.
	 */
	private static final int DEFAULT_ZERO_WEIGHT_TIMEOUT = -1;

	/**
	 * Must be set through setWNScaleBackReference before open, because open and the other methods
	 * log through logger.
	 */
	private WNScale.BackReference wnscale = null;
	private WNLogger logger = null;
	/**
	 * Created on each successful open and stopped in close.
	 */
	private WeightProcessor weightProcessor = null;
	/**
	 * Written by the DCAL callback thread and read by enableDevice, so it is volatile and is
	 * written under syncPowerStatusDelivery.
	 */
	private volatile int lastKnownPowerStatus = JposConst.JPOS_PS_OFFLINE;

	// device properties
	private IRetailDevice dcal = null;
	/**
	 * Set only after every step of open has succeeded, so a failed open can be retried.
	 */
	private boolean isOpen = false;
	private boolean isClaimed = false;
	/**
	 * Taken from the DCAL device description at claim time and cleared at release;
	 * physicalDeviceDescription appends it while it is present.
	 */
	private String deviceIdString = null;

	// configuration
	private WNScale.WeightUnit confWeightUnit = WNScale.WeightUnit.GRAM;
	private int confMaximumWeight = DEFAULT_MAX_WEIGHT;
	/**
	 * Milliseconds that directIO command 3 waits for a stable weight.
	 */
	private int confTaraTimeout = 30000;
	/**
	 * Upper bound in ms for how long WeightReceiver.stop waits for the polling thread to end.
	 */
	private int confWeightReceiverJoinTime = 5000;
	/**
	 * Limits the polling rate: 20 means at least 1000/20 = 50 ms between loop starts, and 0 or
	 * less means no delay.
	 */
	private int confMaxGetWeightLoopsPerSecond = 20;

	private volatile boolean isPowerNotifyEnabled = false;
	private volatile boolean isStatusNotifyEnabled = false;
	private volatile boolean isFastReadModeEnabled = false;

	/**
	 * Processed weight captured by directIO command 3. readWeight subtracts it before rounding,
	 * and it is kept across reads until the next tare replaces it.
	 */
	private int currentTareWeight = 0;

	private int confWeightFactor = DEFAULT_WEIGHT_FACTOR;
	private int confWeightDevisor = DEFAULT_WEIGHT_DEVISOR;
	private int confRoundedDigits = DEFAULT_ROUNDED_DIGITS; // round to this number of digits (1 -> 10mg, 2-> 100mg, 3 -> 1g, ...)
	private int confZeroWeightTimeout = DEFAULT_ZERO_WEIGHT_TIMEOUT;
	// -1: no zero weight timeout (zeroWeight on power off is not supported)
	// 0: no timeout, zeroScale is not supported either
	// >0: time in ms

	// override
	public void setWNScaleBackReference(WNScale.BackReference wnscale) {
		// The logger comes from the back reference, so this setter has to run before anything
		// logs.
		this.wnscale = wnscale;
		this.logger = wnscale.logger();
	}

	public int getCapPowerReporting() {
		// Standard reporting fits statusUpdateOccurred, which forwards the ONLINE, OFF, OFFLINE
		// and OFF_OFFLINE states.
		return JposConst.JPOS_PR_STANDARD;
	}

	public String physicalDeviceDescription() {
		if (deviceIdString == null)
			return "NCR USB SecurityScale";
		else
			return "NCR USB SecurityScale (" + deviceIdString + ")";
	}

	public String physicalDeviceName() {
		return "SecurityScale";
	}

	public WNScaleOpenCaps open(String logicalName, OSServiceConfiguration configuration) throws JposException {

		logger.debug("open(logicalName=" + logicalName + ", ...) called; isOpen=" + isOpen );

		// A second open keeps the existing DCAL device and configuration, but it still returns
		// capabilities built from the current fields.
		if (!isOpen) {

			try {

				// Nothing has been acquired yet, so a failure here is simply rethrown.
				dcal = TraceRetailDevice.instanciateRetailDevice("Scale."+logicalName, "DS-WNScale");

			} catch (JposException je) {

				logger.error("instanciateRetailDevice() failed due to " + je.getMessage(), je);
				throw je; // rollback
			}

			try {

				dcal.addEventListener( dcalEventListener );

			}
			catch (JposException je) {

				// Closes the just-created device before rethrowing, so that a failed listener
				// registration leaves no device open.
				try {
					dcal.close();
				} catch (Exception e) {
					logger.debug("dcal.close() failed when rolling back open(): " + e.getMessage(), e);
				}

				logger.error("dcal.addEventListener failed due to " + je.getMessage(), je);
				throw je; // rollback
			}

			// read device specific configuration
			confMaximumWeight = configuration.getOptionalValue("initialMaximumWeight", 65535);

			String key = "initialWeightUnit";
			// Unit names are compared case-insensitively with the enum names; any other value
			// fails open with JPOS_E_NOSERVICE after detaching the listener and closing the
			// device.
			String value = configuration.getOptionalValue(key, WNScale.WeightUnit.GRAM.name());
			if (value.equalsIgnoreCase(WNScale.WeightUnit.KILOGRAM.name()))
				confWeightUnit = WNScale.WeightUnit.KILOGRAM;
			else if (value.equalsIgnoreCase(WNScale.WeightUnit.GRAM.name()))
				confWeightUnit = WNScale.WeightUnit.GRAM;
			else if (value.equalsIgnoreCase(WNScale.WeightUnit.OUNCE.name()))
				confWeightUnit = WNScale.WeightUnit.OUNCE;
			else if (value.equalsIgnoreCase(WNScale.WeightUnit.POUND.name()))
				confWeightUnit = WNScale.WeightUnit.POUND;
			else {
				// the dcal instance and its listener are let go, so a failed open leaves nothing open
				dcal.removeEventListener( dcalEventListener );
				dcal.close();
				throw new JposException(JposConst.JPOS_E_NOSERVICE,
						"invalid configuration entry " + key + " = " + value);
			}

			// number format configuration
			confWeightFactor = configuration.getOptionalValue("weightFactor", DEFAULT_WEIGHT_FACTOR);
			confWeightDevisor = configuration.getOptionalValue("weightDevisor", DEFAULT_WEIGHT_DEVISOR);
			confRoundedDigits = configuration.getOptionalValue("roundedDigits", DEFAULT_ROUNDED_DIGITS); // round to this number of digits (1 -> 10mg, 2-> 100mg, 3 -> 1g, ...)
			confZeroWeightTimeout = configuration.getOptionalValue("zeroWeightTimeout", DEFAULT_ZERO_WEIGHT_TIMEOUT);
			confMaximumWeight = configuration.getOptionalValue("maximumWeight", DEFAULT_MAX_WEIGHT);

			// instantiate and start WeightProcessor
			if (weightProcessor != null) {
				logger.warn("WeightProcessor is already initialized at open()");
			}
			// The processor is built from the same configuration and started before isOpen is set,
			// so the polling thread has a consumer once it runs.
			weightProcessor = new WeightProcessor(logger, configuration);
			weightProcessor.start();

			// done
			isOpen = true;
		}

		logger.trace("open(logicalName=" + logicalName + ", ...) returns; isOpen=" + isOpen);
		// CapZeroScale is reported only for a positive timeout, the only one zeroScale() runs with.
		return new WNScaleOpenCaps.Builder()
				.setCapZeroScale(confZeroWeightTimeout > 0)
				.setCapTareWeight(true)
				.setCapPriceCalculating(false)
				.setCapStatusUpdate(false)
				.setWeightUnit(confWeightUnit)
				.setMaximumWeight(confMaximumWeight)
				.setMaxDisplayTextChars(0)
				.setCapDisplay(false)
				.setIsSecurityScale(true)
				.build();
	}

	public void close() throws JposException {

		logger.debug("close() called; isOpen=" + isOpen );

		// Runs before the isOpen check; every DCAL failure inside releaseDevice is caught and
		// logged, so close goes on to tear down.
		releaseDevice();
		if (isOpen) {
			// Detaches the listener and closes the device, then clears dcal so that a later open
			// creates a new instance.
			dcal.removeEventListener( dcalEventListener );
			dcal.close();
			dcal = null;

			// stop WeightProcessor
			weightProcessor.stop();

			isOpen = false;
		}

		logger.trace("close() returns; isOpen=" + isOpen );
	}

	public void claimDevice(int timeout) throws JposException {

		if ( !isOpen )
			throw new JposException(JposConst.JPOS_E_CLOSED, "device not open");

		if (!isClaimed) {

			// For example, a requested timeout of 0 becomes a 500 ms claim.
			dcal.claim( getCheckedClaimTimeout( timeout ) );

			// request dcal descriptions (1: port, 0: device)
			try {
				// Description failures are only logged, and the claim still completes.
				String dcalPortDescription = dcal.getDescription(1);
				logger.info("dcal-port-description = " + dcalPortDescription);
			} catch (Exception e) {
				logger.warn("request dcal-port-description failed: " + e.getMessage(), e);
			}
			try {
				String dcalDeviceDescription = dcal.getDescription(0);
				logger.info("dcal-device-description = " + dcalDeviceDescription);
				// Keeps the text after "vpid=" cut to 13 characters, the length of
				// "0x1234:0x1234"; for example, "vpid=0xAAAA:0xBBBB,x" gives "0xAAAA:0xBBBB".
				int index = dcalDeviceDescription.indexOf("vpid=");
				if (index >= 0) {
					String tmp = dcalDeviceDescription.substring(index + "vpid=".length());
					if (tmp.length() > "0x1234:0x1234".length() )
						deviceIdString = tmp.substring(0, "0x1234:0x1234".length());
					else
						deviceIdString = tmp;
				}
			} catch (Exception e) {
				logger.warn("request dcal-device-description failed: " + e.getMessage(), e);
			}

			// isClaimed is set only after claim and enable both succeed.
			dcal.enable();
			isClaimed = true;
		}
	}

	/**
	 * For example, 200 gives 500, and 800 stays 800.
	 */
	private int getCheckedClaimTimeout(int timeout) {
		return (timeout < MIN_CLAIM_TIMEOUT ? MIN_CLAIM_TIMEOUT : timeout);
	}

	public void releaseDevice() throws JposException {

		// The device is disabled even when this adapter has not claimed it; any failure is logged
		// and the method goes on.
		try {
			if ( dcal.isEnabled() )
				dcal.disable();
		} catch (Exception e) {
			logger.warn("dcal.disable() failed at releaseDevice(): " + e.getMessage(), e);
		}
		// The flag and the device id are cleared even when the DCAL release fails.
		if (isClaimed) {
			try {
				if ( dcal.isClaimed() )
					dcal.release();
			} catch (Exception e) {
				logger.warn("dcal.release() failed at releaseDevice(): " + e.getMessage(), e);
			}
			isClaimed = false;
			deviceIdString = null;
		}
	}

	public WNScaleEnableCaps enableDevice(boolean powerNotifyEnabled, boolean statusNotifyEnabled)
			throws JposException {

		// The flag is set before taking the lock, so a status arriving concurrently is either
		// delivered by the listener or picked up by the delivery below.
		isPowerNotifyEnabled = powerNotifyEnabled;
		if (isPowerNotifyEnabled) {
			synchronized ( syncPowerStatusDelivery ) {
				wnscale.setPowerStatus( lastKnownPowerStatus );
			}
		}
		isStatusNotifyEnabled = statusNotifyEnabled;
		if (isStatusNotifyEnabled) {
			logger.warn("enableDevice called with StatusNotify enabled although it is not implemented");
		}

		// request some device info
		logger.info("MAIN_FIRMWARE_VERSION = %s", REQUEST_MAIN_FIRMWARE_VERSION.getResponse());
		logger.info("BOOT_FIRMWARE_VERSION = %s", REQUEST_BOOT_FIRMWARE_VERSION.getResponse());
		logger.info("SERIAL_NUMBER         = %s", REQUEST_SERIAL_NUMBER.getResponse());
		logger.info("POD1_SERIAL_NUMBER    = %s", REQUEST_LOADCELL1_SERIAL_NUMBER.getResponse());
		logger.info("POD2_SERIAL_NUMBER    = %s", REQUEST_LOADCELL2_SERIAL_NUMBER.getResponse());
		logger.info("POD3_SERIAL_NUMBER    = %s", REQUEST_LOADCELL3_SERIAL_NUMBER.getResponse());
		logger.info("POD4_SERIAL_NUMBER    = %s", REQUEST_LOADCELL4_SERIAL_NUMBER.getResponse());
		logger.info("POD1_CAPACITY         = %s", REQUEST_LOADCELL1_CAPACITY.getResponse());
		logger.info("POD2_CAPACITY         = %s", REQUEST_LOADCELL2_CAPACITY.getResponse());
		logger.info("POD3_CAPACITY         = %s", REQUEST_LOADCELL3_CAPACITY.getResponse());
		logger.info("POD4_CAPACITY         = %s", REQUEST_LOADCELL4_CAPACITY.getResponse());

		// start polling the weight
		weightReceiver.start();

		// capabilities
		return new WNScaleEnableCaps.Builder()
				.setMaximumWeight(confMaximumWeight)
				.setInitialTareWeight( 0 )
				.setMaximumUnitPrice( 0L )
				.setMaximumTareWeight( Integer.MAX_VALUE )
				.build();
	}

	public void disableDevice() throws JposException {
		// Polling is stopped first and the notify flags are cleared next; abortProcessing then
		// releases any read still waiting in the WeightProcessor.
		weightReceiver.stop();
		isPowerNotifyEnabled = false;
		isStatusNotifyEnabled = false;
		// At this point weightReceiver has no thread, so only weightProcessor.abortWaiting has an
		// effect.
		abortProcessing();
	}

	/**
	 * Every health check is rejected with JPOS_E_ILLEGAL.
	 */
	public String checkHealthInternal() throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "operation not supported");
	}

	public String checkHealthExternal() throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "operation not supported");
	}

	public String checkHealthInteractive() throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "operation not supported");
	}

	/**
	 * Lists only commands 3, 8 and 9; the numbers that directIO accepts without action are not
	 * listed.
	 */
	public List<DirectIOCommandDescriptor> directIO999() {
		List<DirectIOCommandDescriptor> ret = new ArrayList<DirectIOCommandDescriptor>();
		ret.add( new DirectIOCommandDescriptor( 3, "tara the scale (zero scale)", null, null ) );
		ret.add( new DirectIOCommandDescriptor( 8, "enable fast readWeight", null, null ) );
		ret.add( new DirectIOCommandDescriptor( 9, "disable fast readWeight", null, null ) );
		return ret;
	}

	public void directIO(int command, int[] data, Object object) throws JposException {

		switch (command) {
		case 3:
			try {
				// Waits up to confTaraTimeout for a stable, already scaled weight. A failure is
				// rethrown with its error codes kept and currentTareWeight left unchanged.
				currentTareWeight = weightProcessor.getStableWeight( confTaraTimeout );
			} catch (JposException je) {
				throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "tare the scale failed due to " + je.getMessage(), je);
			}
			break;

		case 8:
			// While this is set, readWeight returns the current weight instead of waiting for a
			// stable one.
			isFastReadModeEnabled = true;
			break;

		case 9:
			isFastReadModeEnabled = false;
			break;

		// Accepted and ignored without error.
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
		case 10:
		case 11:
		case 12:
			break;
		// Any other command number fails with JPOS_E_ILLEGAL.
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: unsupported command or command not implemented");
		}
	}

	public void abortProcessing() {
		// Wakes the polling delay and aborts any waiting in the WeightProcessor without stopping
		// the polling thread.
		weightReceiver.abortProcessing();
	}

	// not supported
	public void clearDisplay() throws JposException {
	}

	public void displayText(String data) throws JposException {
	}

	public void zeroScale() throws JposException {
		// A timeout of 0 or below means the zero command is never sent.
		if (confZeroWeightTimeout > 0) {
			try {
				// The zero weight is read before and after the zero command only to log both
				// values; any request timeout is rethrown with its codes kept.
				String zeroWeightBefore = REQUEST_ZERO_WEIGHT.getResponse();
				// Waits confZeroWeightTimeout ms for the "Z OK" reply instead of the default 1000
				// ms.
				String response = REQUEST_SET_CONTROLLER_ZERO_WEIGHT.getResponse( confZeroWeightTimeout );
				String zeroWeightAfter = REQUEST_ZERO_WEIGHT.getResponse();
				logger.info("zeroScale() successfull, zeroWeightBefore = %s, zeroWeightAfter = %s, zeroResponse = %s",
						zeroWeightBefore, zeroWeightAfter, response);
				return;
			} catch (JposException je) {
				throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "zeroScale() failed due to " + je.getMessage(), je);
			}
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "zeroScale() is not implemented");
		}
	}

	/**
	 * Takes a processed weight, subtracts the directIO tare, rounds to confRoundedDigits and
	 * rejects values above confMaximumWeight with JPOS_ESCAL_OVERWEIGHT. For example, 8530 with 3
	 * digits rounds to 9000.
	 */
	public WNScale.ReadWeightResult readWeight(int timeout, boolean zeroValid, long unitPrice, int tareWeight)
			throws JposException {

		// unitPrice, tareWeight and zeroValid only produce warnings; the tare in effect is always
		// currentTareWeight.
		if (unitPrice != 0)
			logger.warn("readWeight() called with unitPrice==%d!=0 unexpectedly", unitPrice);
		if (tareWeight != 0)
			logger.warn("readWeight() called with tareWeight==%d!=0 unexpectedly", tareWeight);
		if (!zeroValid)
			logger.warn("readWeight() called with zeroValid==%b!=true unexpectedly", zeroValid);

		// firstly read weight without tara
		int weight;
		// Both calls wait at most timeout for the WeightProcessor to supply a weight.
		if (isFastReadModeEnabled)
			weight = weightProcessor.getCurrentWeight(timeout);
		else
			weight = weightProcessor.getStableWeight(timeout);

		// secondly subtract tara if activated
		weight -= currentTareWeight;

		// thirdly round the value
		weight = rounded(weight, confRoundedDigits);

		// check max weight
		if (weight > confMaximumWeight)
			throw new JposException(JposConst.JPOS_E_EXTENDED, ScaleConst.JPOS_ESCAL_OVERWEIGHT);

		// return weight
		return new WNScale.ReadWeightResult(weight, confWeightUnit);
	}

	/**
	 * factor is 10 to the power of digits; 0 or fewer digits leave the value unchanged.
	 */
	private int rounded(int value, int digits) {
		long result = value;
		long factor = 1;
		for (int i = 1; i <= digits; ++i)
			factor *= 10;
		if (factor > 1) {
			// Adds half the factor before the integer division: 1499 with 3 digits gives 1000, and
			// 1500 gives 2000.
			result = ((value + (factor / 2)) / factor) * factor;
		}
		return (int) result;
	}

	/**
	 * Used only to build log text; invalid input returns a marker string instead of throwing.
	 */
	private static StringBuilder byteArrayToHexStringBuilder(byte[] b, int offset, int len) {

		if (b == null)
			return new StringBuilder("null");

		if (b.length <= offset)
			return new StringBuilder("!!!invalidOffset-" + b.length + "-" + offset + "-!!!");

		if ((b.length < (offset + len)))
			return new StringBuilder("!!!invalidLength!!!");

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < offset + len; ++i)
			sb.append(byteToHexStringBuilder(b[i]));
		return sb;
	}

	/**
	 * Renders one byte as "x" plus two uppercase hex digits; for example, 10 becomes "x0A".
	 */
	private static StringBuilder byteToHexStringBuilder(byte b) {
		StringBuilder sb = new StringBuilder("x");
		if ((b & 0xff) < 16)
			sb.append("0");
		return sb.append(Integer.toHexString(b & 0xff).toUpperCase());
	}


	// --------------------------------------------------------------------------------------------------
	// INTERNAL CLASSES

	private final class DcalInputListener implements DCALEventListener {

		/**
		 * Bytes received but not yet closed by an end byte; it is touched only inside
		 * inputAvailable.
		 */
		private byte[] incompleteInput = new byte[] {};

		/**
		 * Appends the new bytes and then keeps extracting complete frames until no start byte or
		 * no end byte remains, so one call can deliver several responses.
		 */
		public void inputAvailable(byte[] data, int len) {

			// don't use data.length! Always use: 0, ..., len-1
			if (logger.isTraceEnabled())
				logger.trace("InputReceived: " + byteArrayToHexStringBuilder(data, 0, len));

			// Copies only the first len bytes when the buffer is longer than len; otherwise the
			// array is used as it is.
			byte[] received = (data != null && len >= 0 && len < data.length) ? Arrays.copyOf(data, len) : data;
			incompleteInput = ByteHelper.concat( incompleteInput, received );

			while (true) {
				if (logger.isTraceEnabled())
					logger.trace("current incomplete input is %s", byteArrayToHexStringBuilder(incompleteInput, 0, incompleteInput.length));

				// 1. remove all preceding data until RESPONSE_START
				int offset = ByteHelper.findSubarray( incompleteInput, RESPONSE_START );
				// Without a start byte everything stays buffered for the next call.
				if (offset < 0)
					return;
				// Bytes before the start byte are dropped; a warning is logged only if at least
				// one of them is not zero.
				if (offset > 0) {
					for (int i=0; i<offset; ++i) {
						if (incompleteInput[i] != 0) {
							logger.warn("Ignored uninterpreted input: " + byteArrayToHexStringBuilder(incompleteInput, 0, offset));
							break;
						}
					}
					incompleteInput = ByteHelper.subArray( incompleteInput, offset );
				}

				// 2. remove response data including RESPONSE_END
				offset = ByteHelper.findSubarray( incompleteInput, RESPONSE_END );
				// A start byte without an end byte stays buffered until more input arrives.
				if (offset < 0)
					return;
				byte[] completeResponse = ByteHelper.subArray(incompleteInput, 1, (offset - 1) );
				// Whatever follows the end byte stays buffered, and the loop checks it for further
				// frames.
				incompleteInput = ByteHelper.subArray(incompleteInput, (offset + 1));

				// 3. process complete response
				processResponse( completeResponse );
			}
		}

		/**
		 * Bytes from 32 to 127 become characters and all others become "(hex)", such as "(5)" for
		 * 5. The text goes to the first registered Request whose pattern matches it in full.
		 */
		private void processResponse(byte[] response) {

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < response.length; ++i) {
				if ((0xFF&response[i]) >= 32 && (0xFF&response[i]) <= 127)
					sb.append( (char)(0xFF&response[i]) );
				else
					sb.append( "("  ).append( Integer.toHexString(0xFF&response[i]) ).append( ")" );
				if ((0xFF&response[i]) == 0x0D)
					sb.append("\n");
			}

			final String s = sb.toString();
			if (logger.isDebugEnabled()) {
				logger.debug("processing response = %s", s);
			}

			// Only requests sent at least once are in the list, so a reply to a request not yet
			// sent is reported as unknown.
			for (Request request : requests) {
				if ( s.matches(request.responsePattern) ) {
					request.setResponse( s );
					return;
				}
			}

			logger.warn("unknown response received: %s", s);
		}

		/**
		 * DCAL errors are only logged; a pending Request then ends by its own timeout.
		 */
		public void errorOccurred(int errorCode, int errorCodeExtended, String errorText) {
			// error while receiving data from input stream
			logger.warn("Error reported by dcal layer: " + errorText + ", errorCode=0x" + Integer.toHexString(errorCode).toUpperCase() + ", errorCodeExtended=0x" + Integer.toHexString(errorCodeExtended).toUpperCase());
		}

		/**
		 * Unknown status values return before anything changes; the four known power states are
		 * mapped to online or offline.
		 */
		public void statusUpdateOccurred(int status) {
			boolean isOnline = false;
			switch (status) {
			case JposConst.JPOS_PS_ONLINE:
				isOnline = true;
				break;
			case JposConst.JPOS_PS_OFF:
				isOnline = false;
				break;
			case JposConst.JPOS_PS_OFFLINE:
				isOnline = false;
				break;
			case JposConst.JPOS_PS_OFF_OFFLINE:
				isOnline = false;
				break;
			default:
				// ignore unknown status
				return;
			}

			// The WeightProcessor learns of the online change before the power status is stored or
			// delivered.
			weightProcessor.setOnline( isOnline );

			// Storing and delivering under syncPowerStatusDelivery pairs with the delivery in
			// enableDevice.
			synchronized ( syncPowerStatusDelivery ) {
				lastKnownPowerStatus = status;
				if (isPowerNotifyEnabled) {
					wnscale.setPowerStatus( status );
				}
			}
		}

	};

	/**
	 * Runs at most one polling thread; stopping works through a generation counter rather than
	 * interrupting the thread.
	 */
	private final class WeightReceiver {

		private Thread thread = null;
		private final Object syncThread = new Object();
		private final Object syncThreadStartStop = new Object();
		/**
		 * Each thread captures this value and loops only while it stays unchanged, so stop() ends
		 * a thread by incrementing it.
		 */
		private volatile int idOfLivingThread = 0;

		public void start() {
			synchronized ( syncThreadStartStop ) {
				if (thread != null)
					stop();
				thread = new Thread(new Runnable() {
					// Initialised when start constructs the Runnable under syncThreadStartStop, so
					// it holds the current generation.
					int myId = WeightReceiver.this.idOfLivingThread; // set to id of living thread at time of thread starting
					public void run() { 
						long tLastLoop = 0L;
						while (myId == idOfLivingThread) {
							// tLastLoop is 0 on the first pass, so the first poll runs at once.
							doLoopDelay( confMaxGetWeightLoopsPerSecond, tLastLoop );
							tLastLoop = System.currentTimeMillis();
							receiveCurrentWeight();
						}
					}
				});
			    thread.start();
			}
		}

		public void stop() {
			synchronized ( syncThreadStartStop ) {
				if (thread != null) {
					// The increment happens under syncThreadStartStop, so start and stop cannot
					// interleave on the thread field.
					idOfLivingThread++; // increment id of living thread to signal stopping:
					// if thread is alive after this operation it has not finished a loop and therefore will be stopped then.
					synchronized ( syncThread ) {
						// notify to continue thread immediately
						syncThread.notifyAll();
					}
					try {
						// The wait is bounded, and an interrupt is restored on the caller's thread
						// rather than swallowed.
						thread.join( confWeightReceiverJoinTime );
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					// The thread field is cleared either way; the old thread ends after its
					// current loop because its id no longer matches.
					if (thread.isAlive()) {
						logger.warn("WeightReceiver thread is still alive after being stopped");
					}
					thread = null;
				}
			}
		}

		/**
		 * Notifies only while a thread exists, then aborts waiting in the WeightProcessor outside
		 * the start and stop lock.
		 */
		public void abortProcessing() {
			synchronized ( syncThreadStartStop ) {
				if (thread != null) {
					synchronized ( syncThread ) {
						// notify to continue thread immediately
						syncThread.notifyAll();
					}
				}
			}
			// Runs even without a polling thread, so waiting reads are released in every case.
			weightProcessor.abortWaiting();
		}

		/**
		 * Stretches each loop to at least 1000/maxLoopsPerSecond ms after the previous loop start,
		 * for example 50 ms at 20. A rate of 0 or less, or more than 1000, gives no delay.
		 */
		private void doLoopDelay( int maxLoopsPerSecond, long tLastLoop ) {
			if ( maxLoopsPerSecond > 0 ) {
				if ( tLastLoop > 0 ) {
					long deltaMs = System.currentTimeMillis() - tLastLoop;
					// Elapsed time is read again after each wake-up, so the loop ends only once
					// the minimum interval has passed or no time has elapsed.
					while ( deltaMs > 0
							&&
							deltaMs < (1000 / maxLoopsPerSecond) ) {
						synchronized ( syncThread ) {
							try {
								// wait can be aborted by notification to avoid unnecessary delay
								syncThread.wait( deltaMs );
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
						}
						deltaMs = System.currentTimeMillis() - tLastLoop;
					}
				}
			}
		}

		/**
		 * Sends status, zero-weight and current-weight requests in that order. Every failure,
		 * including parse errors, goes to weightProcessor.setException instead of being thrown, so
		 * polling continues.
		 */
		private void receiveCurrentWeight() {
			try {
				// check online
				final String deviceStatus = REQUEST_STATUS.getResponse();
				// Any status text other than the exact OK reply fails this loop.
				if ( ! deviceStatus.equals(STATUS_RESPONSE_OK) ) {					
					throw new JposException(JposConst.JPOS_E_FAILURE, "device reported unexpected status = " + deviceStatus);
				}

				// read zero weight
				final String sZeroWeight = REQUEST_ZERO_WEIGHT.getResponse();
				// REQUEST_ZERO_WEIGHT has the following response pattern: "21\(ZeroWgt\)=(.*)"
				long rawZeroWeight = Long.parseLong( sZeroWeight.substring( "21(ZeroWgt)=".length() ), 16 );

				// read current weight
				final String sCurrentWeight = REQUEST_CURRENT_WEIGHT.getResponse();
				// REQUEST_CURRENT_WEIGHT has the following response pattern:
				// 25\(SQ(.*)\)=(.*) (.*)
				// get string with hex-coded weight digits including space delimiters.
				String[] elements = sCurrentWeight.split("=");
				// get array of space separated hex-coded values; the first one is the weight
				elements = elements[1].split(" ");

				// For "21(ZeroWgt)=1F4" and "25(SQ1)=5DC 0", the zero weight is 0x1F4 = 500 and
				// the current weight is 0x5DC = 1500.
				long rawCurrentWeight = Long.parseLong( elements[0].trim(), 16 );
				// currentWeight = currentWeight - zeroWeight
				long currentWeight = rawCurrentWeight;
				// 1500 - 500 = 1000 counts above zero; long arithmetic keeps the scaling below
				// from overflowing int.
				currentWeight -= rawZeroWeight;

				// scale raw weight by configured factor and devisor
				currentWeight *= confWeightFactor;
				// 1000 * 853 / 100 = 8530, with the division truncating.
				currentWeight /= confWeightDevisor;

				// add weight to queue
				if (logger.isTraceEnabled()) {
					logger.trace("Got Weight Update: weight=%d, rawWeight=%d, rawZeroWeight=%d", currentWeight, rawCurrentWeight, rawZeroWeight);
				}
				// The processed weight is queued for readWeight and the tare command.
				weightProcessor.addCurrentWeight(currentWeight);

			} catch (JposException je) {
				logger.warn("get scale weight failed due to " + je.getMessage(), je);
				weightProcessor.setException( je );
			} catch (Throwable t) {
				// Catches Throwable, so NumberFormatException and index errors from parsing also
				// become JPOS_E_FAILURE for the reader.
				logger.error("get scale weight failed due to unexpected error " + t.getMessage(), t);
				weightProcessor.setException( new JposException(JposConst.JPOS_E_FAILURE, "get scale weight failed, caught unexpected error: " + t.getMessage()) );
			}
		}

	};

	/**
	 * A synchronous command and response exchange; one instance holds the state of its own
	 * outstanding request.
	 */
	private final class Request {

		private static final int DEFAULT_RESPONSE_RECEPTION_TIMEOUT = 1000;
		private static final int DEFAULT_REQUEST_SEND_TIMEOUT = 2000;

		private final byte[] command;
		private final String name;
		private final String responsePattern;
		/**
		 * Hex text of the command bytes, used to decide whether this request is already
		 * registered.
		 */
		private final String id;
		private volatile boolean responseReceived = false;
		private String lastResponse = "";
		private final Object syncResponseReception = new Object();

		private Request(String name, byte[] command, String responsePattern) {
			// The command is copied, and the id is derived from the constructor argument.
			this.command = ByteHelper.copy(command);
			this.name = name;
			this.responsePattern = responsePattern;
			this.id = ByteHelper.toHex(command);
		}

		public String getResponse() throws JposException {
			return getResponse( DEFAULT_RESPONSE_RECEPTION_TIMEOUT );
		}
		
		/**
		 * Registers itself on first use so that the listener can route replies to it, then writes
		 * the command and waits for setResponse or the timeout. On timeout it throws
		 * JPOS_E_TIMEOUT.
		 */
		public String getResponse(int responseReceptionTimeout) throws JposException {
			logger.debug("requesting %s", name);
			boolean found = false;
			// Requests are matched by command id, not by object identity.
			for (Request request : requests) {
				if ( request.id.equals( this.id ) ) {
					found = true;
					break;
				}
			}
			if (!found) {
				requests.add( this );
			}
			// The lock is held during the write, so a reply arriving at once blocks in setResponse
			// until wait() releases the lock and cannot be lost.
			synchronized ( syncResponseReception ) {
				// Cleared before writing, so a reply from an earlier call cannot satisfy this one.
				responseReceived = false;
				// The write may block for up to 2000 ms and throws on failure without waiting for
				// a reply.
				dcal.write(command, 0, command.length, DEFAULT_REQUEST_SEND_TIMEOUT);
				TimeoutCalculator timeoutCalculator = new TimeoutCalculator( responseReceptionTimeout );
				while ( ! timeoutCalculator.isTimeout() ) {
					try {
						syncResponseReception.wait( timeoutCalculator.getNextTimeout() );
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					if ( responseReceived )
						return lastResponse;
				}
			}
			// Reached only when no reply arrived before the timeout calculator reported a timeout.
			throw new JposException(JposConst.JPOS_E_TIMEOUT, "requesting " + name + " timed out");
		}

		/**
		 * Called on the DCAL input thread. It sets the flag and the text together under the lock
		 * before waking the caller.
		 */
		private void setResponse( String response ) {
			synchronized ( syncResponseReception ) {
				responseReceived = true;
				lastResponse = response;
				syncResponseReception.notifyAll();
			}
		}
	}

}
