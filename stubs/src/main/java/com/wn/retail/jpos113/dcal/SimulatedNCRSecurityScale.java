/*
 * Stand-in for an NCR security scale behind the DCAL device layer: no scale is attached to this
 * machine. Each write() carries a text request between 0x0A and 0x0D; the thread answers it at
 * once with 0x0A text 0x0D in the form the security scale adapter's response patterns expect.
 * The load is given in raw counts: grams * 1000 * 100 / 853 plus a fixed dead load.
 */
package com.wn.retail.jpos113.dcal;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

import jpos.JposConst;
import jpos.JposException;

final class SimulatedNCRSecurityScale extends SimulatedScale {

	private static final long DEAD_LOAD = 40000;

	private final ArrayDeque<String> requests = new ArrayDeque<>(); // guarded by itself
	private long zero = DEAD_LOAD; // used by the thread only

	SimulatedNCRSecurityScale(String platterFile, String threadName) {
		super(platterFile, threadName, JposConst.JPOS_PS_ONLINE, JposConst.JPOS_PS_OFFLINE);
	}

	@Override
	String deviceDescription() {
		return "NCR USB Security Scale";
	}

	@Override
	public void ioControl(String command, Object data) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "unsupported ioControl " + command);
	}

	@Override
	public void write(byte[] data, int offset, int length, int timeout) throws JposException {
		checkOpen();
		if (!isEnabled()) {
			throw new JposException(JposConst.JPOS_E_DISABLED, "device not enabled");
		}
		int start = offset;
		while (start < offset + length && data[start] != 0x0A) {
			start++;
		}
		int end = start + 1;
		while (end < offset + length && data[end] != 0x0D) {
			end++;
		}
		if (end >= offset + length) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "no request between 0x0A and 0x0D");
		}
		synchronized (requests) {
			requests.add(new String(data, start + 1, end - start - 1, StandardCharsets.US_ASCII));
		}
		wakeUp();
	}

	@Override
	public void disable() throws JposException {
		super.disable();
		synchronized (requests) {
			requests.clear();
		}
	}

	@Override
	void tick() {
	}

	@Override
	void serve() {
		while (true) {
			final String request;
			synchronized (requests) {
				request = requests.poll();
			}
			if (request == null) {
				return;
			}
			final String reply = isOnline() ? reply(request) : null;
			if (reply != null) {
				fireInput(("\n" + reply + "\r").getBytes(StandardCharsets.US_ASCII));
			}
		}
	}

	private String reply(String request) {
		final long load = DEAD_LOAD + grams() * 1000L * 100L / 853L;
		switch (request) {
		case "1":
			return "01(FirmwareVersion)=1.07";
		case "2":
			return "02(BootLoaderVersion)=1.02";
		case "3":
			return "03(ScaleSerialNum)=SIM0000001";
		case "D 0":
			return "D 00 OK";
		case "21":
			return "21(ZeroWgt)=" + hex(zero);
		case "Z":
			zero = load;
			return "Z OK";
		case "25":
			return "25(SQ01)=" + hex(load) + " 00";
		// the load cells, in the adapter's own spelling
		case "31":
			return "31lc1serialnumber=LC0000001";
		case "32":
			return "32lc2serialnumber=LC0000002";
		case "33":
			return "33lc3serialnumber=LC0000003";
		case "34":
			return "34lc4serialnumber=LC0000004";
		case "35":
			return "35lc1Capacity)=30kg";
		case "36":
			return "36lc2Capacity)=30kg";
		case "37":
			return "37lc3Capacity)=30kg";
		case "38":
			return "38lc4Capacity)=30kg";
		default:
			return null;
		}
	}

	private static String hex(long value) {
		return Long.toString(value, 16).toUpperCase();
	}
}
