package com.wn.retail.jpos113.scale;

public final class TimeoutCalculator
{
  private static final long TIMEOUT = -1;

  // maximum wait time between checks
  private final long maxWaitTime;
  // stop time, based on constructor parameters
  private final long stopTime;
  // last remaining time info (to detect system time shift)
  private long lastRemainingTime = 0;
  // time out flag
  private boolean isTimeout = false;

  public TimeoutCalculator( long timeout, long maxWaitTime )
  {
    // A timeout of zero or less becomes 1 ms, so it expires almost immediately.
    this.stopTime = System.currentTimeMillis() + positiveTimeout( timeout );
    this.maxWaitTime = maxWaitTime;
    lastRemainingTime = positiveTimeout( timeout );
  }

  public TimeoutCalculator( long timeout )
  {
    this( timeout, Long.MAX_VALUE );
  }

  // make sure the wait time is > 0
  private static long positiveTimeout( long timeout )
  {
    return timeout > 0 ? timeout : 1;
  }
  
  public boolean isTimeout()
  {
    return isTimeout;
  }

  public long getNextTimeout()
  {
    long remainingTime = stopTime - System.currentTimeMillis();

    // If the remaining time grows, the system clock went backwards. This is treated as a timeout,
    // the same as reaching the stop time.
    if( (remainingTime <= 0) || (remainingTime > lastRemainingTime) )
    {
      remainingTime = TIMEOUT;
    } else
    {
      lastRemainingTime = remainingTime;

      if( remainingTime > maxWaitTime )
      {
        remainingTime = maxWaitTime;
      }

    }
    // detect timeout
    if( remainingTime <= 0 )
    {
      isTimeout = true;
    }

    // Never returns less than 1. For example, with timeout 500 and maxWaitTime 100, after 150 ms
    // this returns 100. Once timed out, it returns 1 and sets isTimeout.
    return positiveTimeout( remainingTime );
  }
}
