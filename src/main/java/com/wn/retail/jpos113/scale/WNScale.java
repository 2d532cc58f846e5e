/*
 * Implements the JavaPOS 1.13 Scale service by keeping the property state and JavaPOS rules in
 * this class and passing hardware work to an IWNScaleDeviceAdapter given at construction. The
 * inherited common-device machinery reaches open, claim, enable, health checks, directIO and the
 * event hooks through ScaleAbstraction. The adapter reports power and live-weight changes back
 * through a BackReference, which turns them into status update events. readWeight() runs either on
 * the caller's thread or, in AsyncMode, on an AsynchronousReadWeightExecutor thread that ends in a
 * DataEvent or in an ErrorEvent retry/clear dialogue. A flag guarded by syncScaleJobExecution
 * allows only one readWeight() or zeroScale() job at a time, and the first enable after each open
 * initializes prices, tare and limits from the adapter.
 */
package com.wn.retail.jpos113.scale;

import static jpos.JposConst.*;
import static jpos.ScaleConst.*;

import com.wn.log.WNLogger;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos.JposConstString;
import com.wn.retail.jpos113.IBaseService;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.WNCommonDevice;

import java.util.List;

import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.ScaleService113;

/**
 * JavaPOS WNScale implementation.
 */
public final class WNScale extends WNCommonDevice implements ScaleService113, IBaseService {

    public static final String SVN_REVISION = "$Revision: 38089 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2017-06-01 18:31:35#$";
    
    /**
     * Weight units together with their JavaPOS values.
     */
    public enum WeightUnit {
        /**
         * see {@link ScaleConst#SCAL_WU_GRAM SCAL-WU-GRAM} = 1.
         */
        GRAM(SCAL_WU_GRAM),
            
        /**
         * see {@link ScaleConst#SCAL_WU_KILOGRAM SCAL-WU-KILOGRAM} = 2.
         */
        KILOGRAM(SCAL_WU_KILOGRAM),
            
        /**
         * see {@link ScaleConst#SCAL_WU_OUNCE SCAL-WU-OUNCE} = 3.
         */
        OUNCE(SCAL_WU_OUNCE),
            
        /**
         * see {@link ScaleConst#SCAL_WU_POUND SCAL-WU-POUND} = 4.
         */
        POUND(SCAL_WU_POUND);

        /**
         * JavaPOS WeightUnit constant that getWeightUnit() reports for this unit.
         */
        private final int jposValue;

        WeightUnit(int jposValue) {
            this.jposValue = jposValue;
        }
    }
    
    // *********************************************************************************************
    // types used for internal Scale specific DeviceAdapter abstraction
    // *********************************************************************************************

    //@formatter:off
    
    public final class BackReference {
        /**
         * Reaches the enclosing service's inherited logger, so messages from the adapter side go
         * to the same log as the service.
         */
        public WNLogger logger() { return WNScale.super.getLogger(); }
        
        /**
         * Called by the device adapter to report a power state. Only the four JavaPOS power SUE
         * codes are queued as StatusUpdateEvents; any other value is logged and dropped, and no
         * power-notify setting is checked here.
         */
        public void setPowerStatus(int newPowerStatus) {
            switch (newPowerStatus) {
            case JPOS_SUE_POWER_ONLINE:
            case JPOS_SUE_POWER_OFF:
            case JPOS_SUE_POWER_OFFLINE:
            case JPOS_SUE_POWER_OFF_OFFLINE:
                addStatusUpdateEvent(newPowerStatus);
                break;

            default:
                logger().warn("Ignored unknown POWER-STATUS SUE = " + newPowerStatus);
                break;
            }
        }

        /**
         * Called by the device adapter with each live weight report. The weight unit is taken over
         * first, even when StatusNotify is disabled or the report is later suppressed, so
         * WeightUnit follows the device. Example: STABLE_WEIGHT with 1500 sets ScaleLiveWeight to
         * 1500 and queues one SUE, the same pair sent again is dropped, and UNSTABLE with 1200
         * then sets ScaleLiveWeight to 0 and queues its SUE.
         */
        public void setLiveWeightStatus(int newLiveWeightStatus, int weight, WeightUnit weightUnit) {
        
            try {
                updateWeightUnitConditionally(weightUnit);
            }
            catch (JposException je) {
                // A null unit from the adapter ends up here as a logged warning, and the status
                // itself is still processed.
                logger().warn("Ignored exception while weightUnit update: " + je.getMessage(), je);
            }
            
            // With notification disabled, ScaleLiveWeight is not updated either, so it keeps its
            // last value.
            if (statusNotify == SCAL_SN_DISABLED) {
                logger().debug("Ignored scale live status related SUE as StatusNotify is disabled");
                return;
            }
            
            // if previously updated with the same data
            if (lastLiveStatus == newLiveWeightStatus && lastLiveWeight == weight) return;
            
            // Only a stable weight is published as ScaleLiveWeight; every other known live status
            // reports zero, whatever weight came with it.
            switch(newLiveWeightStatus) {
            case SCAL_SUE_STABLE_WEIGHT:
                scaleLiveWeight = weight;
                break;
            case SCAL_SUE_WEIGHT_UNSTABLE:
                // fall through
            case SCAL_SUE_WEIGHT_ZERO:
                // fall through
            case SCAL_SUE_WEIGHT_OVERWEIGHT:
                // fall through
            case SCAL_SUE_NOT_READY:
                // fall through
            case SCAL_SUE_WEIGHT_UNDER_ZERO:
                scaleLiveWeight = 0;
                break;

            default:
                // Unknown statuses return before the last-status pair is stored, so they neither
                // queue an event nor affect duplicate suppression.
                logger().warn("Ignored unknown LIVE-WEIGHT-STATUS = " + newLiveWeightStatus +
                    " SUE, weight = " + weight);
                return;
            }
            
            // Stored only after a known status, so the next identical report is suppressed;
            // setDeviceEnabledTrue() resets both to -1 so the first report after enabling passes.
            lastLiveStatus = newLiveWeightStatus;
            lastLiveWeight = weight;
            
            addStatusUpdateEvent(newLiveWeightStatus);
        }
        
