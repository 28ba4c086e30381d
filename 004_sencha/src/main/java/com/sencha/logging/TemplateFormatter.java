package com.sencha.logging;

import java.text.MessageFormat;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class TemplateFormatter extends Formatter {
  @Override
  public String format(LogRecord lr) {
    String message = lr.getMessage();
    Object[] params = lr.getParameters();
    // The newline is added before formatting, so single quotes and braces anywhere in the message
    // are MessageFormat syntax.
    return MessageFormat.format( message +"\n", params );
  }
}
