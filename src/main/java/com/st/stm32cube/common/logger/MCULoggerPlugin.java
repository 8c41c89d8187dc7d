/*
 * Logs a throwable at SEVERE level, with its message, to the java.util.logging logger named after
 * the given plug-in id.
 */
package com.st.stm32cube.common.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class MCULoggerPlugin {

	public static void logException(final String pluginId, final Throwable e) {
		Logger.getLogger(pluginId).log(Level.SEVERE, e.getMessage(), e);
	}

}