        /**
         * Queue failures are logged and swallowed, so an exception never propagates back into the
         * adapter's reporting call.
         */
        final void addStatusUpdateEvent(int sue) {
            try {
                WNScale.this.addStatusUpdateEventToQueue(sue);
            }
            catch (Exception e) {
                logger().warn("StatusUpdateEvent creation failed due to following exception: ", e);
            }
        }
    }

    //@formatter:on

    private final class ScaleAbstraction implements ICommon, IInputDevice {

        public int getCapPowerReporting() {
            return device.getCapPowerReporting();
        }

        public String getPhysicalDeviceDescription() {
            return device.physicalDeviceDescription();
        }

        public String getPhysicalDeviceName() {
            return device.physicalDeviceName();
        }

        /**
         * Enables the adapter, telling it whether live weight status updates are wanted, and takes
         * the capability values it answers with.
         */
        public void setDeviceEnabledTrue(boolean powerNotifyEnabled) throws JposException {
            final WNScaleEnableCaps enableCapabilities = device.enableDevice(powerNotifyEnabled, statusNotify == SCAL_SN_ENABLED);

            // values below are initialized only at the first enabling after open
            if (!serviceWasEnabledAfterOpen) {
                // initialize UnitPrice and SalesPrice after open (JPOS_PROP_DEFAULT_UNITPRICE not supported)
                salesPrice = 0;
                unitPrice = 0;

                // The tare is reset to the adapter's initial value only once per open; later
                // disable/enable cycles keep a tare set by setTareWeight().
                tareWeight = enableCapabilities.getInitialTareWeight();

                // MaximumWeight was already set at open; the enable-time value replaces it, and
                // the change is only logged.
                if (maximumWeight != enableCapabilities.getMaximumWeight()) {
                    WNScale.super.getLogger().info("Property MaximumWeight has changed its value at setDeviceEnabled(true)");
                    maximumWeight = enableCapabilities.getMaximumWeight();
                }
                
                // These limits bound setTareWeight() and setUnitPrice(); before the first enable
                // they stay at their MAX_VALUE defaults.
                maximumTareWeight = enableCapabilities.getMaximumTareWeight();
                maximumUnitPrice = enableCapabilities.getMaximumUnitPrice();
                // Marks the one-time initialization as done until the next open() clears the flag.
                serviceWasEnabledAfterOpen = true;
            }

            // initialize these members every time
            lastLiveStatus = -1; 
            lastLiveWeight = -1;
        }

        /**
         * Gives a running asynchronous readWeight() up to the configured join timeout (5000 ms by
         * default) to stop before the adapter is disabled; if the job has not ended by then,
         * disabling goes ahead anyway.
         */
        public void setDeviceEnabledFalse() throws JposException {
            if (asynchronousReadWeightExecutor != null) { // abort a possibly running readWeight() job
                asynchronousReadWeightExecutor.abort(confJobProcessorJoinTimeout);
            }
            device.disableDevice();
        }

        public void open(String logicalName, OSServiceConfiguration deviceConfiguration) throws JposException {
            // The configuration is read before the adapter opens, so the join timeout is in place
            // for any later abort.
            loadConfigurationCategorySpecific(logicalName, deviceConfiguration);
            final WNScaleOpenCaps openCapabilities = device.open(logicalName, deviceConfiguration);

            // no read weight job running, no processing aspects yet
            maximumWeight = openCapabilities.getMaximumWeight();
            asyncMode = false;
            isSecurityScale = openCapabilities.isSecurityScale();
            zeroValid = false;

            // copy caps values
            capZeroScale = openCapabilities.getCapZeroScale();
            capTareWeight = openCapabilities.getCapTareWeight();
            capPriceCalculating = openCapabilities.getCapPriceCalculating();
            weightUnit = openCapabilities.getWeightUnit();
            statusNotify = SCAL_SN_DISABLED;
            capStatusUpdate = openCapabilities.getCapStatusUpdate();
            maxDisplayTextChars = openCapabilities.getMaxDisplayTextChars();
            capDisplayText = openCapabilities.getDisplayText();
            capDisplay = openCapabilities.getCapDisplay();
            // Forces the one-time property initialization at the next setDeviceEnabled(true).
            serviceWasEnabledAfterOpen = false;
        }

