package com.sencha.logging;

import org.slf4j.Logger;

/**
 * Log stream sending each line written to it to the slf4j logger at info level.
 */
public class LoggerInfoStream extends BaseLogStream {
	public LoggerInfoStream(Logger logger) {
		super(logger);
	}

	public LoggerInfoStream(Logger logger, DefaultFilter filter) {
		super(logger, filter);
	}

	@Override
	protected void doLog(String msg) {
		_logger.info(msg);
	}
}
