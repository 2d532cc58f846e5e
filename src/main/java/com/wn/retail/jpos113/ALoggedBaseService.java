/*
 * Every wrapped call follows one pattern: it builds a label me from the method name and the
 * arguments worth logging, logs the call, forwards to the wrapped service, then logs the return or
 * the returned value. Failures are sorted by two catch blocks. A JposException leaves unchanged
 * after one debug line. Anything else is logged at error level and replaced by a JPOS_E_FAILURE
 * JposException, so callers only ever see JposException. The wrapper keeps no device state of its
 * own, so the open, claim and enable rules stay with the wrapped service.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.retail.jpos.JposConstString;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

/**
 * Logging decorator of a device service, used when debug logging is on: each IBaseService method
 * logs the call, delegates to the wrapped device, logs the result and rethrows failures through
 * handleException. Subclasses do the same for the device class specific methods.
 */
public abstract class ALoggedBaseService<T extends IBaseService> implements IBaseService {

   /**
    * The wrapped service. Each call goes to it with the caller's arguments unchanged.
    */
   private final T device;
   /**
    * Receives the call, return and failure lines. Subclasses reach it through logger().
    */
   private final WNLogger logger;

   protected ALoggedBaseService(final T device, final WNLogger logger) {
      this.device = device;
      this.logger = logger;
   }

   /**
    * Final, so subclass methods log through the same logger as the base methods.
    */
   protected final WNLogger logger() {
      return logger;
   }

   /**
    * Subclasses call the device class specific methods on this, typed as T, without a cast.
    */
   protected final T device() {
      return device;
   }

   /**
    * Logs the failure of the call me and returns the exception to throw.
    */
   protected final JposException handleException(final String me, final JposException je) {
      // Logged only at debug level, because these are ordinary JavaPOS failures. The error code
      // appears by its constant name via JposConstString and the extended code as a plain number,
      // e.g. a failed claim logs "claim(timeout=1000) throws
      // JposException[errorCode=JPOS_E_TIMEOUT, ...".
      logger.debug("%s throws JposException[errorCode=%s, extendedErrorCode=%d, message=%s]", me, JposConstString.errorCode(je),
            je.getErrorCodeExtended(), je.getMessage());
      // Returns instead of throwing so that callers write throw handleException(...), which tells
      // the compiler the method ends there. The same instance is rethrown, so its codes, message
      // and stack trace are kept.
      return je;
   }

   /**
    * Logs the unexpected failure of the call me and returns it wrapped as JPOS_E_FAILURE.
    */
   protected final JposException handleException(final String me, final Throwable t) {
      // Logged at error level with the stack trace, since a failure other than JposException falls
      // outside the JavaPOS contract.
      logger.error(me + " failed due to unexpected " + t, t);
      // The JposException cause must be an Exception, so an Error or other non-Exception Throwable
      // is wrapped in a new Exception that keeps it as its cause. The message uses t.getMessage(),
      // which may be null, e.g. "getState failed due to null".
      return new JposException(JposConst.JPOS_E_FAILURE, me + " failed due to " + t.getMessage(), (t instanceof Exception) ? (Exception) t : new Exception(t.getMessage(), t));
   }

