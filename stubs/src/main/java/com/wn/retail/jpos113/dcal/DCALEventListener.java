/*
 * Stand-in for the DCAL device layer: no scale hardware is attached to this machine. A simulated
 * device calls these from its own thread, except for the power status that enable() reports.
 */
package com.wn.retail.jpos113.dcal;

public interface DCALEventListener {

	void inputAvailable(byte[] data, int length);

	void errorOccurred(int errorCode, int errorCodeExtended, String errorText);

	void statusUpdateOccurred(int status);
}