        /**
         * Falls back to JOB_PROCESSOR_JOIN_TIMEOUT_DEFAULT (5000 ms) when the configuration has no
         * such entry.
         */
        private final void loadConfigurationCategorySpecific(String logicalName, OSServiceConfiguration deviceConfiguration) throws JposException {
            // optional category specific configuration entry
            confJobProcessorJoinTimeout = deviceConfiguration.getOptionalValue("scaleJobProcessorJoinTimeout", JOB_PROCESSOR_JOIN_TIMEOUT_DEFAULT);
        }

        public void close() throws JposException {
            device.close();
        }

        public void claim(int timeout) throws JposException {
            device.claimDevice(timeout);
        }

        public void release() throws JposException {
            device.releaseDevice();
        }

        public String checkHealthInternal() throws JposException {
            return device.checkHealthInternal();
        }

        public String checkHealthExternal() throws JposException {
            return device.checkHealthExternal();
        }

        public String checkHealthInteractive() throws JposException {
            return device.checkHealthInteractive();
        }

        public List<DirectIOCommandDescriptor> directIO999() {
            return device.directIO999();
        }

        public void directIO(int command, int[] data, Object obj) throws JposException {
            device.directIO(command, data, obj);
        }

        /**
         * The hooks for DirectIO, StatusUpdate and Error events do nothing here; only the
         * DataEvent pre-delivery hook acts.
         */
        public void preEventDelivery(DirectIOEvent deliverableEventCandidate, Object additionalData) {
        }

        public void postEventDelivery(DirectIOEvent deliverableEventCandidate, Object additionalData) {
        }

        public void preEventDelivery(StatusUpdateEvent deliverableEventCandidate, Object additionalData) {
        }

        public void postEventDelivery(StatusUpdateEvent deliverableEventCandidate, Object additionalData) {
        }

        public void preEventDelivery(ErrorEvent deliverableEventCandidate, Object additionalData) {
        }

        public void postEventDelivery(ErrorEvent deliverableEventCandidate, Object additionalData) {
        }

        /**
         * The asynchronous executor queues its DataEvent with the ReadWeightResult as additional
         * data. When that object arrives here and price calculation is supported, SalesPrice is
         * taken over before the event goes out, so the application sees the price together with
         * the event.
         */
        public void preEventDelivery(DataEvent deliverableEventCandidate, Object additionalData) {
            if (additionalData instanceof ReadWeightResult && capPriceCalculating) {
                // JPOS_PROP_SALESPRICE
                ReadWeightResult rwr = (ReadWeightResult) additionalData;
                salesPrice = rwr.salesPrice;
            }
        };

        public void postEventDelivery(DataEvent deliverableEventCandidate, Object additionalData) {
        }

        /**
         * DataEventEnabled needs no scale-specific handling.
         */
        public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
        }

        /**
         * Waits only 100 ms for a running asynchronous weighing to stop, far shorter than the wait
         * at disable.
         */
        public void clearInput() throws JposException {
            if (asynchronousReadWeightExecutor != null) { // abort a possibly running readWeight() job
                asynchronousReadWeightExecutor.abort(ABORT_WEIGHING_WAIT_TIME_AT_CLEAR_INPUT);
            }

            // Cleared whether or not the abort finished in time.
            salesPrice = 0;
            scaleLiveWeight = 0;
        }

        /**
         * Resets the same input properties as clearInput() without touching a running job.
         */
        public void clearInputProperties() throws JposException {
            salesPrice = 0;
            scaleLiveWeight = 0;
        }

        /**
         * True from the start of an asynchronous readWeight() until its executor calls endJob().
         */
        public boolean isBusy() {
            return isStateBusy;
        }

        private ScaleAbstraction() {
        }