   /**
    * Property getters label the call with the bare property name. The result passes through
    * debugReturnValue and is cast back to the getter's return type.
    */
   @Override
   public String getCheckHealthText() throws JposException {
      final String me = "getCheckHealthText";
      logger().debugCall(me);
      try {
         return (String) logger().debugReturnValue(me, device().getCheckHealthText());
      } catch (JposException je) {
         // JposException is caught before Throwable so that it keeps its own error code instead of
         // becoming JPOS_E_FAILURE.
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public boolean getClaimed() throws JposException {
      final String me = "getClaimed";
      logger().debugCall(me);
      try {
         // The boolean is boxed on its way into debugReturnValue and unboxed by the cast.
         return (boolean) logger().debugReturnValue(me, device().getClaimed());
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public boolean getDeviceEnabled() throws JposException {
      final String me = "getDeviceEnabled";
      logger().debugCall(me);
      try {
         return (boolean) logger().debugReturnValue(me, device().getDeviceEnabled());
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
      // Setters put the new value into me, so the call line and any failure line both show the
      // argument.
      final String me = "setDeviceEnabled(deviceEnabled=" + deviceEnabled + ")";
      logger().debugCall(me);
      try {
         device().setDeviceEnabled(deviceEnabled);
         // debugReturn runs only after the wrapped call has returned. When the call fails, only
         // the exception line appears.
         logger().debugReturn(me);
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public String getDeviceServiceDescription() throws JposException {
      final String me = "getDeviceServiceDescription";
      logger().debugCall(me);
      try {
         return (String) logger().debugReturnValue(me, device().getDeviceServiceDescription());
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public int getDeviceServiceVersion() throws JposException {
      final String me = "getDeviceServiceVersion";
      logger().debugCall(me);
      try {
         // An int result goes the same way: it is boxed into debugReturnValue and unboxed by the
         // (int) cast.
         return (int) logger().debugReturnValue(me, device().getDeviceServiceVersion());
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public boolean getFreezeEvents() throws JposException {
      final String me = "getFreezeEvents";
      logger().debugCall(me);
      try {
         return (boolean) logger().debugReturnValue(me, device().getFreezeEvents());
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public void setFreezeEvents(boolean freezeEvents) throws JposException {
      final String me = "setFreezeEvents(freezeEvents=" + freezeEvents + ")";
      logger().debugCall(me);
      try {
         device().setFreezeEvents(freezeEvents);
         logger().debugReturn(me);
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public String getPhysicalDeviceDescription() throws JposException {
      final String me = "getPhysicalDeviceDescription";
      logger().debugCall(me);
      try {
         return (String) logger().debugReturnValue(me, device().getPhysicalDeviceDescription());
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public String getPhysicalDeviceName() throws JposException {
      final String me = "getPhysicalDeviceName";
      logger().debugCall(me);
      try {
         return (String) logger().debugReturnValue(me, device().getPhysicalDeviceName());
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public int getState() throws JposException {
      final String me = "getState";
      logger().debugCall(me);
      try {
         return (int) logger().debugReturnValue(me, device().getState());
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public void claim(int timeout) throws JposException {
      // The timeout goes into the label, so a failed claim can be matched to the wait it was
      // given.
      final String me = "claim(timeout=" + timeout + ")";
      logger().debugCall(me);
      try {
         device().claim(timeout);
         logger().debugReturn(me);
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public void close() throws JposException {
      // Labels of methods without arguments end in "()", unlike the bare property names used by
      // the getters.
      final String me = "close()";
      logger().debugCall(me);
      try {
         device().close();
         logger().debugReturn(me);
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public void checkHealth(int level) throws JposException {
      final String me = "checkHealth(level=" + level + ")";
      logger().debugCall(me);
      try {
         device().checkHealth(level);
         logger().debugReturn(me);
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public void directIO(int command, int[] data, Object object) throws JposException {
      // data is shown only as "..." while object is concatenated in, so its toString is called and
      // null prints as "null".
      final String me = "directIO(command=" + command + ", ..., object=" + object + ")";
      logger().debugCall(me);
      try {
         device().directIO(command, data, object);
         logger().debugReturn(me);
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public void open(String logicalName, EventCallbacks cb) throws JposException {
      // The callbacks are shown as "..."; only the logical name is logged.
      final String me = "open(logicalName=" + logicalName + ", cb=...)";
      logger().debugCall(me);
      try {
         device().open(logicalName, cb);
         logger().debugReturn(me);
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public void release() throws JposException {
      final String me = "release()";
      logger().debugCall(me);
      try {
         device().release();
         logger().debugReturn(me);
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public void deleteInstance() throws JposException {
      final String me = "deleteInstance()";
      logger().debugCall(me);
      try {
         // deleteInstance comes from JposServiceInstance and is forwarded and logged like the
         // BaseService methods.
         device().deleteInstance();
         logger().debugReturn(me);
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public int getCapPowerReporting() throws JposException {
      final String me = "getCapPowerReporting";
      logger().debugCall(me);
      try {
         return (int) logger().debugReturnValue(me, device().getCapPowerReporting());
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public int getPowerNotify() throws JposException {
      final String me = "getPowerNotify";
      logger().debugCall(me);
      try {
         return (int) logger().debugReturnValue(me, device().getPowerNotify());
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public void setPowerNotify(int powerNotify) throws JposException {
      // The requested notify value is logged before the wrapped service checks it, so rejected
      // values show up in the failure line too.
      final String me = "setPowerNotify(powerNotify=" + powerNotify + ")";
      logger().debugCall(me);
      try {
         device().setPowerNotify(powerNotify);
         logger().debugReturn(me);
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public int getPowerState() throws JposException {
      final String me = "getPowerState";
      logger().debugCall(me);
      try {
         return (int) logger().debugReturnValue(me, device().getPowerState());
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public boolean getCapStatisticsReporting() throws JposException {
      final String me = "getCapStatisticsReporting";
      logger().debugCall(me);
      try {
         return (boolean) logger().debugReturnValue(me, device().getCapStatisticsReporting());
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public boolean getCapUpdateStatistics() throws JposException {
      final String me = "getCapUpdateStatistics";
      logger().debugCall(me);
      try {
         return (boolean) logger().debugReturnValue(me, device().getCapUpdateStatistics());
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public void resetStatistics(String statisticsBuffer) throws JposException {
      // The statistics string is logged whole as part of the call label.
      final String me = "resetStatistics(statisticsBuffer=" + statisticsBuffer + ")";
      logger().debugCall(me);
      try {
         device().resetStatistics(statisticsBuffer);
         logger().debugReturn(me);
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
      // The array's contents are not logged, either on the call or on return.
      final String me = "retrieveStatistics(...)";
      logger().debugCall(me);
      try {
         device().retrieveStatistics(statisticsBuffer);
         logger().debugReturn(me);
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public void updateStatistics(String statisticsBuffer) throws JposException {
      final String me = "updateStatistics(statisticsBuffer=" + statisticsBuffer + ")";
      logger().debugCall(me);
      try {
         device().updateStatistics(statisticsBuffer);
         logger().debugReturn(me);
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public boolean getCapCompareFirmwareVersion() throws JposException {
      final String me = "getCapCompareFirmwareVersion";
      logger().debugCall(me);
      try {
         return (boolean) logger().debugReturnValue(me, device().getCapCompareFirmwareVersion());
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public boolean getCapUpdateFirmware() throws JposException {
      final String me = "getCapUpdateFirmware";
      logger().debugCall(me);
      try {
         return (boolean) logger().debugReturnValue(me, device().getCapUpdateFirmware());
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
      // result is an output array and is left out of the label. The return line shows no value for
      // it either.
      final String me = "compareFirmwareVersion(firmwareFileName=" + firmwareFileName + ", ...)";
      logger().debugCall(me);
      try {
         device().compareFirmwareVersion(firmwareFileName, result);
         logger().debugReturn(me);
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         throw handleException(me, t);
      }
   }

   @Override
   public void updateFirmware(String firmwareFileName) throws JposException {
      // The file name is logged so that a failed firmware update shows which file was used.
      final String me = "updateFirmware(firmwareFileName=" + firmwareFileName + ")";
      logger().debugCall(me);
      try {
         device().updateFirmware(firmwareFileName);
         logger().debugReturn(me);
      } catch (JposException je) {
         throw handleException(me, je);
      } catch (Throwable t) {
         // As in every method here, an unexpected failure comes out as JPOS_E_FAILURE with the
         // label in its message.
         throw handleException(me, t);
      }
   }
}
