/*
 * Wraps a scale device adapter in a decorator that traces each call through a logger and forwards
 * it to the wrapped adapter. The public static factory method is the only way to get one, because
 * the factory constructor and the wrapper class are both private. Each wrapper method logs the
 * method name and its arguments, then delegates. On success it logs the return, or passes the
 * result through the logger and returns what the logger hands back. On failure it logs the
 * JposException or RuntimeException and rethrows that same object. The wrapper keeps no state
 * beyond the wrapped adapter and the logger, so any required call order is the wrapped adapter's.
 */
package com.wn.retail.jpos113.scale;

import com.wn.log.WNLogger;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.util.List;

import jpos.JposException;

public final class IWNScaleDeviceAdapterFactory
{
  /**
   * The private constructor keeps this holder of static members from being instantiated.
   */
  private IWNScaleDeviceAdapterFactory()
  {
  }

  /**
   * Returns a new wrapper on every call, and nothing checks whether the adapter is already
   * wrapped, so wrapping twice logs each call twice. A null adapter is not rejected here: the
   * NullPointerException appears on the first forwarded call, after its debugCall entry, and is
   * logged and rethrown as a runtime exception.
   */
  public final static IWNScaleDeviceAdapter createLoggingIWNScaleDeviceAdapter( final IWNScaleDeviceAdapter objectToBeLogged, WNLogger logger )
  {
    return new IWNScaleDeviceAdapterLogWrapper( objectToBeLogged, logger );
  }

  /**
   * Being private, the wrapper can be reached only through the IWNScaleDeviceAdapter type that the
   * factory returns.
   */
  private static final class IWNScaleDeviceAdapterLogWrapper implements IWNScaleDeviceAdapter
  {
    /**
     * Every interface method is forwarded to this adapter, with the same arguments and in the same
     * order.
     */
    private final IWNScaleDeviceAdapter objectToTrace;
    private final WNLogger logger;

    IWNScaleDeviceAdapterLogWrapper( IWNScaleDeviceAdapter objectToTrace, WNLogger logger )
    {
      this.objectToTrace = objectToTrace;
      this.logger = logger;
    }

	@Override
	public final void setWNScaleBackReference( final WNScale.BackReference reference )
    {
      // Arguments are packed into an Object array in parameter order, so the log entry lines up
      // with the signature.
      logger.debugCall( "setWNScaleBackReference", new Object[]
			{ reference } );
      try
      {
        objectToTrace.setWNScaleBackReference( reference );
        // The return is logged only after the delegate finishes normally; if the delegate throws,
        // only the catch block's entry is written.
        logger.debugReturn( "setWNScaleBackReference" );
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        // Rethrowing the caught object, not a new one, keeps its type and stack trace for the
        // caller.
        throw ex;
      }

    }

