package com.wn.retail.jpos113.scale;

import com.wn.logger.annotation.WithLogWrapper;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.util.List;

import jpos.JposException;

/**
 * IWNScaleDeviceAdapterFactory's log wrapper implements this interface, so a method added here
 * does not compile until it is also forwarded there. Methods without a throws clause can fail only
 * with runtime exceptions, and the wrapper logs only those for them.
 */
@WithLogWrapper
public interface IWNScaleDeviceAdapter
{
  // BackReference, which may be used to call back to the 'control'
  void setWNScaleBackReference(WNScale.BackReference backReference);

  // read CapPowerReporting
  int getCapPowerReporting();

  // read physical device name and description
  String physicalDeviceDescription();
  /**
   * Both name getters are plain values that the wrapper logs as return values.
   */
  String physicalDeviceName();

  // open device resources
  WNScaleOpenCaps open( String logicalName, OSServiceConfiguration deviceConfig ) throws JposException;

  // close device resources
  void close() throws JposException;


  // claim device resources
  void claimDevice( int timeout ) throws JposException;

  // release previously claimed device resources
  void releaseDevice() throws JposException;


  // enable device processing
  WNScaleEnableCaps enableDevice( boolean powerNotifyEnabled, boolean statusNotifyEnabled )throws JposException;

  // disable device processing
  void disableDevice() throws JposException;

  // health check
  String checkHealthInternal() throws JposException;
  String checkHealthExternal() throws JposException;
  String checkHealthInteractive() throws JposException;

  // direct io
  List<DirectIOCommandDescriptor> directIO999();
  void directIO( int command, int[] data, Object object ) throws JposException;

  // abort device operation
  void abortProcessing();

  // clear display
  void clearDisplay() throws JposException;

  // display text
  void displayText( String data ) throws JposException;

  // zero scale
  void zeroScale() throws JposException;

  // read weight (use given property values)
  WNScale.ReadWeightResult readWeight( int timeout, boolean zeroValid, long unitPrice, int tareWeight ) throws JposException;
}
