/*
 * Turns a stream of raw weight readings into a current weight and a stable flag, and lets callers
 * block until a suitable value exists. Readings enter through addCurrentWeight, newest first. A
 * Calculator thread, started by start() and ended by stop(), recomputes on every wake-up and at
 * least once per configured interval. It averages the readings that are still recent, drops older
 * ones, and publishes the result under syncStatus. getStableWeight and getCurrentWeight wait on
 * that monitor. Going offline, an error set through setException, or abortWaiting make them throw
 * instead.
 */
package com.wn.retail.jpos113.scale;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jpos.JposConst;
import jpos.JposException;

public final class WeightProcessor {

   /**
    * A raw reading stamped with the time it was created, which processWeights uses to judge its
    * age.
    */
   private static final class Weight {
      private final long value;
      private final long time;

      private Weight(final long value) {
         this.value = value;
         this.time = System.currentTimeMillis();
      }
   }

   /**
    * Readings are kept newest first, so the scan in processWeights can stop at the first reading
    * that is too old. The list is guarded by its own monitor.
    */
   private final List<Weight> weightList = new ArrayList<>();
   private final Object syncStartStop = new Object();
   private final WNLogger logger;

   /**
    * Null while no thread is running. start() and stop() change it under syncStartStop, while
    * reset() and addCurrentWeight read it without that lock.
    */
   private Calculator calculator = null;

   /**
    * Defaults, in milliseconds: 10000 for the join in stop(), 100 for the calculator interval and
    * 1000 for the history window. The maximum deviation defaults to 2000, in the same units as the
    * readings.
    */
   private final long confCalculatorJoinTime;
   private final long confProcessorInterval;
   private final long confMaxHistory;
   private final int confMaxDeviation;

   public WeightProcessor(final WNLogger logger, final OSServiceConfiguration deviceConfiguration) {
      this.logger = logger;

      // read WeightProcessor configuration values
      this.confCalculatorJoinTime = deviceConfiguration.getOptionalValue("WeightProcessor.close.latency", 10000);
      this.confProcessorInterval = deviceConfiguration.getOptionalValue("WeightProcessor.calculator.intervall", 100);
      this.confMaxHistory = deviceConfiguration.getOptionalValue("WeightProcessor.max.history", 1000);
      this.confMaxDeviation = deviceConfiguration.getOptionalValue("WeightProcessor.max.deviation", 2000);
   }

   /**
    * The list is cleared before the thread starts. A second start() while a thread is running only
    * clears the list and does not start another thread.
    */
   public void start() {
      reset();
      synchronized (syncStartStop) {
         if (calculator == null) {
            calculator = new Calculator();
            calculator.start();
         }
      }
   }

   /**
    * The stop flag is set and the thread is woken, so it does not sleep out its interval, then
    * joined for at most confCalculatorJoinTime. If the thread is still alive after that, a warning
    * is logged and the reference is dropped anyway.
    */
   public void stop() {
      synchronized (syncStartStop) {
         if (calculator != null) {
            calculator.shouldFinish = true;
            calculator.wakeUp();
            try {
               calculator.join(confCalculatorJoinTime);
            } catch (final InterruptedException e) {
               Thread.currentThread().interrupt();
            }
            if (calculator.isAlive()) {
               logger.warn("WeightProcessor.stop() failed to join calculator");
            }
            calculator = null;
         }
      }
      // The field is already null here, so reset only clears the list and wakes no thread.
      reset();
   }

   public void reset() {
      synchronized (weightList) {
         weightList.clear();
      }
      final Calculator c = calculator; // stop() may clear the field meanwhile
      if (c != null) {
         c.wakeUp();
      }
   }

   public void addCurrentWeight(final long value) {
      // A new reading clears any earlier error, so waiters stop failing on it as soon as data
      // flows again.
      setException(null);

      synchronized (weightList) {
         weightList.add(0, new Weight(value));
      }
      final Calculator c = calculator; // stop() may clear the field meanwhile
      if (c != null) {
         c.wakeUp();
      }
   }


   /**
    * Written under syncStatus and declared volatile. getWeight reads them while holding that
    * monitor.
    */
   private volatile boolean isAborted = false;
   private volatile boolean statusIsOnline = false;
   private volatile JposException statusException = null;
   private volatile boolean statusIsWeightStable = false;
   private volatile Long statusCurrentWeight = null;

   private final Object syncStatus = new Object();

   public void setOnline(final boolean isOnline) {
      synchronized (syncStatus) {
         statusIsOnline = isOnline;

         // getWeight throws at once while the device is offline, so callers only wait while it is
         // online. Only the switch to offline therefore needs to wake them.
         if (!isOnline) {
            syncStatus.notifyAll();
         }
      }
   }

   public void setException(final JposException je) {
      synchronized (syncStatus) {
         statusException = je;

         if (je != null) {
            syncStatus.notifyAll();
         }
      }
   }

   /**
    * getWeight clears isAborted on entry, so an abort only affects calls that are already waiting,
    * not later ones.
    */
   public void abortWaiting() {
      synchronized (syncStatus) {
         isAborted = true;
         syncStatus.notifyAll();
      }
   }

   public int getStableWeight(int timeout) throws JposException {
      long value = getWeight(timeout, true);
      // The average is computed as a long, so readings beyond the int range are rejected here
      // instead of being truncated by the cast.
      if ((value < Integer.MIN_VALUE) || (value > Integer.MAX_VALUE)) {
         throw new JposException(JposConst.JPOS_E_FAILURE, "weight is out of Integer range");
      }
      return (int) value;
   }

