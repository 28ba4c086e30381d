/*
 * Passes every log record that reaches a java.util.logging logger on to callbacks. The
 * registerHandler overloads fill in the Sencha root logger or a new handler where either is left
 * out, attach the handler, and return it so listeners can be chained on. Listeners sit in a
 * concurrent queue, so they can be added or removed while records are being published.
 */
package com.sencha.tools.server.service.logging;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil.Action;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ServiceLoggingHandler extends Handler {

	public static ServiceLoggingHandler registerHandler() {
		return registerHandler(SenchaLogManager.getRootLogger());
	}

	public static ServiceLoggingHandler registerHandler(Logger logger) {
		return registerHandler(logger, new ServiceLoggingHandler());
	}

	public static ServiceLoggingHandler registerHandler(
			ServiceLoggingHandler logHandler) {
		return registerHandler(SenchaLogManager.getRootLogger(), logHandler);
	}

	public static ServiceLoggingHandler registerHandler(Logger logger,
			ServiceLoggingHandler handler) {
		logger.addHandler(handler);
		return handler;
	}

	public ServiceLoggingHandler() {
		// Level.ALL stops the handler from filtering anything itself, so only the logger's level
		// decides what arrives.
		setLevel(Level.ALL);
	}

	@Override
	public void publish(LogRecord record) {
		// Listeners run one after another in the logging thread, and an exception from one skips
		// the rest.
		for (Action<LogRecord> listener : _listeners) {
			listener.process(record);
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() throws SecurityException {
	}

	public ServiceLoggingHandler addListener(Action<LogRecord> listener) {
		_listeners.add(listener);
		return this;
	}

	public ServiceLoggingHandler removeListener(Action<LogRecord> listener) {
		_listeners.remove(listener);
		return this;
	}

	private ConcurrentLinkedQueue<Action<LogRecord>> _listeners;

	{
		_listeners = new ConcurrentLinkedQueue<Action<LogRecord>>();
	}
}
