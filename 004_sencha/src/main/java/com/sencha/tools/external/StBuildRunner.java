package com.sencha.tools.external;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.ExternalProcess;
import com.sencha.util.PlatformUtil;

import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;

public class StBuildRunner extends BaseExternalCommandRunner {

  private static final Logger _logger = SenchaLogManager.getLogger();

  @Override
  protected String getCommandName() {
    return "stbuild";
  }

  @Override
  public ExternalProcess run( String[] args, String workingDirectory, Map<String, Object> params ) {
    // Rejected on Linux before any process is started.
    if ( PlatformUtil.isLinux() ) {
      throw new UnsupportedOperationException( "stbuild is not yet supported on linux" );
    }
    // Forwards the log level as a flag, and only one flag is ever added, with "-trace" taking
    // precedence. ArrayUtils.add returns a new array, so the caller's array is left as it was.
    if ( _logger.isTraceEnabled() ) {
      args = (String[]) ArrayUtils.add( args, "-trace" );
    }
    else if ( _logger.isDebugEnabled() ) {
      args = (String[]) ArrayUtils.add( args, "-debug" );
    }
    return super.run( args, workingDirectory, params );
  }
}
