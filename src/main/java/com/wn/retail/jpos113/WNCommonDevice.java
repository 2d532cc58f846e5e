/*
 * Keeps the open, claimed and enabled flags and the event queue for one device service, and
 * enforces the UnifiedPOS call order: open before anything else, claim before enable. Release and
 * close undo these in reverse, first disabling or releasing where needed. Device threads produce
 * events through the add...ToQueue methods. A daemon thread started by open takes the events from
 * the queue one at a time and fires them through the EventCallbacks, honoring FreezeEvents and
 * DataEventEnabled. The queue object is the monitor for all event state, and its notifyAll wakes
 * both the deliverer and any thread waiting for an ErrorEvent response.
 */
package com.wn.retail.jpos113;

import static jpos.JposConst.*;

import com.wn.log.WNLogger;
import com.wn.retail.jpos.DirectIOCommandDescriptor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * Base of the device services: implements the UnifiedPOS common properties and methods (state,
 * open/claim/enable, checkHealth, directIO, power reporting, FreezeEvents, DataEventEnabled,
 * DataCount, AutoDisable, clearInput) and delivers the events on one thread. The device class
 * specific part comes in through the abstractions that a subclass returns from getCommon(),
 * getInputDevice(), getFirmware() and getStatistics().
 */
public abstract class WNCommonDevice implements IBaseService {

    /**
     * The device specific part of the common methods.
     */
    public interface ICommon {
        /**
         * Read again on every getCapPowerReporting call and by setPowerNotify, which refuses to
         * run when this is JPOS_PR_NONE.
         */
        int getCapPowerReporting();

        String getPhysicalDeviceDescription();

        String getPhysicalDeviceName();

        /**
         * Called before any state here is reset. If it throws, the service stays closed and no
         * delivery thread is started.
         */
        void open(String logicalName, OSServiceConfiguration deviceConfiguration) throws JposException;

        void close() throws JposException;

        /**
         * Called only while not yet claimed, with a timeout already checked to be non-negative or
         * JPOS_FOREVER.
         */
        void claim(int timeout) throws JposException;

        void release() throws JposException;

        /**
         * The flag is true only when PowerNotify was JPOS_PN_ENABLED at the moment of enabling.
         * PowerNotify cannot change while the device is enabled.
         */
        void setDeviceEnabledTrue(boolean powerNotifyEnabled) throws JposException;

        /**
         * After this returns, PowerState goes back to JPOS_PS_UNKNOWN.
         */
        void setDeviceEnabledFalse() throws JposException;

        /**
         * Each check's returned text becomes CheckHealthText. A throw leaves the previous text in
         * place.
         */
        String checkHealthInternal() throws JposException;

        String checkHealthExternal() throws JposException;

        String checkHealthInteractive() throws JposException;

        /**
         * The list order is the line order of the directIO 999 listing, and its size goes to
         * data[0].
         */
        List<DirectIOCommandDescriptor> directIO999();

        /**
         * Receives every command except 999, with the caller's arguments unchanged.
         */
        void directIO(int command, int[] data, Object obj) throws JposException;

        /**
         * The pre and post hooks run on the delivery thread, just before and just after the
         * application callback.
         */
        void preEventDelivery(StatusUpdateEvent deliverableEventCandidate, Object additionalData);

        void postEventDelivery(StatusUpdateEvent deliverableEventCandidate, Object additionalData);

        void preEventDelivery(ErrorEvent deliverableEventCandidate, Object additionalData);

        void postEventDelivery(ErrorEvent deliverableEventCandidate, Object additionalData);
    }

    /**
     * The device specific part of an input device.
     */
    public interface IInputDevice {
        /**
         * Runs on the delivery thread after AutoDisable has been applied and before fireDataEvent.
         */
        void preEventDelivery(DataEvent deliverableEventCandidate, Object additionalData);

        void postEventDelivery(DataEvent deliverableEventCandidate, Object additionalData);

