/*
 * Stand-in for the outside logging library: a small working replacement over java.util.logging.
 * debug is JUL FINE, trace is FINEST.
 */
package com.wn.log;

import java.util.Arrays;
import java.util.logging.Level;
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
		logger.log(Level.FINEST, message);
	}

	public void trace(String format, Object... args) {
		log(Level.FINEST, format, args);
	}

	public void debug(String message) {
		logger.log(Level.FINE, message);
	}

	public void debug(String format, Object... args) {
		log(Level.FINE, format, args);
	}

	public void debug(String message, Throwable t) {
		logger.log(Level.FINE, message, t);
	}

	public void info(String message) {
		logger.log(Level.INFO, message);
	}

	public void info(String format, Object... args) {
		log(Level.INFO, format, args);
	}

	public void warn(String message) {
		logger.log(Level.WARNING, message);
	}

	public void warn(String format, Object... args) {
		log(Level.WARNING, format, args);
	}

	public void warn(String message, Throwable t) {
		logger.log(Level.WARNING, message, t);
	}

	public void error(String message) {
		logger.log(Level.SEVERE, message);
	}

	public void error(String format, Object... args) {
		log(Level.SEVERE, format, args);
	}

	public void error(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}

	public void debugCall(String method) {
		logger.log(Level.FINE, method + " called");
	}

	public void debugCall(String method, Object[] args) {
		if (isDebugEnabled()) {
			logger.log(Level.FINE, Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ", method + "(", ") called")));
		}
	}

	public void debugReturn(String method) {
		logger.log(Level.FINE, method + " returns");
	}

	public Object debugReturnValue(String method, Object value) {
		if (isDebugEnabled()) {
			logger.log(Level.FINE, method + " returns " + value);
		}
		return value;
	}

	private void log(Level level, String format, Object... args) {
		if (logger.isLoggable(level)) {
			logger.log(level, String.format(format, args));
		}
	}
}
