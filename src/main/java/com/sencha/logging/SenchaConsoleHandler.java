package com.sencha.logging;

import com.sencha.util.functional.Action;

import java.util.logging.ConsoleHandler;
import java.util.logging.LogRecord;

import org.fusesource.jansi.AnsiConsole;

/**
 * Console log handler that writes through Jansi's AnsiConsole stream and also passes records to an
 * optional listener stored per thread. The listener is inheritable, so threads started after it is
 * set get the same listener.
 */
public class SenchaConsoleHandler extends ConsoleHandler {
	public SenchaConsoleHandler() {
		super();
		setOutputStream(AnsiConsole.out);
	}

	/**
	 * Hands every record published on this thread (and threads it starts) to the listener too.
	 */
	public static void setThreadListener(Action<LogRecord> listener) {
		_threadListener.set(listener);
	}

	public static void removeThreadListener() {
		_threadListener.remove();
	}

	@Override
	public void publish(LogRecord record) {
		Action<LogRecord> listener = _threadListener.get();
		// The listener sees only records that pass isLoggable, and it runs before the record is
		// written to the console.
		if (listener != null && isLoggable(record)) {
			listener.process(record);
		}
		super.publish(record);
	}

	private static final InheritableThreadLocal<Action<LogRecord>> _threadListener =
		new InheritableThreadLocal<Action<LogRecord>>();
}