        /**
         * Called before the flag is stored here, so a throw leaves DataEventEnabled unchanged.
         */
        void setDataEventEnabled(boolean dataEventEnabled) throws JposException;

        /**
         * Called before the queued input events are dropped.
         */
        void clearInput() throws JposException;

        /**
         * True while an input job runs; State is JPOS_S_BUSY then.
         */
        boolean isBusy();
    }

    /**
     * The device specific part of an output device.
     */
    public interface IOutputDevice {
    }

    /**
     * Firmware calls reach this after only an open check. Any claim or enable requirement is up to
     * the implementation.
     */
    public interface IFirmware {
        boolean getCapCompareFirmwareVersion();

        boolean getCapUpdateFirmware();

        void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException;

        void updateFirmware(String firmwareFileName) throws JposException;
    }

    /**
     * Like the firmware part, statistics calls are checked only for an open device before they are
     * forwarded.
     */
    public interface IStatistics {
        boolean getCapStatisticsReporting();

        boolean getCapUpdateStatistics();

        void resetStatistics(String statisticsBuffer) throws JposException;

        void retrieveStatistics(String[] statisticsBuffer) throws JposException;

        void updateStatistics(String statisticsBuffer) throws JposException;
    }

    /**
     * For a device without output.
     */
    public static class NonFunctionalOutputDevice implements IOutputDevice {
    }

    /**
     * For a device without firmware update: caps false, methods JPOS_E_ILLEGAL.
     */
    public static class NonFunctionalFirmwareDevice implements IFirmware {
        public boolean getCapCompareFirmwareVersion() {
            return false;
        }

        public boolean getCapUpdateFirmware() {
            return false;
        }

        public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
            throw new JposException(JPOS_E_ILLEGAL, "compareFirmwareVersion() not supported (CapCompareFirmwareVersion==false)");
        }

