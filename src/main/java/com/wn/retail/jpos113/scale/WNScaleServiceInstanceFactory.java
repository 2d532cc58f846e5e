/*
 * Builds the Device Service that the JavaPOS loader asks for when a scale with a given logical
 * name is opened. The device adapter is created from the JposEntry, and the WNScale is built on
 * top of it. When debug logging is enabled on the logger named after the logical name, both the
 * adapter and the WNScale are wrapped in logging decorators; otherwise the bare WNScale is
 * returned. Any failure during creation is logged and rethrown as a JposException with
 * JPOS_E_NOSERVICE. LoggedWNScale forwards each method it overrides to the wrapped WNScale,
 * logging the call, the outcome and any exception.
 */
package com.wn.retail.jpos113.scale;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos.JposConstString;
import com.wn.retail.jpos113.ALoggedBaseService;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.WNCommonDevice;

import java.util.Arrays;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.loader.JposServiceLoader;
import jpos.loader.JposServiceManager;
import jpos.services.ScaleService113;

/**
 * Holds no state, so every createInstance call builds a fresh adapter and WNScale that are
 * independent of earlier calls.
 */
public final class WNScaleServiceInstanceFactory implements JposServiceInstanceFactory {

   /**
    * Creates an instance of {@link WNScale}
    *
    * @see JposServiceInstanceFactory#createInstance(String, JposEntry)
    */
   @Override
   public final JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
      // The logger name comes from buildDSLoggerBaseName, so logical name "Scale1" gives
      // "Scale.Scale1.DS". The same base name is used for the adapter logger below, which keeps
      // all output for one opened device under one name.
      final WNLogger log = WNLoggerFactory.getLogger(buildDSLoggerBaseName(logicalName), WNScale.class.getSimpleName());
      log.debug("trying to create Device Service instance of %s for logical open name '%s'", WNScale.class.getName(), logicalName);

      // set the device configuration's entry registry
      final JposServiceManager jposServiceManager = JposServiceLoader.getManager();
      // The loader's entry registry is handed to OSServiceConfiguration before the adapter or the
      // WNScale is built inside the try block below.
      OSServiceConfiguration.setEntryRegistry(jposServiceManager.getEntryRegistry());

      // create device adapter
      JposServiceInstance serviceInstance = null;

      // Catching Throwable rather than Exception means Errors raised while building the adapter or
      // the service also reach the caller as a JposException.
      try {
         // The concrete adapter is chosen from the JposEntry and returned typed as
         // IWNScaleDeviceAdapter.
         IWNScaleDeviceAdapter deviceAdapter = WNCommonDevice.Util.instantiateDeviceAdapter(IWNScaleDeviceAdapter.class, entry);

         // The debug level is checked only here, at creation time. Raising or lowering the log
         // level later neither adds nor removes this adapter wrapper or the LoggedWNScale wrapper
         // below.
         if (log.isDebugEnabled()) {
            final WNLogger adapterLogger = WNLoggerFactory.getLogger(buildDSLoggerBaseName(logicalName),IWNScaleDeviceAdapter.class.getSimpleName());
            // The logging adapter replaces the plain one in the local variable, so the WNScale
            // built next sends its adapter calls through it.
            deviceAdapter = IWNScaleDeviceAdapterFactory.createLoggingIWNScaleDeviceAdapter(deviceAdapter, adapterLogger);
         }

         // WNScale receives whichever adapter was chosen above, together with the service logger.
         final WNScale scale = new WNScale(deviceAdapter, log);

         // create and return the Device Service instance
         // wrap instance to enable logging of jpos calls
         if (log.isDebugEnabled()) {
            // LoggedWNScale sits in front of the WNScale, so calls from the application are logged
            // before they reach the device logic.
            serviceInstance = new LoggedWNScale(scale, log);
         } else {
            serviceInstance = scale;
         }
      } catch (final Throwable t) {
         // The original Throwable is logged here with its stack trace, before it is converted.
         log.error("exception caught during Device Servcie instance creation: " + t.getMessage(), t);

         final String msg = "create service instance with logicalName '" + logicalName + "' failed dut to " + t.getMessage();
         // The JposException constructor used here takes an Exception as cause. An Exception is
         // passed through unchanged, while an Error or other Throwable is wrapped in a new
         // Exception that keeps its message and keeps it as the cause.
         final JposException je = new JposException(JposConst.JPOS_E_NOSERVICE, msg, (t instanceof Exception) ? (Exception) t : new Exception(t.getMessage(), t));
         // The converted exception is logged as well, so the log shows both the root failure and
         // the JposException the loader receives.
         log.error("follow up JposException: ", je);
         throw je;
      }

