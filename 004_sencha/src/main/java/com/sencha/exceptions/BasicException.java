/*
 * Unchecked exception whose message is built with MessageFormat when arguments are given. It can
 * wrap another throwable, be thrown in an expression through raise, and be turned by stringify
 * into a string holding the message followed by the full stack trace.
 */
package com.sencha.exceptions;

import com.sencha.util.StringBuilderWriter;
import com.sencha.util.StringUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;

public class BasicException extends RuntimeException {
	public BasicException() {
		super();
	}
	
	public BasicException(String fmt, Object... args) {
		super(format(fmt, args));
	}
	
	public BasicException(Throwable ex) {
		super(ex);
	}
	
	public BasicException(Throwable ex, String fmt, Object... args) {
		super(format(fmt, args), ex);
	}
	
	public BasicException raise() {
		throw this;
	}
	
	public static BasicException wrap(Throwable ex) {
		if (ex instanceof BasicException) {
			return (BasicException) ex;
		}
		return new BasicException(ex, ex.getMessage());
	}
	
	private static String format(String fmt, Object[] args) {
		// With no arguments the pattern is kept as is, so braces or quotes in a plain message,
		// such as the one wrap copies from another exception, are not read as MessageFormat
		// syntax.
		return (args.length < 1) ? fmt : MessageFormat.format(fmt, args);
	}

  public static final String stringify(Exception ex) {
    StringBuilderWriter writer = new StringBuilderWriter();
    ex.printStackTrace(new PrintWriter(writer));
    return StringUtil.formatString("%s\n\n%s", ex.getMessage(), 
      writer.getBuilder().toString());
  }
}
