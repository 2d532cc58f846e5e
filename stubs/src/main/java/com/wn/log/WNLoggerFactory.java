/*
 * Stand-in for the outside logging library: hands out WNLoggers over java.util.logging, named
 * "<baseName>.<name>", so a logging.properties level on the base name switches them all.
 */
package com.wn.log;

import java.util.logging.Logger;

public final class WNLoggerFactory {

	private WNLoggerFactory() {
	}

	public static WNLogger getLogger(String baseName, String name) {
		return new WNLogger(Logger.getLogger(baseName + "." + name));
	}
}
