/*
 * Stand-in for the DCAL device layer: no scale hardware is attached to this machine. This is the
 * device interface that the scale adapters talk to; TraceRetailDevice hands out a simulated scale
 * that implements it.
 */
package com.wn.retail.jpos113.dcal;

import jpos.JposException;

public interface IRetailDevice {

	void addEventListener(DCALEventListener listener) throws JposException;

	void removeEventListener(DCALEventListener listener) throws JposException;

	void close() throws JposException;

	void claim(int timeout) throws JposException;

	void release() throws JposException;

	/** Starts input; the present power status reaches the listeners before this returns. */
	void enable() throws JposException;

	void disable() throws JposException;

	boolean isEnabled();

	boolean isClaimed();

	/** 0: device description, 1: port description. */
	String getDescription(int index) throws JposException;

	void ioControl(String command, Object data) throws JposException;

	void write(byte[] data, int offset, int length, int timeout) throws JposException;
}