        public void updateFirmware(String firmwareFileName) throws JposException {
            throw new JposException(JPOS_E_ILLEGAL, "updateFirmware() not supported (CapUpdateFirmware==false)");
        }
    }

    /**
     * For a device without statistics: caps false, methods JPOS_E_ILLEGAL.
     */
    public static class NonFunctionalStatisticsDevice implements IStatistics {
        public boolean getCapStatisticsReporting() {
            return false;
        }

        public boolean getCapUpdateStatistics() {
            return false;
        }

        public void resetStatistics(String statisticsBuffer) throws JposException {
            throw new JposException(JPOS_E_ILLEGAL, "resetStatistics() not supported (CapStatisticsReporting==false)");
        }

        public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
            throw new JposException(JPOS_E_ILLEGAL, "retrieveStatistics() not supported (CapStatisticsReporting==false)");
        }

        public void updateStatistics(String statisticsBuffer) throws JposException {
            throw new JposException(JPOS_E_ILLEGAL, "updateStatistics() not supported (CapUpdateStatistics==false)");
        }
    }

    public static final class Util {

        /**
         * The JCL entry prop naming the device adapter class.
         */
        public static final String DEVICE_ADAPTER_CLASS_PROP = "deviceAdapterClass";

        private Util() {
        }

        /**
         * Builds the device adapter named by the entry prop deviceAdapterClass with its no-argument
         * constructor; any failure is JPOS_E_NOSERVICE.
         */
        public static <T> T instantiateDeviceAdapter(Class<T> type, JposEntry entry) throws JposException {
            // The property value is an Object. Its string form, trimmed, is used as the class
            // name, so surrounding spaces in the entry do no harm.
            final Object className = entry.getPropertyValue(DEVICE_ADAPTER_CLASS_PROP);
            if (className == null) {
                throw new JposException(JPOS_E_NOSERVICE, "missing prop " + DEVICE_ADAPTER_CLASS_PROP + " in entry " + entry.getLogicalName());
            }
            try {
                // type.cast throws ClassCastException when the class is not a T. The catch turns
                // that, and any reflection failure, into JPOS_E_NOSERVICE.
                return type.cast(Class.forName(className.toString().trim()).getDeclaredConstructor().newInstance());
            }
            catch (Exception e) {
                // The original exception is kept as the cause.
                throw new JposException(JPOS_E_NOSERVICE, "cannot instantiate device adapter " + className + ": " + e, e);
            }
        }
    }

    /**
     * 1.13 in the UnifiedPOS version scheme (major × 1000000 + minor × 1000).
     * getDeviceServiceVersion adds a build number below 1000.
     */
    private static final int DEVICE_SERVICE_VERSION_1_13 = 1013000;
    /**
     * The one directIO command number this base answers itself instead of passing it to the
     * device.
     */
    private static final int DIRECT_IO_LIST_COMMANDS = 999;

    private final WNLogger logger;

    /**
     * Volatile because the delivery thread and device threads read these flags without holding the
     * queue lock.
     */
    private volatile boolean isOpen = false;
    private volatile boolean isClaimed = false;
    private volatile boolean isEnabled = false;
    private volatile boolean freezeEvents = false;
    private volatile boolean dataEventEnabled = false;
    private volatile boolean autoDisable = false;
    /**
     * True only while an ErrorEvent callback runs; getState reports JPOS_S_ERROR then.
     */
    private volatile boolean isErrorEventDelivered = false;
    /**
     * Reset by every open. Only setPowerNotify changes it, and only while disabled.
     */
    private volatile int powerNotify = JPOS_PN_DISABLED;
    /**
     * Set from power StatusUpdateEvents when they are queued, not when delivered. Reset by open
     * and by disabling.
     */
    private volatile int powerState = JPOS_PS_UNKNOWN;
    /**
     * Result of the last successful checkHealth. It is empty until then, and open resets it.
     */
    private String checkHealthText = "";

    /**
     * Set by open. The add...ToQueue methods take the event source from it, so they need a
     * completed open first.
     */
    private EventCallbacks callbacks = null;

    /**
     * Events not yet delivered, oldest first; also the lock of the delivery state.
     */
    private final LinkedList<QueuedEvent> eventQueue = new LinkedList<QueuedEvent>();
    /**
     * The current delivery thread. A running deliverer quits once this no longer refers to itself,
     * which is how close and a later open retire it.
     */
    private Thread eventDeliverer = null;

    /**
     * Pairs an event with the data for the pre and post hooks. isAnswered and errorResponse are
     * read and written under the queue lock, which lets an ErrorEvent's producer wait for the
     * application's answer.
     */
    private static final class QueuedEvent {
        private final JposEvent event;
        private final Object additionalData;
        private boolean isAnswered = false;
        /**
         * Stays JPOS_ER_CLEAR unless the ErrorEvent callback returns normally, so a dropped or
         * failed delivery answers clear.
         */
        private int errorResponse = JPOS_ER_CLEAR;

        private QueuedEvent(JposEvent event, Object additionalData) {
            this.event = event;
            this.additionalData = additionalData;
        }

        /**
         * DataEvents and ErrorEvents count as input: they are held while DataEventEnabled is false
         * and dropped by clearInput. StatusUpdateEvents are neither.
         */
        private boolean isInput() {
            return event instanceof DataEvent || event instanceof ErrorEvent;
        }
    }

    protected WNCommonDevice(WNLogger log) {
        this.logger = log;
    }

    protected final WNLogger getLogger() {
        return logger;
    }

    /**
     * Fetched on each use and never cached here.
     */
    protected abstract ICommon getCommon();

    protected abstract IInputDevice getInputDevice();

    protected abstract IFirmware getFirmware();

    protected abstract IStatistics getStatistics();

    /**
     * The class whose package's implementation version gives the build part of DeviceServiceVersion.
     */
    protected abstract Class<?> getClassForDeviceServiceVersionDetermination();

    // *********************************************************************************************
    // state checks
    // *********************************************************************************************

    protected final void checkIsOpen() throws JposException {
        if (!isOpen) {
            throw new JposException(JPOS_E_CLOSED, "device is not open");
        }
    }

    protected final void checkIsClaimed() throws JposException {
        if (!isClaimed) {
            throw new JposException(JPOS_E_NOTCLAIMED, "device is not claimed");
        }
    }

    protected final void checkIsEnabled() throws JposException {
        if (!isEnabled) {
            throw new JposException(JPOS_E_DISABLED, "device is not enabled");
        }
    }

    /**
     * Used by setPowerNotify, because the notify choice reaches the device only at the moment of
     * enabling.
     */
    protected final void checkIsNotEnabled() throws JposException {
        if (isEnabled) {
            throw new JposException(JPOS_E_ILLEGAL, "not allowed while the device is enabled");
        }
    }

    // *********************************************************************************************
    // open, claim, enable
    // *********************************************************************************************

    public void open(String logicalName, EventCallbacks cb) throws JposException {
        // A second open without a close is refused, so one instance never starts two delivery
        // threads.
        if (isOpen) {
            throw new JposException(JPOS_E_ILLEGAL, "device is already open");
        }
        // The device opens first, and the state below is reset only when that succeeds.
        getCommon().open(logicalName, new OSServiceConfiguration(logicalName));

        // Each property goes back to its default so that nothing carries over from an earlier open
        // of this instance.
        callbacks = cb;
        freezeEvents = false;
        dataEventEnabled = false;
        autoDisable = false;
        powerNotify = JPOS_PN_DISABLED;
        powerState = JPOS_PS_UNKNOWN;
        checkHealthText = "";
        isOpen = true;

        // Clearing the queue and starting the thread under the lock means no producer or old
        // deliverer sees the queue between the two steps.
        synchronized (eventQueue) {
            eventQueue.clear();
            eventDeliverer = new Thread(this::deliverEvents, "EventDelivery-" + logicalName);
            // Daemon, so a delivery thread that is still running never keeps the JVM alive.
            eventDeliverer.setDaemon(true);
            eventDeliverer.start();
        }
    }

    public void close() throws JposException {
        checkIsOpen();
        // Releasing first also disables, so the device sees disable, release and close in that
        // order.
        if (isClaimed) {
            release();
        }
        // If the device close throws, isOpen stays true and the delivery thread keeps running.
        getCommon().close();
        isOpen = false;

        // Nulling the deliverer tells the thread to stop at its next check. Every queued event is
        // then marked answered, so producers waiting on an ErrorEvent return JPOS_ER_CLEAR, and
        // the queue is emptied and all waiters are woken.
        synchronized (eventQueue) {
            eventDeliverer = null;
            answerQueuedErrorEvents();
            eventQueue.clear();
            eventQueue.notifyAll();
        }
    }

    public void claim(int timeout) throws JposException {
        checkIsOpen();
        // JPOS_FOREVER is the only negative value accepted; e.g. -5 is refused, while 0 and 1000
        // pass.
        if (timeout < 0 && timeout != JPOS_FOREVER) {
            throw new JposException(JPOS_E_ILLEGAL, "invalid parameter 'timeout' = " + timeout);
        }
        // Claiming a device that is already claimed does nothing and never reaches the device.
        if (!isClaimed) {
            getCommon().claim(timeout);
            isClaimed = true;
        }
    }

    public void release() throws JposException {
        checkIsOpen();
        checkIsClaimed();
        // Disables first, so the device is never released while still enabled.
        if (isEnabled) {
            setDeviceEnabled(false);
        }
        getCommon().release();
        isClaimed = false;
    }

    public boolean getClaimed() throws JposException {
        checkIsOpen();
        return isClaimed;
    }

    public boolean getDeviceEnabled() throws JposException {
        checkIsOpen();
        return isEnabled;
    }

    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        // Setting the current value does nothing, so the device sees only real transitions.
        if (deviceEnabled == isEnabled) {
            return;
        }
        if (deviceEnabled) {
            // The PowerNotify choice is fixed at this moment, because setPowerNotify is refused
            // while the device is enabled.
            getCommon().setDeviceEnabledTrue(powerNotify == JPOS_PN_ENABLED);
            isEnabled = true;
        }
        else {
            getCommon().setDeviceEnabledFalse();
            isEnabled = false;
            // The power state is unknown once the device is disabled, so PowerState stays
            // JPOS_PS_UNKNOWN until a power status is queued.
            powerState = JPOS_PS_UNKNOWN;
        }
    }

    // *********************************************************************************************
    // common properties
    // *********************************************************************************************

    public String getCheckHealthText() throws JposException {
        checkIsOpen();
        return checkHealthText;
    }

    public String getDeviceServiceDescription() throws JposException {
        checkIsOpen();
        return "JavaPOS 1.13 " + getClass().getSimpleName() + " device service on " + getClassForDeviceServiceVersionDetermination().getSimpleName();
    }

    /**
     * 1013xxx: the 1.13 interface, xxx the last number of the implementation version, if any.
     */
    public int getDeviceServiceVersion() throws JposException {
        checkIsOpen();
        final Package pkg = getClassForDeviceServiceVersionDetermination().getPackage();
        final String version = pkg == null ? null : pkg.getImplementationVersion();
        // The pattern matches the last run of up to three digits followed only by non-digits to
        // the end. E.g. "2.4.17" gives 17, so the version is 1013017; "1.0.0-SNAPSHOT" gives 0, so
        // 1013000; "1.2.1234" gives 234, so 1013234. A missing version also gives 1013000.
        final Matcher build = Pattern.compile("(\\d{1,3})\\D*$").matcher(version == null ? "" : version);
        return DEVICE_SERVICE_VERSION_1_13 + (build.find() ? Integer.parseInt(build.group(1)) : 0);
    }

    public boolean getFreezeEvents() throws JposException {
        checkIsOpen();
        return freezeEvents;
    }

    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        checkIsOpen();
        // Changed under the lock and followed by notifyAll so the deliverer rechecks at once.
        // Turning FreezeEvents off releases the held events in queue order.
        synchronized (eventQueue) {
            this.freezeEvents = freezeEvents;
            eventQueue.notifyAll();
        }
    }

    public String getPhysicalDeviceDescription() throws JposException {
        checkIsOpen();
        return getCommon().getPhysicalDeviceDescription();
    }

    public String getPhysicalDeviceName() throws JposException {
        checkIsOpen();
        return getCommon().getPhysicalDeviceName();
    }

    public int getState() throws JposException {
        // Unlike the other properties, State can be read without an open device.
        if (!isOpen) {
            return JPOS_S_CLOSED;
        }
        // JPOS_S_ERROR shows only while an ErrorEvent callback runs. Otherwise the input device's
        // busy flag decides between BUSY and IDLE.
        if (isErrorEventDelivered) {
            return JPOS_S_ERROR;
        }
        return getInputDevice().isBusy() ? JPOS_S_BUSY : JPOS_S_IDLE;
    }

    public int getCapPowerReporting() throws JposException {
        checkIsOpen();
        return getCommon().getCapPowerReporting();
    }

    public int getPowerNotify() throws JposException {
        checkIsOpen();
        return powerNotify;
    }

    public void setPowerNotify(int powerNotify) throws JposException {
        checkIsOpen();
        checkIsNotEnabled();
        // The capability is asked of the device on every call, and the value is checked only after
        // that.
        if (getCommon().getCapPowerReporting() == JPOS_PR_NONE) {
            throw new JposException(JPOS_E_ILLEGAL, "power notification not supported (CapPowerReporting==JPOS_PR_NONE)");
        }
        if (powerNotify != JPOS_PN_ENABLED && powerNotify != JPOS_PN_DISABLED) {
            throw new JposException(JPOS_E_ILLEGAL, "invalid value powerNotify=" + powerNotify);
        }
        this.powerNotify = powerNotify;
    }

    public int getPowerState() throws JposException {
        checkIsOpen();
        return powerState;
    }

    // *********************************************************************************************
    // common methods
    // *********************************************************************************************

    public void checkHealth(int level) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        // The checks run in the order open, claimed, enabled, so the first requirement that fails
        // decides the error code.
        checkIsEnabled();
        switch (level) {
        case JPOS_CH_INTERNAL:
            // CheckHealthText changes only when the device check returns. A check that throws
            // leaves the old text.
            checkHealthText = getCommon().checkHealthInternal();
            break;
        case JPOS_CH_EXTERNAL:
            checkHealthText = getCommon().checkHealthExternal();
            break;
        case JPOS_CH_INTERACTIVE:
            checkHealthText = getCommon().checkHealthInteractive();
            break;
        default:
            throw new JposException(JPOS_E_ILLEGAL, "invalid parameter 'level' = " + level);
        }
    }

    /**
     * Command 999 lists the device's commands: their number in data[0], one line each in
     * ((String[]) obj)[0].
     */
    public void directIO(int command, int[] data, Object obj) throws JposException {
        checkIsOpen();
        // Any command other than 999 goes to the device unchanged, along with its validation.
        if (command != DIRECT_IO_LIST_COMMANDS) {
            getCommon().directIO(command, data, obj);
            return;
        }
        final List<DirectIOCommandDescriptor> commands = getCommon().directIO999();
        // Either output may be skipped: a null or empty data array, or an obj that is not a
        // non-empty String[], just leaves that output out. E.g. three descriptors give data[0] = 3
        // and three newline-terminated lines in obj[0].
        if (data != null && data.length > 0) {
            data[0] = commands.size();
        }
        if (obj instanceof String[] && ((String[]) obj).length > 0) {
            final StringBuilder sb = new StringBuilder();
            for (DirectIOCommandDescriptor descriptor : commands) {
                sb.append(descriptor).append('\n');
            }
            ((String[]) obj)[0] = sb.toString();
        }
    }

    // *********************************************************************************************
    // input properties and methods
    // *********************************************************************************************

    public boolean getAutoDisable() throws JposException {
        checkIsOpen();
        return autoDisable;
    }

    public void setAutoDisable(boolean autoDisable) throws JposException {
        checkIsOpen();
        // Needs neither claim nor enable. The delivery thread reads it each time a DataEvent goes
        // out.
        this.autoDisable = autoDisable;
    }

    public int getDataCount() throws JposException {
        checkIsOpen();
        // Counts only queued DataEvents. A DataEvent that is being delivered has already left the
        // queue and is not counted.
        synchronized (eventQueue) {
            int count = 0;
            for (QueuedEvent queued : eventQueue) {
                if (queued.event instanceof DataEvent) {
                    count++;
                }
            }
            return count;
        }
    }

    public boolean getDataEventEnabled() throws JposException {
        checkIsOpen();
        return dataEventEnabled;
    }

    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
        checkIsOpen();
        // The device is told first. If it throws, the flag and the queue stay unchanged.
        getInputDevice().setDataEventEnabled(dataEventEnabled);
        synchronized (eventQueue) {
            this.dataEventEnabled = dataEventEnabled;
            // Waking the deliverer lets held DataEvents and ErrorEvents flow as soon as the flag
            // turns true.
            eventQueue.notifyAll();
        }
    }

    /**
     * Ends a running input job, drops the queued DataEvents and input ErrorEvents and answers a
     * caller waiting for an ErrorEvent's response with JPOS_ER_CLEAR.
     */
    public void clearInput() throws JposException {
        checkIsOpen();
        checkIsClaimed();
        getInputDevice().clearInput();
        synchronized (eventQueue) {
            // Waiting producers are answered first, so each one returns JPOS_ER_CLEAR before its
            // event disappears.
            answerQueuedErrorEvents();
            // Drops DataEvents and ErrorEvents but keeps queued StatusUpdateEvents.
            eventQueue.removeIf(QueuedEvent::isInput);
        }
    }

    // *********************************************************************************************
    // statistics and firmware
    // *********************************************************************************************

    public boolean getCapStatisticsReporting() throws JposException {
        checkIsOpen();
        // Statistics and firmware calls need only an open device. Everything else is decided by
        // the IStatistics and IFirmware parts.
        return getStatistics().getCapStatisticsReporting();
    }

    public boolean getCapUpdateStatistics() throws JposException {
        checkIsOpen();
        return getStatistics().getCapUpdateStatistics();
    }

    public void resetStatistics(String statisticsBuffer) throws JposException {
        checkIsOpen();
        getStatistics().resetStatistics(statisticsBuffer);
    }

    public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
        checkIsOpen();
        getStatistics().retrieveStatistics(statisticsBuffer);
    }

    public void updateStatistics(String statisticsBuffer) throws JposException {
        checkIsOpen();
        getStatistics().updateStatistics(statisticsBuffer);
    }

    public boolean getCapCompareFirmwareVersion() throws JposException {
        checkIsOpen();
        return getFirmware().getCapCompareFirmwareVersion();
    }

    public boolean getCapUpdateFirmware() throws JposException {
        checkIsOpen();
        return getFirmware().getCapUpdateFirmware();
    }

    public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
        checkIsOpen();
        getFirmware().compareFirmwareVersion(firmwareFileName, result);
    }

    public void updateFirmware(String firmwareFileName) throws JposException {
        checkIsOpen();
        getFirmware().updateFirmware(firmwareFileName);
    }

    // *********************************************************************************************
    // events
    // *********************************************************************************************

    /**
     * A power status also sets PowerState.
     */
    protected final void addStatusUpdateEventToQueue(int status) {
        // The range covers the power status codes from JPOS_SUE_POWER_ONLINE to
        // JPOS_SUE_POWER_OFF_OFFLINE. PowerState follows such a status as soon as it is queued,
        // even while FreezeEvents holds the event back.
        if (status >= JPOS_SUE_POWER_ONLINE && status <= JPOS_SUE_POWER_OFF_OFFLINE) {
            powerState = status;
        }
        // Status events carry no additional data, so their pre and post hooks get null.
        enqueue(new QueuedEvent(new StatusUpdateEvent(callbacks.getEventSource(), status), null));
    }

    protected final void addDataEventToQueue(int status, Object additionalData) {
        // Returns as soon as the event is queued, without waiting for delivery.
        enqueue(new QueuedEvent(new DataEvent(callbacks.getEventSource(), status), additionalData));
    }

    /**
     * Queues an input ErrorEvent and waits until the application has answered it, or until
     * clearInput or close drops it; returns the response (JPOS_ER_CLEAR if dropped).
     */
    protected final int addErrorEventToQueueAndWaitForErrorResponse(int locus, int errorCode, int errorCodeExtended, Object additionalData)
        throws InterruptedException {
        // The event starts with JPOS_ER_CLEAR as its response, which the application's callback
        // may change.
        final QueuedEvent queued = new QueuedEvent(
            new ErrorEvent(callbacks.getEventSource(), errorCode, errorCodeExtended, locus, JPOS_ER_CLEAR), additionalData);
        synchronized (eventQueue) {
            // enqueue re-enters the lock already held here, and wait releases it so that the
            // deliverer can fire the event.
            enqueue(queued);
            while (!queued.isAnswered) {
                // The loop guards against spurious wakeups and against notifyAll calls meant for
                // other events. An interrupt propagates to the caller.
                eventQueue.wait();
            }
            return queued.errorResponse;
        }
    }

    private void enqueue(QueuedEvent queued) {
        synchronized (eventQueue) {
            eventQueue.add(queued);
            eventQueue.notifyAll();
        }
    }

    /**
     * Called with the queue locked.
     */
    private void answerQueuedErrorEvents() {
        // Marks every queued event, not just ErrorEvents. Only ErrorEvent producers wait on the
        // flag, so for the others it has no effect.
        for (QueuedEvent queued : eventQueue) {
            queued.isAnswered = true;
        }
        eventQueue.notifyAll();
    }

    /**
     * The first queued event that may go out now: none while FreezeEvents, DataEvents and
     * ErrorEvents only while DataEventEnabled. Called with the queue locked.
     */
    private QueuedEvent removeDeliverableEvent() {
        // While frozen, nothing leaves the queue, so order is kept.
        if (freezeEvents) {
            return null;
        }
        for (Iterator<QueuedEvent> it = eventQueue.iterator(); it.hasNext();) {
            final QueuedEvent queued = it.next();
            // While DataEventEnabled is false, a StatusUpdateEvent queued behind held input events
            // can overtake them. Input events always keep their order among themselves.
            if (!queued.isInput() || dataEventEnabled) {
                it.remove();
                return queued;
            }
        }
        return null;
    }

    private void deliverEvents() {
        while (true) {
            QueuedEvent queued;
            synchronized (eventQueue) {
                while ((queued = removeDeliverableEvent()) == null) {
                    // Exit check while idle: close or a new open has replaced this thread.
                    if (eventDeliverer != Thread.currentThread()) {
                        return;
                    }
                    try {
                        // Woken by enqueue, by changes to FreezeEvents or DataEventEnabled, by
                        // answered events and by close.
                        eventQueue.wait();
                    }
                    catch (InterruptedException e) {
                        // An interrupt ends the thread, and undelivered events stay in the queue.
                        return;
                    }
                }
                // Rechecked after an event is taken, so a retired thread stops instead of
                // delivering on behalf of the new one.
                if (eventDeliverer != Thread.currentThread()) {
                    return;
                }
                if (queued.event instanceof DataEvent) {
                    // DataEventEnabled turns false as a DataEvent is delivered
                    dataEventEnabled = false;
                }
                // Set under the lock before the callback, so getState reports JPOS_S_ERROR for the
                // whole time the application handles the error.
                isErrorEventDelivered = queued.event instanceof ErrorEvent;
            }
            try {
                // Runs outside the lock, so the callback can call back into the service, e.g.
                // clearInput or setDataEventEnabled. A throw is logged and the loop goes on with
                // the next event.
                deliver(queued);
            }
            catch (Throwable t) {
                logger.warn("event delivery failed: " + t.getMessage(), t);
            }
            finally {
                // Every event is answered afterwards, so a producer waiting on an ErrorEvent
                // returns even when the callback threw, and then gets JPOS_ER_CLEAR.
                synchronized (eventQueue) {
                    isErrorEventDelivered = false;
                    queued.isAnswered = true;
                    eventQueue.notifyAll();
                }
            }
        }
    }

    private void deliver(QueuedEvent queued) throws JposException {
        if (queued.event instanceof DataEvent) {
            final DataEvent event = (DataEvent) queued.event;
            // AutoDisable disables through the normal setDeviceEnabled path before the application
            // sees the data. If that throws, the event's callback is skipped.
            if (autoDisable && isEnabled) {
                setDeviceEnabled(false);
            }
            getInputDevice().preEventDelivery(event, queued.additionalData);
            callbacks.fireDataEvent(event);
            getInputDevice().postEventDelivery(event, queued.additionalData);
        }
        else if (queued.event instanceof ErrorEvent) {
            final ErrorEvent event = (ErrorEvent) queued.event;
            getCommon().preEventDelivery(event, queued.additionalData);
            callbacks.fireErrorEvent(event);
            // The application's answer is read back from the event after the callback returns,
            // then handed to the waiting producer.
            queued.errorResponse = event.getErrorResponse();
            getCommon().postEventDelivery(event, queued.additionalData);
        }
        else {
            // Anything that is not a DataEvent or an ErrorEvent is a StatusUpdateEvent, since only
            // the three add methods fill the queue.
            final StatusUpdateEvent event = (StatusUpdateEvent) queued.event;
            getCommon().preEventDelivery(event, queued.additionalData);
            callbacks.fireStatusUpdateEvent(event);
            getCommon().postEventDelivery(event, queued.additionalData);
        }
    }
}