	@Override
	public final int getCapPowerReporting( )
    {
      logger.debugCall( "getCapPowerReporting", new Object[0] );
      try
      {
        // The delegate runs first, and its int is boxed into debugReturnValue, which returns
        // Object, so the cast unboxes it back to int.
        return (Integer)logger.debugReturnValue( "getCapPowerReporting", objectToTrace.getCapPowerReporting() );
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }

	@Override
	public final String physicalDeviceDescription( )
    {
      logger.debugCall( "physicalDeviceDescription", new Object[0] );
      try
      {
        return (String)logger.debugReturnValue( "physicalDeviceDescription", objectToTrace.physicalDeviceDescription() );
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }

	@Override
	public final String physicalDeviceName( )
    {
      logger.debugCall( "physicalDeviceName", new Object[0] );
      try
      {
        return (String)logger.debugReturnValue( "physicalDeviceName", objectToTrace.physicalDeviceName() );
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }

	@Override
	public final WNScaleOpenCaps open( final String logicalName, final OSServiceConfiguration deviceConfiguration ) throws JposException
    {
      logger.debugCall( "open", new Object[]
			{ logicalName,deviceConfiguration } );
      try
      {
        // JposException is a checked exception and not a RuntimeException, so the two catch blocks
        // never overlap. An Error is caught by neither block, so it passes through without being
        // logged.
        return (WNScaleOpenCaps)logger.debugReturnValue( "open", objectToTrace.open( logicalName, deviceConfiguration ) );
      } catch( JposException je )
      {
        logger.debug( "checked exception of type 'jpos.JposException' happened", je );
        throw je;
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }

	@Override
	public final void close( ) throws JposException
    {
      logger.debugCall( "close", new Object[0] );
      try
      {
        objectToTrace.close();
        logger.debugReturn( "close" );
      } catch( JposException je )
      {
        logger.debug( "checked exception of type 'jpos.JposException' happened", je );
        throw je;
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }

	@Override
	public final void claimDevice( final int timeout ) throws JposException
    {
      // The int timeout is autoboxed to an Integer to fit the Object array.
      logger.debugCall( "claimDevice", new Object[]
			{ timeout } );
      try
      {
        objectToTrace.claimDevice( timeout );
        logger.debugReturn( "claimDevice" );
      } catch( JposException je )
      {
        logger.debug( "checked exception of type 'jpos.JposException' happened", je );
        throw je;
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }

	@Override
	public final void releaseDevice( ) throws JposException
    {
      logger.debugCall( "releaseDevice", new Object[0] );
      try
      {
        objectToTrace.releaseDevice();
        logger.debugReturn( "releaseDevice" );
      } catch( JposException je )
      {
        logger.debug( "checked exception of type 'jpos.JposException' happened", je );
        throw je;
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }

	@Override
	public final WNScaleEnableCaps enableDevice( final boolean powerNotifyEnabled, final boolean statusNotifyEnabled ) throws JposException
    {
      // Both notification flags are boxed into the array in the same order the delegate receives
      // them.
      logger.debugCall( "enableDevice", new Object[]
			{ powerNotifyEnabled,statusNotifyEnabled } );
      try
      {
        // The capabilities object comes back through the logger and is cast back to its declared
        // type before it is returned.
        return (WNScaleEnableCaps)logger.debugReturnValue( "enableDevice", objectToTrace.enableDevice( powerNotifyEnabled, statusNotifyEnabled ) );
      } catch( JposException je )
      {
        logger.debug( "checked exception of type 'jpos.JposException' happened", je );
        throw je;
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }

	@Override
	public final void disableDevice( ) throws JposException
    {
      logger.debugCall( "disableDevice", new Object[0] );
      try
      {
        objectToTrace.disableDevice();
        logger.debugReturn( "disableDevice" );
      } catch( JposException je )
      {
        logger.debug( "checked exception of type 'jpos.JposException' happened", je );
        throw je;
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }

	@Override
	public final String checkHealthInternal( ) throws JposException
    {
      logger.debugCall( "checkHealthInternal", new Object[0] );
      try
      {
        // The health-check text is returned through debugReturnValue, so the report string is
        // logged as well as returned.
        return (String)logger.debugReturnValue( "checkHealthInternal", objectToTrace.checkHealthInternal() );
      } catch( JposException je )
      {
        logger.debug( "checked exception of type 'jpos.JposException' happened", je );
        throw je;
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }

	@Override
	public final String checkHealthExternal( ) throws JposException
    {
      logger.debugCall( "checkHealthExternal", new Object[0] );
      try
      {
        return (String)logger.debugReturnValue( "checkHealthExternal", objectToTrace.checkHealthExternal() );
      } catch( JposException je )
      {
        logger.debug( "checked exception of type 'jpos.JposException' happened", je );
        throw je;
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }

	@Override
	public final String checkHealthInteractive( ) throws JposException
    {
      logger.debugCall( "checkHealthInteractive", new Object[0] );
      try
      {
        return (String)logger.debugReturnValue( "checkHealthInteractive", objectToTrace.checkHealthInteractive() );
      } catch( JposException je )
      {
        logger.debug( "checked exception of type 'jpos.JposException' happened", je );
        throw je;
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }

	@Override
	public final List<DirectIOCommandDescriptor> directIO999( )
    {
      logger.debugCall( "directIO999", new Object[0] );
      try
      {
        // The cast to a generic List can check only the List type at run time, not the type of its
        // elements.
        return (List<DirectIOCommandDescriptor>)logger.debugReturnValue( "directIO999", objectToTrace.directIO999() );
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }

	@Override
	public final void directIO( final int command, final int[] data, final Object obj ) throws JposException
    {
      // The data array and the object are passed by reference both to the log call and to the
      // delegate, and neither is copied. Anything the delegate writes into data therefore reaches
      // the caller.
      logger.debugCall( "directIO", new Object[]
			{ command,data,obj } );
      try
      {
        objectToTrace.directIO( command, data, obj );
        logger.debugReturn( "directIO" );
      } catch( JposException je )
      {
        logger.debug( "checked exception of type 'jpos.JposException' happened", je );
        throw je;
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }

	/**
	 * abortProcessing declares no checked exception, so only runtime exceptions are logged and
	 * rethrown here.
	 */
	@Override
	public final void abortProcessing( )
    {
      logger.debugCall( "abortProcessing", new Object[0] );
      try
      {
        objectToTrace.abortProcessing();
        logger.debugReturn( "abortProcessing" );
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }

	@Override
	public final void clearDisplay( ) throws JposException
    {
      logger.debugCall( "clearDisplay", new Object[0] );
      try
      {
        objectToTrace.clearDisplay();
        logger.debugReturn( "clearDisplay" );
      } catch( JposException je )
      {
        logger.debug( "checked exception of type 'jpos.JposException' happened", je );
        throw je;
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }

	@Override
	public final void displayText( final String data ) throws JposException
    {
      logger.debugCall( "displayText", new Object[]
			{ data } );
      try
      {
        objectToTrace.displayText( data );
        logger.debugReturn( "displayText" );
      } catch( JposException je )
      {
        logger.debug( "checked exception of type 'jpos.JposException' happened", je );
        throw je;
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }

	@Override
	public final void zeroScale( ) throws JposException
    {
      logger.debugCall( "zeroScale", new Object[0] );
      try
      {
        objectToTrace.zeroScale();
        logger.debugReturn( "zeroScale" );
      } catch( JposException je )
      {
        logger.debug( "checked exception of type 'jpos.JposException' happened", je );
        throw je;
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }

	@Override
	public final WNScale.ReadWeightResult readWeight( final int timeout, final boolean zeroValid, final long unitPrice, final int tareWeight )
			throws JposException
    {
      // The long unitPrice and the int and boolean arguments are boxed in signature order, so the
      // log entry mirrors the delegate call below.
      logger.debugCall( "readWeight", new Object[]
			{ timeout,zeroValid,unitPrice,tareWeight } );
      try
      {
        // The weight result is logged as it passes through and is cast back from Object to
        // WNScale.ReadWeightResult.
        return (WNScale.ReadWeightResult)logger.debugReturnValue( "readWeight", objectToTrace.readWeight( timeout, zeroValid, unitPrice, tareWeight ) );
      } catch( JposException je )
      {
        logger.debug( "checked exception of type 'jpos.JposException' happened", je );
        throw je;
      } catch( RuntimeException ex )
      {
        logger.debug( "runtime exception happened", ex );
        throw ex;
      }

    }
  }
}