      log.debug("instance of %s for logical open name '%s' successfully created", WNScale.class.getName(), logicalName);
      // When debug logging is off this is the plain WNScale; otherwise it is the LoggedWNScale
      // wrapper.
      return serviceInstance;
   }

   /**
    * Produces the base logger name for one logical device, for example "Scale.Front.DS" for
    * logical name "Front". A null logical name gives "Scale.null.DS", because String.format prints
    * null that way.
    */
   protected static String buildDSLoggerBaseName(final String logicalName) {
      return String.format("Scale.%s.DS", logicalName);
   }

   /**
    * Logging decorator for WNScale. device(), logger() and handleException come from
    * ALoggedBaseService. Each override uses the same pattern: build a label, log the call,
    * delegate to the device, log the return, and on failure throw whatever handleException
    * returns.
    */
   private static final class LoggedWNScale extends ALoggedBaseService<WNScale> implements ScaleService113 {

      private LoggedWNScale(final WNScale device, final WNLogger logger) {
         super(device, logger);
      }

      @Override
      public boolean getCapStatusUpdate() throws JposException {
         // The label names the method and is passed to every log call and to handleException, so
         // entry, return and error lines for one call can be matched.
         final String me = "getCapStatusUpdate";
         logger().debugCall(me);
         try {
            // The result goes through debugReturnValue and is cast back to boolean, so the caller
            // receives the value that was logged.
            return (boolean) logger().debugReturnValue(me, device().getCapStatusUpdate());
         } catch (JposException je) {
            // JposException is caught first so that it reaches its own handleException overload.
            // The catch below handles only other throwables.
            throw handleException(me, je);
         } catch (Throwable t) {
            // Unchecked exceptions and Errors from the device are also passed to handleException.
            // Its result is thrown, so this method never returns normally after a failure.
            throw handleException(me, t);
         }

      }

      @Override
      public int getScaleLiveWeight() throws JposException {
         final String me = "getScaleLiveWeight";
         logger().debugCall(me);
         try {
            return (int) logger().debugReturnValue(me, device().getScaleLiveWeight());
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public int getStatusNotify() throws JposException {
         final String me = "getStatusNotify";
         logger().debugCall(me);
         try {
            // The value is held in a local here, so that the log line can show its symbolic name
            // from JposConstString instead of the raw int.
            final int ret = device().getStatusNotify();
            logger().debug(me + "() returns " + JposConstString.Scale.statusNotify(ret));
            return ret;
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public void setStatusNotify(int statusNotify) throws JposException {
         // For setters the label includes the argument, rendered symbolically here, so the entry
         // line and the return line both show what was set.
         final String me = "setStatusNotify(statusNotify=" + JposConstString.Scale.statusNotify(statusNotify) + ")";
         logger().debugCall(me);
         try {
            device().setStatusNotify(statusNotify);
            // The return line is written only when the device call completes; a failure goes
            // through handleException instead.
            logger().debugReturn(me);
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public boolean getCapDisplayText() throws JposException {
         final String me = "getCapDisplayText";
         logger().debugCall(me);
         try {
            return (boolean) logger().debugReturnValue(me, device().getCapDisplayText());
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public boolean getCapPriceCalculating() throws JposException {
         final String me = "getCapPriceCalculating";
         logger().debugCall(me);
         try {
            return (boolean) logger().debugReturnValue(me, device().getCapPriceCalculating());
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public boolean getCapTareWeight() throws JposException {
         final String me = "getCapTareWeight";
         logger().debugCall(me);
         try {
            return (boolean) logger().debugReturnValue(me, device().getCapTareWeight());
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public boolean getCapZeroScale() throws JposException {
         final String me = "getCapZeroScale";
         logger().debugCall(me);
         try {
            return (boolean) logger().debugReturnValue(me, device().getCapZeroScale());
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public boolean getAsyncMode() throws JposException {
         final String me = "getAsyncMode";
         logger().debugCall(me);
         try {
            return (boolean) logger().debugReturnValue(me, device().getAsyncMode());
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public void setAsyncMode(boolean asyncMode) throws JposException {
         // The boolean is appended as "true" or "false", so the label reads for example
         // "setAsyncMode(asyncMode=true)".
         final String me = "setAsyncMode(asyncMode=" + asyncMode + ")";
         logger().debugCall(me);
         try {
            device().setAsyncMode(asyncMode);
            logger().debugReturn(me);
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public boolean getAutoDisable() throws JposException {
         final String me = "getAutoDisable";
         logger().debugCall(me);
         try {
            return (boolean) logger().debugReturnValue(me, device().getAutoDisable());
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public void setAutoDisable(boolean autoDisable) throws JposException {
         final String me = "setAutoDisable(autoDisable=" + autoDisable + ")";
         logger().debugCall(me);
         try {
            device().setAutoDisable(autoDisable);
            logger().debugReturn(me);
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public int getDataCount() throws JposException {
         final String me = "getDataCount";
         logger().debugCall(me);
         try {
            // An int result is cast back from what debugReturnValue returns, the same way the
            // boolean getters do.
            return (int) logger().debugReturnValue(me, device().getDataCount());
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public boolean getDataEventEnabled() throws JposException {
         final String me = "getDataEventEnabled";
         logger().debugCall(me);
         try {
            return (boolean) logger().debugReturnValue(me, device().getDataEventEnabled());
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
         final String me = "setDataEventEnabled(dataEventEnabled=" + dataEventEnabled + ")";
         logger().debugCall(me);
         try {
            device().setDataEventEnabled(dataEventEnabled);
            logger().debugReturn(me);
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public int getMaxDisplayTextChars() throws JposException {
         final String me = "getMaxDisplayTextChars";
         logger().debugCall(me);
         try {
            return (int) logger().debugReturnValue(me, device().getMaxDisplayTextChars());
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public long getSalesPrice() throws JposException {
         final String me = "getSalesPrice";
         logger().debugCall(me);
         try {
            // The price getters return long and are cast back to long after logging.
            return (long) logger().debugReturnValue(me, device().getSalesPrice());
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public int getTareWeight() throws JposException {
         final String me = "getTareWeight";
         logger().debugCall(me);
         try {
            return (int) logger().debugReturnValue(me, device().getTareWeight());
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public void setTareWeight(int tareWeight) throws JposException {
         // The tare weight is logged exactly as passed, before the device sees it or rejects it.
         final String me = "setTareWeight(tareWeight=" + tareWeight + ")";
         logger().debugCall(me);
         try {
            device().setTareWeight(tareWeight);
            logger().debugReturn(me);
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public long getUnitPrice() throws JposException {
         final String me = "getUnitPrice";
         logger().debugCall(me);
         try {
            return (long) logger().debugReturnValue(me, device().getUnitPrice());
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public void setUnitPrice(long unitPrice) throws JposException {
         final String me = "setUnitPrice(unitPrice=" + unitPrice + ")";
         logger().debugCall(me);
         try {
            device().setUnitPrice(unitPrice);
            logger().debugReturn(me);
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public void clearInput() throws JposException {
         final String me = "clearInput()";
         logger().debugCall(me);
         try {
            device().clearInput();
            logger().debugReturn(me);
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public void displayText(String data) throws JposException {
         // The text is put into the label as given, so a null argument is logged as "null" and the
         // null value is still passed on to the device.
         final String me = "displayText(data=" + data + ")";
         logger().debugCall(me);
         try {
            device().displayText(data);
            logger().debugReturn(me);
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public void zeroScale() throws JposException {
         final String me = "zeroScale()";
         logger().debugCall(me);
         try {
            device().zeroScale();
            logger().debugReturn(me);
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public boolean getCapDisplay() throws JposException {
         final String me = "getCapDisplay";
         logger().debugCall(me);
         try {
            return (boolean) logger().debugReturnValue(me, device().getCapDisplay());
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public int getMaximumWeight() throws JposException {
         final String me = "getMaximumWeight";
         logger().debugCall(me);
         try {
            return (int) logger().debugReturnValue(me, device().getMaximumWeight());
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public int getWeightUnit() throws JposException {
         final String me = "getWeightUnit";
         logger().debugCall(me);
         try {
            // Like getStatusNotify, the return value is kept in a local so that the weight unit
            // can be logged by its symbolic name.
            final int ret = device().getWeightUnit();
            // This getter logs its result through debugReturn with a prepared text, not through
            // debugReturnValue.
            logger().debugReturn(me + ", returns " + JposConstString.Scale.weightUnit(ret));
            return ret;
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public void readWeight(int[] weightData, int timeout) throws JposException {
         // weightData is an output array that the device fills, so only the timeout appears on the
         // entry line and the array contents are logged after the call.
         final String me = "readWeight(..., timeout=" + timeout + ")";
         logger().debugCall(me);
         try {
            device().readWeight(weightData, timeout);
            // Arrays.toString shows what the device wrote, for example "[1250]" for a one-element
            // array, or "null" when the caller passed no array. When the call fails, the array is
            // not logged.
            logger().debugReturn(me + ", weightData=" + Arrays.toString(weightData));
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public boolean getZeroValid() throws JposException {
         final String me = "getZeroValid";
         logger().debugCall(me);
         try {
            return (boolean) logger().debugReturnValue(me, device().getZeroValid());
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

      @Override
      public void setZeroValid(boolean zeroValid) throws JposException {
         final String me = "setZeroValid(zeroValid=" + zeroValid + ")";
         logger().debugCall(me);
         try {
            device().setZeroValid(zeroValid);
            logger().debugReturn(me);
         } catch (JposException je) {
            throw handleException(me, je);
         } catch (Throwable t) {
            throw handleException(me, t);
         }

      }

   } /* inner class LoggedWNScale */

}
