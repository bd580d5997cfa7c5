package com.ai.ipu.basic.log;

/**
 * Stand-in for the maker's logging library (not published): the logger the project calls.
 */
public interface ILogger {
	void debug(String msg);

	void info(String msg);

	void error(String msg);

	void error(String msg, Throwable t);
}
