/*
 * Stand-in for the DCAL device layer: no scale hardware is attached to this machine. Hands out a
 * simulated scale of the kind that the logical name's JCL entry names in its prop "simulatedScale"
 * (USBHIDPOS or NCRSecurity); its load comes from the file named by the prop "platterFile".
 */
package com.wn.retail.jpos113.dcal;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

public final class TraceRetailDevice {

	private static final String PREFIX = "Scale.";

	private TraceRetailDevice() {
	}

	public static IRetailDevice instanciateRetailDevice(String deviceName, String traceName) throws JposException {
		if (deviceName == null || !deviceName.startsWith(PREFIX)) {
			throw new JposException(JposConst.JPOS_E_NOEXIST, "unknown device " + deviceName);
		}
		final String logicalName = deviceName.substring(PREFIX.length());
		final JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName);
		if (entry == null) {
			throw new JposException(JposConst.JPOS_E_NOEXIST, "no JCL entry for " + logicalName);
		}
		final String kind = stringProp(entry, "simulatedScale");
		final String platterFile = stringProp(entry, "platterFile");
		final String threadName = traceName + " " + deviceName;
		if ("USBHIDPOS".equals(kind)) {
			return new SimulatedUSBHIDPOSScale(platterFile, threadName);
		}
		if ("NCRSecurity".equals(kind)) {
			return new SimulatedNCRSecurityScale(platterFile, threadName);
		}
		throw new JposException(JposConst.JPOS_E_NOEXIST, "unknown simulatedScale " + kind + " for " + logicalName);
	}

	private static String stringProp(JposEntry entry, String name) throws JposException {
		final Object value = entry.getPropertyValue(name);
		if (!(value instanceof String) || ((String) value).isEmpty()) {
			throw new JposException(JposConst.JPOS_E_NOEXIST, "JCL entry lacks the String prop " + name);
		}
		return (String) value;
	}
}