        /**
         * Set once by the outer constructor; every hardware call of the service goes through it.
         */
        private IWNScaleDeviceAdapter device;
    }

    /**
     * Constructs a WNScale device aggregating the part of an concrete {@link ScaleService113} implementation.
     * @param deviceAdapter
     *            the adapter implementing the device specific part of an concrete {@link ScaleService113} implementation.
     * @param log
     *            the logging facility to be used by the integrated base classes.
     */
    public WNScale(IWNScaleDeviceAdapter deviceAdapter, WNLogger log) {
        // Field initializers, scaleAbstraction among them, run after super() returns and before
        // the next line, so the adapter can be stored in it here.
        super(log);

        scaleAbstraction.device = deviceAdapter;
        // Gives the adapter its way back into this service for power and live-weight reports.
        scaleAbstraction.device.setWNScaleBackReference(new BackReference());
    }

    /**
     * Milliseconds that setDeviceEnabled(false) waits for an aborted job when the configuration
     * has no scaleJobProcessorJoinTimeout entry.
     */
    private static final int JOB_PROCESSOR_JOIN_TIMEOUT_DEFAULT = 5000;
    private static final int ABORT_WEIGHING_WAIT_TIME_AT_CLEAR_INPUT = 100; // ms

    private final ScaleAbstraction scaleAbstraction = new ScaleAbstraction();
    /**
     * Output, firmware and statistics requests go to the NonFunctional implementations of those
     * interfaces.
     */
    private final IOutputDevice outputDeviceAbstraction = new NonFunctionalOutputDevice();
    private final IFirmware firmwareAbstraction = new NonFunctionalFirmwareDevice();
    private final IStatistics statisticsAbstraction = new NonFunctionalStatisticsDevice();

    // *********************************************************************************************
    // complete implementation of the JavaPOS scale interface
    // *********************************************************************************************

    public final void deleteInstance() throws JposException {
        // no side effects
    }

    // see WNCommonDevice
    protected final ICommon getCommon() {
        return scaleAbstraction;
    }

    // see WNCommonDevice
    protected final IOutputDevice getOutputDevice() {
        return outputDeviceAbstraction;
    }

    // see WNCommonDevice
    protected final IInputDevice getInputDevice() {
        // ScaleAbstraction serves as both the common part and the input-device part, so this
        // getter and getCommon() return the same object.
        return scaleAbstraction;
    }

    // see WNCommonDevice
    protected final IFirmware getFirmware() {
        return firmwareAbstraction;
    }

    // see WNCommonDevice
    protected final IStatistics getStatistics() {
        return statisticsAbstraction;
    }

    public boolean getAsyncMode() throws JposException {
        checkIsOpen();
        return asyncMode;
    }

    /**
     * Only checked for open, so the mode can change while a job runs; it takes effect at the next
     * readWeight().
     */
    public void setAsyncMode(boolean asyncMode) throws JposException {
        checkIsOpen();

        this.asyncMode = asyncMode;
    }

    public boolean getCapDisplay() throws JposException {
        checkIsOpen();
        return capDisplay;
    }

    public boolean getCapDisplayText() throws JposException {
        checkIsOpen();
        return capDisplayText;
    }

    public boolean getCapPriceCalculating() throws JposException {
        checkIsOpen();
        return capPriceCalculating;
    }

    public boolean getCapStatusUpdate() throws JposException {
        checkIsOpen();
        return capStatusUpdate;
    }

    public boolean getCapTareWeight() throws JposException {
        checkIsOpen();
        return capTareWeight;
    }

    public boolean getCapZeroScale() throws JposException {
        checkIsOpen();
        return capZeroScale;
    }

    public int getMaxDisplayTextChars() throws JposException {
        checkIsOpen();
        return maxDisplayTextChars;
    }

    public int getMaximumWeight() throws JposException {
        checkIsOpen();
        return maximumWeight;
    }

    public long getSalesPrice() throws JposException {
        checkIsOpen();

        return salesPrice; // (obtained within readWeight())
    }

    /**
     * Unlike most properties here, reading it needs the device claimed and enabled, as the value
     * comes only from live weight reports.
     */
    public int getScaleLiveWeight() throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        return scaleLiveWeight; // (obtained via live weight status updates)
    }

    public int getStatusNotify() throws JposException {
        checkIsOpen();
        return statusNotify;
    }

    /**
     * Allowed only while disabled, because the setting is handed to the adapter at
     * setDeviceEnabled(true).
     */
    public void setStatusNotify(int statusNotify) throws JposException {
        checkIsOpen();
        checkIsNotEnabled();

        if (capStatusUpdate == false) {
            throw new JposException(JPOS_E_ILLEGAL, "StatusNotification not supported");
        }

        switch (statusNotify) {
        case SCAL_SN_ENABLED:
        case SCAL_SN_DISABLED:
            this.statusNotify = statusNotify;
            break;

        default:
            throw new JposException(JPOS_E_ILLEGAL, "invalid value statusNotify=" + statusNotify);
        }
    }

    public int getTareWeight() throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();
        return tareWeight;
    }

    public void setTareWeight(int tareWeight) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        if (capTareWeight == false) {
            throw new JposException(JPOS_E_ILLEGAL, "setTareWeight() not supported (CapTareWeight==false)");
        }

        // Example: with MaximumTareWeight 5000, the values 0 and 5000 are accepted, while 5001 and
        // -1 are rejected.
        if (tareWeight < 0 || tareWeight > maximumTareWeight) {
            throw new JposException(JPOS_E_ILLEGAL, "parameter tareWeight = " + tareWeight + " out of valid range");
        }

        this.tareWeight = tareWeight;
    }

    public long getUnitPrice() throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();
        return unitPrice;
    }

    public void setUnitPrice(long unitPrice) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        if ( ! capPriceCalculating) {
            throw new JposException(JPOS_E_ILLEGAL, "setUnitPrice() not supported (CapPriceCalculating==false)");
        }

        // Same range rule as the tare: 0 up to MaximumUnitPrice inclusive.
        if (unitPrice < 0 || unitPrice > maximumUnitPrice) {
            throw new JposException(JPOS_E_ILLEGAL, "parameter UnitPrice = " + unitPrice + " out of valid range");
        }

        this.unitPrice = unitPrice;
    }

    public int getWeightUnit() throws JposException {
        checkIsOpen();
        // Reports the unit last taken over from a weighing or a live weight report, starting from
        // the one the adapter gave at open.
        return weightUnit.jposValue;
    }

    public boolean getZeroValid() throws JposException {
        checkIsOpen();
        return zeroValid;
    }

    /**
     * The value is only read when a later readWeight() builds its request.
     */
    public void setZeroValid(boolean zeroValid) throws JposException {
        checkIsOpen();
        this.zeroValid = zeroValid;
    }

    public void displayText(String data) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        if (data == null) {
            throw new JposException(JPOS_E_ILLEGAL, "invalid parameter 'data' (==null)");
        }

        if (capDisplayText == false) {
            throw new JposException(JPOS_E_ILLEGAL, "displayText() not supported (CapDisplayText==false)");
        }

        // Example: with MaxDisplayTextChars 20, a 21-character text is rejected before it reaches
        // the adapter.
        if (data.length() > maxDisplayTextChars) {
            throw new JposException(JPOS_E_ILLEGAL, "data.length()=" + data.length() + " must not be > MaxDisplayChars==" +
                maxDisplayTextChars);
        }

        if (data.length() == 0) { // empty text clears the display
            scaleAbstraction.device.clearDisplay();
        }
        else {
            scaleAbstraction.device.displayText(data);
        }
    }

    /**
     * Validates the call, reserves the single job slot, takes a snapshot of the request, and then
     * either weighs on this thread or hands the work to a new executor thread.
     */
    public void readWeight(int[] weightData, int timeout) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        // JPOS_FOREVER is the only negative timeout accepted; zero and positive values pass.
        if (timeout < 0 && timeout != JPOS_FOREVER) {
            throw new JposException(JPOS_E_ILLEGAL, "invalid parameter 'timeout' = " + timeout);
        }

        // The array is needed only in synchronous mode; an asynchronous result reaches the
        // application by DataEvent.
        if ( ! asyncMode && (weightData == null || weightData.length < 1)) {
            throw new JposException(JPOS_E_ILLEGAL, "invalid inout parameter 'weightData'");
        }

        // Check and set happen under one lock so two concurrent callers cannot both start a job.
        // The synchronous path clears the flag in its finally block, the asynchronous path in the
        // executor's endJob().
        synchronized (syncScaleJobExecution) {
            if (scaleJobIsRunning) {
                throw new JposException(JPOS_E_BUSY, "readWeight() not allowed while another job is processed");
            }
            scaleJobIsRunning = true;
        }

        // The request copies ZeroValid, UnitPrice and TareWeight now, so later property changes do
        // not affect this job; a security scale always allows a zero result.
        final ReadWeightRequest request = new ReadWeightRequest(
            timeout,
            isSecurityScale || zeroValid,
            unitPrice,
            tareWeight);

        if ( ! asyncMode) {
            try {
                // cleared before synchronous weight reading;
                // an asynchronous weight reading is confirmed by a DataEvent instead
                weightData[0] = 0;

                // If this throws, weightData[0] stays 0 and the finally block frees the job slot.
                final ReadWeightResult result = readWeight(request);

                weightData[0] = result.weightData;

                // SalesPrice is taken over only when the service supports price calculation;
                // otherwise it keeps its value.
                if (capPriceCalculating) {
                    salesPrice = result.salesPrice;
                }
            }
            finally {
                scaleJobIsRunning = false;
            }
        }
        else {
            // A fresh executor is created for each job; the reference is kept so that disable and
            // clearInput can abort it.
            asynchronousReadWeightExecutor = new AsynchronousReadWeightExecutor(request, super.getLogger());
            // Set before start(), so the thread's endJob() cannot clear it before it has been set.
            isStateBusy = true;
            asynchronousReadWeightExecutor.start();
        }
    }
    
    /**
     * Shared by both paths: asks the adapter for a weighing and applies the ZeroValid rule.
     * Example: with zeroValid false, a weight of 0 turns into JPOS_E_TIMEOUT; with zeroValid true,
     * the 0 result is returned.
     */
    private ReadWeightResult readWeight(ReadWeightRequest request) throws JposException {
        super.getLogger().debug("scaleAdapter.readWeight() called, " + request.toString());
        
        final ReadWeightResult result = scaleAbstraction.device.readWeight(request.timeout, request.zeroValid, request.unitPrice, request.tareWeight);
        
        // The unit is taken over before the zero check, so it updates even when the call then
        // fails.
        updateWeightUnitConditionally(result.weightUnit);
        
        if ( ! request.zeroValid && result.weightData == 0) {
            throw new JposException(JPOS_E_TIMEOUT, "no stable non-zero weight available within timeout");
        }
        
        super.getLogger().debug("scaleAdapter.readWeight() returns " + result.toString());
        
        return result;
    }
    
    /**
     * A null unit fails the call with JPOS_E_FAILURE; a different unit replaces the WeightUnit
     * property and the change is logged.
     */
    private void updateWeightUnitConditionally(WeightUnit wu) throws JposException {
        if (wu == null) {
            throw new JposException(JPOS_E_FAILURE, "INTERNAL ERROR: invalid weight unit received by ScaleAdapter");
        }
        if (weightUnit != wu) { // need to change the Property WeightUnit as device has changed it dynamically
            super.getLogger().info("WeightUnit Property changed from " + weightUnit + " to " + wu);
            weightUnit = wu;
        }
    }

    /**
     * Runs on the caller's thread but takes the same job slot as readWeight(), so it is refused
     * with JPOS_E_BUSY while any weighing, an asynchronous one included, is active.
     */
    public void zeroScale() throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();
        
        if ( ! capZeroScale) {
            throw new JposException(JPOS_E_ILLEGAL, "zeroScale() not supported (CapZeroScale==false)");
        }
        
        synchronized (syncScaleJobExecution) {
            if (scaleJobIsRunning) {
                throw new JposException(JPOS_E_BUSY, "zeroScale() not allowed while another job is processed");
            }
            scaleJobIsRunning = true;
        }
        
        try {
            scaleAbstraction.device.zeroScale();
        }
        finally {
            // Freed even when the adapter throws, so a failed zeroing does not block later jobs.
            scaleJobIsRunning = false;
        }
    }

    @Override
    protected Class<?> getClassForDeviceServiceVersionDetermination() {
        // The adapter's class, not this one, is used to determine the device service version.
        return scaleAbstraction.device.getClass();
    }


    // *********************************************************************************************
    // Implementation details
    // *********************************************************************************************

    // general aspects

    private static String toString(JposException je) {
        // Builds the log text with symbolic names for the error code and the scale's extended
        // error code; null in gives null out.
        if (je == null) return null;

        StringBuilder sb = new StringBuilder("JposException[");

        //@formatter:off
        sb.
            append("errorCode=").append(JposConstString.errorCode(je)).
            append(", extendedErrorCode=").append(JposConstString.Scale.errorCodeExtended(je)).
            append(", message=").append(je.getMessage()).
            append("]");
        //@formatter:on

        return sb.toString();
    }

    // properties

    private boolean serviceWasEnabledAfterOpen = false;

    /**
     * Set from configuration at each open; used as the wait limit when disabling aborts a running
     * job.
     */
    private int confJobProcessorJoinTimeout = JOB_PROCESSOR_JOIN_TIMEOUT_DEFAULT;

    private boolean asyncMode = false;
    private boolean capStatusUpdate = false;
    private boolean capZeroScale = false;
    private boolean capDisplay = false;
    private boolean capDisplayText = false;
    private boolean capPriceCalculating = false;
    private boolean capTareWeight = false;
    private boolean zeroValid = false;
    private boolean isSecurityScale = false;

    private long salesPrice = 0;
    private long unitPrice = 0;

    /**
     * Volatile because the adapter's live weight callbacks write it while application calls read
     * it.
     */
    private volatile int scaleLiveWeight = 0;

    private int maxDisplayTextChars = 0;
    private int maximumWeight = 0;

    /**
     * Stays disabled after each open until setStatusNotify() enables it.
     */
    private int statusNotify = SCAL_SN_DISABLED;

    private WeightUnit weightUnit = WeightUnit.GRAM;
    
    private int tareWeight = 0;
    /**
     * Replaced at the first enable after open; until then any non-negative tare passes the range
     * check.
     */
    private int maximumTareWeight = Integer.MAX_VALUE;
    
    private long maximumUnitPrice = Long.MAX_VALUE;

    // job management

    private final Object syncScaleJobExecution = new Object();
    /**
     * Written outside the lock in finally blocks of the synchronous jobs, so it is volatile for
     * the unlocked reads.
     */
    private volatile boolean scaleJobIsRunning = false;
    /**
     * Last started executor, kept after its job ends; abort() on a finished executor still calls
     * the adapter's abortProcessing() but returns without waiting.
     */
    private AsynchronousReadWeightExecutor asynchronousReadWeightExecutor = null;

    /**
     * Volatile so that the unlocked read in isBusy() sees the write made by the executor thread's
     * endJob().
     */
    private volatile boolean isStateBusy = false;

    // suppress followings sequential subsequent SUEs with same status
    private int lastLiveStatus = -1;
    /**
     * -1 means nothing has been reported since the last enable.
     */
    private int lastLiveWeight = -1;

    /**
     * Immutable snapshot of the readWeight() parameters and properties, handed to the executor
     * thread.
     */
    private static final class ReadWeightRequest {
        private final int timeout;
        private final boolean zeroValid;
        private final long unitPrice;
        private final int tareWeight;
        private final String toStringDescription;
        
        private ReadWeightRequest(int timeout, boolean zeroValid, long unitPrice, int tareWeight) {
            this.timeout = timeout;
            this.zeroValid = zeroValid;
            this.unitPrice = unitPrice;
            this.tareWeight = tareWeight;
            // The text is built once, since all fields are final.
            this.toStringDescription = description();
        }
        
        @Override
        public String toString() { return toStringDescription; }
        
        private final String description() {
            //@formatter:off
            return "ReadWeightRequest[" +
                    "timeout=" + (timeout == JPOS_FOREVER ? "JPOS_FOREVER" : Integer.valueOf(timeout)) +
                    ", zeroValid=" + zeroValid +
                    ", unitPrice=" + unitPrice +
                    ", tareWeight=" + tareWeight +
                    "]";
            //@formatter:on
        }
    }
    
    /**
     * Public so the device adapter can return it from readWeight(); the two-argument form reports
     * a sales price of 0.
     */
    public static final class ReadWeightResult {
        private final int weightData;
        private final WeightUnit weightUnit;
        private final long salesPrice;
        private final String toStringDescription;
        
        public ReadWeightResult(int weightData, WeightUnit weightUnit) {
            this.weightData = weightData;
            this.weightUnit = weightUnit;
            this.salesPrice = 0; // no sales price available
            this.toStringDescription = description();
        }
        
        public ReadWeightResult(int weightData, WeightUnit weightUnit, long salesPrice) {
            this.weightData = weightData;
            this.weightUnit = weightUnit;
            this.salesPrice = salesPrice;
            this.toStringDescription = description();
        }

        @Override
        public String toString() { return toStringDescription; }
        
        private final String description() {
            //@formatter:off
            return "ReadWeightResult[" +
                    "weightData=" + weightData + 
                    ", weightUnit=" + weightUnit +
                    ", salesPrice=" + salesPrice + 
                    "]";
            //@formatter:on
        }
    }

    // *********************************************************************************************
    // readWeight() processing algorithms
    // *********************************************************************************************

    /**
     * Implements the ScaleJob processing for asynchronous readWeight() requests.
     */
    private class AsynchronousReadWeightExecutor extends Thread {

        /**
         * Created for one request and started by readWeight(); run() and abort() coordinate
         * through the fields below.
         */
        public AsynchronousReadWeightExecutor(ReadWeightRequest request, WNLogger log) {
            this.request = request;
            this.log = log;
        }

        /**
         * Called from another thread to stop the job and wait up to joinTimeout ms for run() to
         * finish; it returns either way and logs whether the job ended.
         */
        public void abort(int joinTimeout) {
            // this method waits for the end of the scale job

            log.debug("ScaleJobProcessor.abort() requested...");

            abortProcessing = true; // provide requested abort for avoiding the composition of subsequent job re-try attempts or further
                                    // ER/ED sequences

            try {
                // provide implementation specific ASAP abortion of running weighing
                scaleAbstraction.device.abortProcessing();
            }
            catch (Exception e) {
                log.error("ScaleJobProcessor caught and ignored the following unexpected exception thrown by deviceAdapter.abortProcessing()", e);
            }

            // Example: with joinTimeout 5000, a wake-up after 2000 ms leaves remainingTimeout at
            // 3000 and waits again; a clock jump that makes the new remainder negative or larger
            // than the old one ends the wait.
            synchronized (syncWaitForEnd) {
                // NOTE: method is robust against interrupt()
                long remainingTimeout = joinTimeout;
                final long stopTime = System.currentTimeMillis() + remainingTimeout;

                while (isRunning && remainingTimeout > 0) {
                    try {
                        log.debug("ScaleJobProcessor waits for abortion, remainingTimeout=" + remainingTimeout);
                        syncWaitForEnd.wait(remainingTimeout);
                    }
                    catch (InterruptedException e) {
                        // The interrupt flag is restored and the loop keeps waiting for the
                        // remaining time.
                        Thread.currentThread().interrupt();
                    }
                    if (isRunning == false) break;

                    final long newRemainingTimeout = stopTime - System.currentTimeMillis();

                    if (newRemainingTimeout < 0 || newRemainingTimeout > remainingTimeout) break;

                    remainingTimeout = newRemainingTimeout;
                }
            }
            log.debug("ScaleJobProcessor returns, abortSuccessful=" + !isRunning);
        }

        @Override
        public void run() {
            // Already true from construction, so an abort() made right after start() still waits.
            isRunning = true;

            try {
                // implementation note:
                // readWeight processing is implemented in a loop to support retries in case of requested RETRY

                doProcessJob: while ( ! abortProcessing) {
                    try {
                        // Each loop pass is one weighing attempt with the same request; ER_RETRY
                        // repeats it, and so does any first-event response other than ER_CLEAR and
                        // ER_CONTINUEINPUT, which falls through to the loop head.
                        final ReadWeightResult result = readWeight(request);

                        if (abortProcessing) { // no event must be delivered if abort() was requested while readWeight() was successful
                            return;
                        }

                        // The job ends before its DataEvent is queued, so the DataEvent handler
                        // may start the next readWeight().
                        endJob();
                        addDataEventToQueue(result.weightData, result);
                        return;
                    }
                    catch (Throwable t) { // this includes also java.lang.Error (Assertion exceptions)
                        if (abortProcessing == true) { // no event must be delivered if abort() was requested while
                                                       // readWeight() was not successful (must return without any exception)
                            return;
                        }

                        try {
                            final int toErrorEventDeliveryPropertyErrorCodeValue;
                            final int toErrorEventDeliveryPropertyExtendedErrorCodeValue;

                            // A JposException keeps its codes; anything else is reported as
                            // JPOS_E_FAILURE with extended code 0.
                            if (t instanceof JposException) { // typical case
                                log.info("ScaleJobProcessor: readWeight asynchronously failed due to " + WNScale.toString((JposException) t));
                                toErrorEventDeliveryPropertyErrorCodeValue = ((JposException) t).getErrorCode();
                                toErrorEventDeliveryPropertyExtendedErrorCodeValue = ((JposException) t).getErrorCodeExtended();
                            }
                            else { // unexpected runtime or assertion exception
                                log.error("ScaleJobProcessor: readWeight asynchronously failed due to " + t.getMessage(), t);
                                toErrorEventDeliveryPropertyErrorCodeValue = JPOS_E_FAILURE;
                                toErrorEventDeliveryPropertyExtendedErrorCodeValue = 0;
                            }

                            log.debug("ScaleJobProcessor: enqueuing ErrorEvent and wait for response...");
                            // Blocks this thread until the application answers the ErrorEvent; the
                            // first event carries locus JPOS_EL_INPUT_DATA.
                            int response = addErrorEventToQueueAndWaitForErrorResponse(
                                JPOS_EL_INPUT_DATA,
                                toErrorEventDeliveryPropertyErrorCodeValue,
                                toErrorEventDeliveryPropertyExtendedErrorCodeValue,
                                null);

                            if (abortProcessing) { // during ErrorEvent delivery abort() was requested
                                return;
                            }

                            if (response == JPOS_ER_CLEAR) {
                                log.debug("ScaleJobProcessor is going to clear current job as ER_CLEAR response has been received");
                                return; // terminate
                            }
                            else if (response == JPOS_ER_RETRY) {
                                log.trace("ScaleJobProcessor is going to retry current job as ER_RETRY response has been received");
                                continue doProcessJob; // re-start current job
                            }
                            else if (response == JPOS_ER_CONTINUEINPUT) {
                                // proceed with an additional ErrorEvent
                                log.trace("ScaleJobProcessor is going to enqueue additional ErrorEvent as ER_CONTINUEINPUT response has been received");
                                // The second event uses locus JPOS_EL_INPUT; only ER_RETRY
                                // restarts the job, and anything else ends it.
                                response = addErrorEventToQueueAndWaitForErrorResponse(
                                    JPOS_EL_INPUT,
                                    toErrorEventDeliveryPropertyErrorCodeValue,
                                    toErrorEventDeliveryPropertyExtendedErrorCodeValue,
                                    null);
                                if (abortProcessing) { // during ErrorEvent delivery abort() was requested
                                    return;
                                }
                                if (response == JPOS_ER_RETRY) {
                                    log.trace("ScaleJobProcessor is going to retry current job as ER_RETRY response has been received");
                                    continue doProcessJob;
                                }
                                else { // invalid response values received at the second ErrorEvent are also treated as JPOS_ER_CLEAR
                                    log.debug("ScaleJobProcessor is going to clear current job as ER_CLEAR response has been received");
                                    return; // terminate
                                }
                            }
                        }
                        catch (Throwable e) {
                            log.warn("ScaleJobProcessor: caught and ignored following exception during ErrorEvent delivery: " + e.getMessage(), e);
                            return; // treated as {response==JPOS_ER_CLEAR}
                        }
                    }
                }
            }
            finally {
                // job is considered as "in terminal state" now and leaves in "dormant" state

                synchronized (syncWaitForEnd) {
                    // Cleared under syncWaitForEnd, so abort() cannot miss the notify between its
                    // isRunning check and its wait.
                    isRunning = false;
                    // In asynchronous mode the job flag is cleared only by endJob(). Until it
                    // runs, every further readWeight() or zeroScale() fails with JPOS_E_BUSY.
                    endJob();
                    syncWaitForEnd.notifyAll(); // support thread-join functionality for abort() thread
                    log.debug("ScaleJobProcessor is done");
                }
            }
        }

        /**
         * Clears the job flag and then the busy state, once per job and under the lock that
         * readWeight() sets the flag with, so a job started after it keeps both, and isBusy() never
         * reports idle while a new job would still be rejected.
         */
        private void endJob() {
            // Both fields change under the same lock that readWeight() and zeroScale() take to set
            // the flag.
            synchronized (syncScaleJobExecution) {
                // After a successful weighing, endJob() runs twice: once before the DataEvent and
                // once in finally. This flag keeps the second call from clearing a job that the
                // DataEvent handler has already started.
                if ( ! jobEnded) {
                    jobEnded = true;
                    scaleJobIsRunning = false;
                    isStateBusy = false;
                }
            }
        }

        private boolean jobEnded = false; // guarded by syncScaleJobExecution

        /**
         * Volatile because abort() sets it on another thread and run() polls it between steps.
         */
        private volatile boolean abortProcessing = false;
        private final ReadWeightRequest request;

        private final WNLogger log;
        private volatile boolean isRunning = true;
        /**
         * Monitor on which abort() waits for run() to end.
         */
        private final Object syncWaitForEnd = new Object();
    }

}
