package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's logging library (not published): hands every call on to SLF4J.
 */
public class IpuLoggerFactory {

	public static ILogger createLogger(Class<?> clazz) {
		return createLogger(clazz.getName());
	}

	public static ILogger createLogger(String name) {
		final Logger logger = LoggerFactory.getLogger(name);
		return new ILogger() {
			@Override
			public void debug(String msg) {
				logger.debug(msg);
			}

			@Override
			public void info(String msg) {
				logger.info(msg);
			}

			@Override
			public void error(String msg) {
				logger.error(msg);
			}

			@Override
			public void error(String msg, Throwable t) {
				logger.error(msg, t);
			}
		};
	}
}
