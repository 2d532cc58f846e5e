/*
 * Stand-in for the outside logging library: a small working replacement over java.util.logging.
 * debug is JUL FINE, trace is FINEST.
 */
package com.wn.log;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public final class WNLogger {

	private final Logger logger;

	WNLogger(Logger logger) {
		this.logger = logger;
	}

	public boolean isTraceEnabled() {
		return logger.isLoggable(Level.FINEST);
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void trace(String message) {
		log(Level.FINEST, message, null);
	}

	public void trace(String format, Object... args) {
		logFormatted(Level.FINEST, format, args);
	}

	public void debug(String message) {
		log(Level.FINE, message, null);
	}

	public void debug(String format, Object... args) {
		logFormatted(Level.FINE, format, args);
	}

	public void debug(String message, Throwable t) {
		log(Level.FINE, message, t);
	}

	public void info(String message) {
		log(Level.INFO, message, null);
	}

	public void info(String format, Object... args) {
		logFormatted(Level.INFO, format, args);
	}

	public void warn(String message) {
		log(Level.WARNING, message, null);
	}

	public void warn(String format, Object... args) {
		logFormatted(Level.WARNING, format, args);
	}

	public void warn(String message, Throwable t) {
		log(Level.WARNING, message, t);
	}

	public void error(String message) {
		log(Level.SEVERE, message, null);
	}

	public void error(String format, Object... args) {
		logFormatted(Level.SEVERE, format, args);
	}

	public void error(String message, Throwable t) {
		log(Level.SEVERE, message, t);
	}

	public void debugCall(String method) {
		log(Level.FINE, method + " called", null);
	}

	public void debugCall(String method, Object[] args) {
		if (isDebugEnabled()) {
			log(Level.FINE, Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ", method + "(", ") called")), null);
		}
	}

	public void debugReturn(String method) {
		log(Level.FINE, method + " returns", null);
	}

	public Object debugReturnValue(String method, Object value) {
		if (isDebugEnabled()) {
			log(Level.FINE, method + " returns " + value, null);
		}
		return value;
	}

	private void logFormatted(Level level, String format, Object... args) {
		if (logger.isLoggable(level)) {
			log(level, String.format(format, args), null);
		}
	}

	private void log(Level level, String message, Throwable thrown) {
		if (logger.isLoggable(level)) {
			final LogRecord record = new LogRecord(level, message);
			record.setLoggerName(logger.getName());
			// shown as the source instead of this class
			record.setSourceClassName(logger.getName());
			record.setThrown(thrown);
			logger.log(record);
		}
	}
}
