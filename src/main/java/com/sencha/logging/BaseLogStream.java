/*
 * OutputStream that turns written bytes into log lines. Each write decodes its bytes with the
 * default charset, splits on StringUtil.NewLine, strips leftover CR and LF characters, runs the
 * optional filter, and hands each surviving line to the subclass's doLog. Nothing is buffered
 * between writes, so each call is logged on its own.
 */
package com.sencha.logging;

import com.sencha.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;

public abstract class BaseLogStream extends OutputStream {
	protected Logger _logger;

	/**
	 * Rewrites each line before it is logged; a null result drops the line. The default keeps lines as they are.
	 */
	public static class DefaultFilter {
		public String transform(String line) {
			return line;
		}
	}

	private DefaultFilter _filter;

	public BaseLogStream(Logger logger) {
		super();
		_logger = logger;
	}

	public BaseLogStream(Logger logger, DefaultFilter filter) {
		this(logger);
		_filter = filter;
	}
	
	private String trim(String in) {
		// Removes break characters the split leaves behind, so doLog never receives an embedded
		// line break.
		return in.replace("\r\n", "").replace("\n", "").replace("\r", "");
	}
	
	private void logMessage(String msg) {
		for (String line : msg.split(StringUtil.NewLine)) {
			line = trim(line);
			// A filter returning null drops the line. Without a filter (single-argument
			// constructor) every line passes unchanged.
			if (_filter != null && (line = _filter.transform(line)) == null) {
				continue;
			}
			doLog(line);
		}
	}
	
	protected abstract void doLog(String msg);

	@Override
	public void write(byte[] data) {
		logMessage(new String(data));
	}

	@Override
	public void write(byte[] data, int offset, int len) {
		logMessage(new String(data, offset, len));
	}

	@Override
	public void write(int b) throws IOException {
		// Each call logs its single byte, cast to a char, as a separate line.
		logMessage(String.valueOf((char) b));
	}
}
