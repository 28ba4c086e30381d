package com.sencha.logging;

import org.slf4j.Logger;

/**
 * Log stream sending each line written to it to the slf4j logger at error level.
 */
public class LoggerErrorStream extends BaseLogStream {
	public LoggerErrorStream(Logger logger) {
		super(logger);
	}

	public LoggerErrorStream(Logger logger, DefaultFilter filter) {
		super(logger, filter);
	}

	@Override
	protected void doLog(String msg) {
		_logger.error(msg);
	}
}