   public int getCurrentWeight(int timeout) throws JposException {
      final long value = getWeight(timeout, false);
      if ((value < Integer.MIN_VALUE) || (value > Integer.MAX_VALUE)) {
         throw new JposException(JposConst.JPOS_E_FAILURE, "weight is out of Integer range");
      }
      return (int) value;
   }

   /**
    * A timeout of -1 becomes Integer.MAX_VALUE ms. Zero or any other negative value becomes 1 ms,
    * so timeout 0 means one check plus at most a 1 ms wait.
    */
   private long getWeight(int timeout, final boolean stableWeightsOnly) throws JposException {
      // between 0 and Integer.MAX_VALUE, -1=infinite timeout
      if (timeout == -1) {
         timeout = Integer.MAX_VALUE;
      } else if (timeout <= 0) {
         timeout = 1;
      }

      synchronized (syncStatus) {
         isAborted = false;
         final long stopTime = System.currentTimeMillis() + timeout;
         long lastRemainingTime = timeout;
         boolean timeoutElapsed = false;

         // Each pass checks abort, offline and stored error before the weight, so these win over
         // an available weight.
         while (!timeoutElapsed) {
            if (isAborted) {
               throw new JposException(JposConst.JPOS_E_FAILURE, "operation has been aborted");
            }
            if (!statusIsOnline) {
               throw new JposException(JposConst.JPOS_E_OFFLINE, "device is offline");
            }
            if (statusException != null) {
               throw statusException;
            }
            if (statusCurrentWeight != null) {
               // When a stable weight is requested but the current one is not stable, the loop
               // waits for the next publish.
               if (stableWeightsOnly && statusIsWeightStable) {
                  return statusCurrentWeight;
               } else if (!stableWeightsOnly) {
                  return statusCurrentWeight;
               }
            }

            final long remainingTime = stopTime - System.currentTimeMillis();
            // A remaining time that grows means the clock moved backwards; this is treated as
            // elapsed so the wait cannot stretch indefinitely.
            if ((remainingTime <= 0) || (remainingTime > lastRemainingTime)) {
               timeoutElapsed = true;
            } else {
               lastRemainingTime = remainingTime;
               try {
                  syncStatus.wait(remainingTime);
               } catch (final InterruptedException e) {
                  // every further wait would throw at once, so the call ends here
                  Thread.currentThread().interrupt();
                  throw new JposException(JposConst.JPOS_E_FAILURE, "waiting for weight was interrupted");
               }
            }
         }
      }

      // Reached only after the timeout, with the message naming whether a stable weight was
      // requested.
      throw new JposException(JposConst.JPOS_E_TIMEOUT, "no " + (stableWeightsOnly ? "stable " : "") + "weight available");
   }

   private final class Calculator extends Thread {

      private volatile boolean shouldFinish = false;
      private final Object syncWait = new Object();

      @Override
      public void run() {
         // shouldFinish is checked once per cycle, so stop() waits at most one processing pass.
         while (!shouldFinish) {
            try {
               // processWeights runs while syncWait is held, so a wakeUp issued during a pass
               // blocks until wait() releases the monitor. That notify is therefore not lost.
               synchronized (syncWait) {
                  processWeights();
                  try {
                     syncWait.wait(confProcessorInterval);
                  } catch (final InterruptedException e) {
                     Thread.currentThread().interrupt();
                  }
               }
            } catch (final Throwable t) {
               // Any failure in a pass is logged and the loop continues with the next cycle.
               logger.error("WeightProcessor caught unexpected exception: " + t.getMessage(), t);
            }
         }
      }

      private void wakeUp() {
         synchronized (syncWait) {
            syncWait.notifyAll();
         }
      }

      private void processWeights() {
         synchronized (weightList) {
            final long tNow = System.currentTimeMillis();
            long count = 0;
            long sum = 0;
            long min = Integer.MAX_VALUE;
            long max = Integer.MIN_VALUE;
            for (int i = 0; i < weightList.size(); ++i) {
               final Weight w = weightList.get(i);
               final long tDelta = tNow - w.time;
               // Because the list is newest first, the first reading older than confMaxHistory, or
               // with a time in the future, ends the scan; every later entry is older.
               if ((tDelta < 0) || (tDelta > confMaxHistory)) {
                  break;
               }
               if (w.value < min) {
                  min = w.value;
               }
               if (w.value > max) {
                  max = w.value;
               }
               sum += w.value;
               ++count;
            }

            // Removes everything from the first rejected reading onward, so the list holds only
            // the readings counted above.
            while (weightList.size() > count) {
               weightList.remove((int) count);
            }
            boolean isWeightStable = false;
            Long calculatedWeight = null;
            if (count > 0) {
               // Example: readings 1000, 1003 and 1005 give sum 3008, count 3 and average 1002,
               // using integer division. The largest distance is max(2, 3) = 3, which is below
               // 2000, so the weight counts as stable. With no readings the weight stays null and
               // unstable.
               final long weight = sum / count;
               final long abweichung = Math.max(Math.abs(weight - min), Math.abs(max - weight));
               isWeightStable = abweichung < confMaxDeviation;
               calculatedWeight = weight;
            }

            // syncStatus is taken inside the weightList lock here; no other method nests these two
            // locks.
            synchronized (syncStatus) {
               if ((statusIsWeightStable != isWeightStable) || !Objects.equals(statusCurrentWeight, calculatedWeight)) {
                  logger.debug("WeightProcessor got weight update = %d, isStable = %b", calculatedWeight, isWeightStable);
                  statusIsWeightStable = isWeightStable;
                  statusCurrentWeight = calculatedWeight;
               }
               // Waiters are notified on every pass, even without a change, so each of them
               // re-checks its conditions at least once per interval.
               syncStatus.notifyAll();
            }
         }
      }
   } /* class Calculator */

}
