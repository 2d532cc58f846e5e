/*
 * Stand-in for the scale hardware behind the DCAL device layer: no scale is attached to this
 * machine. Common part of the simulated scales: open/claim/enable state, the listeners, and one
 * thread that runs while enabled and re-reads the platter file every ~100 ms. The platter file
 * holds a whole number of grams or the word "offline"; missing or empty means 0 grams, anything
 * unparsable keeps the previous reading.
 */
package com.wn.retail.jpos113.dcal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.JposConst;
import jpos.JposException;

abstract class SimulatedScale implements IRetailDevice {

	private static final long TICK_MS = 100;
	private static final long MOTION_MS = 300;
	private static final long JOIN_MS = 2000;

	private final List<DCALEventListener> listeners = new CopyOnWriteArrayList<>();
	private final Path platterFile;
	private final String threadName;
	private final int powerOnline;
	private final int powerOffline;
	private final Object wakeLock = new Object();
	private boolean woken = false; // guarded by wakeLock

	private volatile boolean open = true;
	private volatile boolean claimed = false;
	private volatile boolean enabled = false;
	private volatile Thread thread = null;

	// the last platter reading
	private volatile boolean online = true;
	private volatile int grams = 0;
	private volatile long lastChange = 0;

	SimulatedScale(String platterFile, String threadName, int powerOnline, int powerOffline) {
		this.platterFile = Paths.get(platterFile);
		this.threadName = threadName;
		this.powerOnline = powerOnline;
		this.powerOffline = powerOffline;
	}

	/** Called from the thread every tick, after the platter was read. */
	abstract void tick();

	/** Called from the thread after each wake-up and tick. */
	void serve() {
	}

	abstract String deviceDescription();

	@Override
	public void addEventListener(DCALEventListener listener) throws JposException {
		checkOpen();
		listeners.add(listener);
	}

	@Override
	public void removeEventListener(DCALEventListener listener) throws JposException {
		listeners.remove(listener);
	}

	@Override
	public void close() throws JposException {
		disable();
		synchronized (this) {
			claimed = false;
			open = false;
		}
	}

	@Override
	public synchronized void claim(int timeout) throws JposException {
		checkOpen();
		claimed = true;
	}

	@Override
	public void release() throws JposException {
		disable();
		claimed = false;
	}

	@Override
	public synchronized void enable() throws JposException {
		checkOpen();
		if (!claimed) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "device not claimed");
		}
		if (enabled) {
			return;
		}
		readPlatter();
		lastChange = 0;
		enabled = true;
		firePowerStatus();
		final Thread t = new Thread(this::run, threadName);
		t.setDaemon(true);
		thread = t;
		t.start();
	}

	@Override
	public void disable() throws JposException {
		final Thread t;
		synchronized (this) {
			if (!enabled) {
				return;
			}
			enabled = false;
			t = thread;
			thread = null;
		}
		wakeUp();
		if (t != Thread.currentThread()) {
			try {
				t.join(JOIN_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean isClaimed() {
		return claimed;
	}

	@Override
	public String getDescription(int index) throws JposException {
		checkOpen();
		if (index == 0) {
			return deviceDescription();
		}
		if (index == 1) {
			return "simulated port, platter file " + platterFile;
		}
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "no description " + index);
	}

	final void checkOpen() throws JposException {
		if (!open) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "device closed");
		}
	}

	final boolean isOnline() {
		return online;
	}

	final int grams() {
		return grams;
	}

	final boolean inMotion() {
		return System.currentTimeMillis() - lastChange < MOTION_MS;
	}

	/** Makes the thread call serve() at once. */
	final void wakeUp() {
		synchronized (wakeLock) {
			woken = true;
			wakeLock.notifyAll();
		}
	}

	final void fireInput(byte[] data) {
		for (DCALEventListener listener : listeners) {
			try {
				listener.inputAvailable(data, data.length);
			} catch (RuntimeException e) {
				// the listener's problem; the device goes on
			}
		}
	}

	private void firePowerStatus() {
		final int status = online ? powerOnline : powerOffline;
		for (DCALEventListener listener : listeners) {
			try {
				listener.statusUpdateOccurred(status);
			} catch (RuntimeException e) {
				// the listener's problem; the device goes on
			}
		}
	}

	private void readPlatter() {
		String text;
		try {
			text = Files.readString(platterFile).trim();
		} catch (NoSuchFileException e) {
			text = "";
		} catch (IOException e) {
			return;
		}
		if (text.equals("offline")) {
			online = false;
			return;
		}
		final int value;
		try {
			value = text.isEmpty() ? 0 : Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return;
		}
		online = true;
		if (value != grams) {
			grams = value;
			lastChange = System.currentTimeMillis();
		}
	}

	private void run() {
		final Thread me = Thread.currentThread();
		long nextTick = System.currentTimeMillis() + TICK_MS;
		while (thread == me) {
			if (System.currentTimeMillis() >= nextTick) {
				nextTick = System.currentTimeMillis() + TICK_MS;
				final boolean wasOnline = online;
				readPlatter();
				if (online != wasOnline) {
					firePowerStatus();
				}
				tick();
			}
			serve();
			synchronized (wakeLock) {
				final long delay = nextTick - System.currentTimeMillis();
				if (thread == me && !woken && delay > 0) {
					try {
						wakeLock.wait(delay);
					} catch (InterruptedException e) {
						return;
					}
				}
				woken = false;
			}
		}
	}
}
