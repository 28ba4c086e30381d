/*
 * Only supplies the command name that the base runner resolves and launches.
 */
package com.sencha.tools.external;

public class PhantomJsRunner extends BaseExternalCommandRunner {
  @Override
  protected String getCommandName() {
    return "phantomjs";
  }
}
