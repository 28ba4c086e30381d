/*
 * Formats each record as only its message text followed by "\n", without a level prefix.
 */
package com.sencha.logging;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class TemplateFormatter extends Formatter {
  @Override
  public String format(LogRecord lr) {
    return formatMessage(lr) + "\n";
  }
}
