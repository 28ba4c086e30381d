/*
 * Launches a named external program as a child process: subclasses supply only the command name,
 * and run resolves the executable beside the code's load path, builds the argument list and
 * environment, and hands them to ProcessUtil.exec. PATH is rebuilt so the program directory and
 * its bin folder are searched before the inherited PATH. Caller-supplied variables are merged
 * afterwards, so they win over the computed ones.
 */
package com.sencha.tools.external;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.ExternalProcess;
import com.sencha.util.PathUtil;
import com.sencha.util.PlatformUtil;
import com.sencha.util.ProcessUtil;
import com.sencha.util.ReflectionUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public abstract class BaseExternalCommandRunner {
  
  protected abstract String getCommandName();
  
  private static final Logger _logger = SenchaLogManager.getLogger();
  
  protected String getLoadPath() {
    String loadPath = ReflectionUtil.getLoadPath();
    // When the load path ends in "classes", its parent is used instead, so a path like
    // /x/target/classes becomes /x/target.
    if ( loadPath.endsWith( "classes" ) ) {
      loadPath = new File(loadPath).getParent();
    }
    return loadPath;
  }
  
  protected String getExecutablePath() {
    String loadPath = getLoadPath();
    String name = getCommandName();
    String programPath = PathUtil.join(loadPath, name);
    return programPath;
  }
  
  public ExternalProcess run( String[] args, String workingDirectory, Map<String, Object> environs ) {
    String name = getCommandName();
    String programPath = getExecutablePath();
    String sysPath = PathUtil.joinPaths(programPath, PathUtil.join(programPath,"bin"),System.getenv("PATH"));
    Map<String,Object> env = new HashMap<String,Object>();
    _logger.debug( "using path {}", sysPath );
    env.put( "PATH", sysPath );
    // The executable sits inside a directory named after the command, so for a command "tool" it
    // is <load>/tool/tool, or <load>/tool/tool.exe on Windows.
    String executablePath = PathUtil.join(programPath,name);
    if (PlatformUtil.isWindows()) {
      executablePath = PathUtil.join(programPath, name+".exe");
    }
    List<String> cmd = new ArrayList<String>();
    _logger.debug( "executable located at {}", executablePath );
    cmd.add( executablePath );
    for (String arg:args) {
      cmd.add( arg );
    }
    // A null map adds nothing; entries are put after PATH, so a caller-supplied PATH replaces the
    // computed one.
    if (environs != null) {
      for (Map.Entry<String, Object> entry:environs.entrySet()) {
        env.put( entry.getKey(), entry.getValue() );
      }
    }
    // A null or empty directory falls back to ".", the JVM's current directory.
    if (StringUtil.isNullOrEmpty(workingDirectory)) {
      workingDirectory = ".";
    }
    _logger.debug( "using workding directory {}", workingDirectory );
    return ProcessUtil.exec( 
        cmd.toArray( new String[cmd.size()] ) 
        , new File(workingDirectory)
        , env );
  }

  public ExternalProcess run( String[] args, String workingDir ) {
    return run( args, workingDir, null);
  }
  
  public ExternalProcess run( String[] args ) {
    return run(args, null);
  }
  
}
