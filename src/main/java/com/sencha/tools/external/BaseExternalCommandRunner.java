/*
 * Launches a bundled external program that sits next to the code's load location. A subclass
 * supplies only the command name. getLoadPath and getExecutablePath locate a directory named after
 * that command, and run builds the command line and an environment whose PATH puts this directory
 * and its bin subdirectory before the inherited PATH, adds the caller's variables and then hands
 * everything to ProcessUtil.exec. The shorter run overloads pass null for the working directory
 * and the extra environment.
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

    private static final Logger _logger = SenchaLogManager.getLogger();

    protected abstract String getCommandName();

    protected String getLoadPath() {

        String loadPath = ReflectionUtil.getLoadPath();
        // When the code runs from a compiled classes directory, the lookup steps up to its parent,
        // so /x/build/classes becomes /x/build and the command directory is looked for beside
        // classes.
        if (loadPath.endsWith("classes")) {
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

    public ExternalProcess run(String[] args, String workingDirectory, Map<String, Object> environs) {
        String name = getCommandName();

        String programPath = getExecutablePath();
        // The program directory and its bin come before the inherited PATH, so helper tools
        // bundled with the command take precedence.
        String sysPath = PathUtil.joinPaths(programPath, PathUtil.join(programPath, "bin"), System.getenv("PATH"));
        Map<String, Object> env = new HashMap<String, Object>();

        _logger.debug("using path {}", sysPath);
        env.put("PATH", sysPath);

        // getExecutablePath returns the command's directory, so the program itself is that
        // directory joined with the name again, for example load/stbuild/stbuild, or stbuild.exe
        // on Windows.
        String executablePath = PathUtil.join(programPath, name);
        if (PlatformUtil.isWindows()) {
            executablePath = PathUtil.join(programPath, name + ".exe");
        }


        List<String> cmd = new ArrayList<String>();
        _logger.debug("executable located at {}", executablePath);
        cmd.add(executablePath);
        for (String arg : args) {
            cmd.add(arg);
        }

        // Caller entries are applied after PATH is set, so a PATH supplied by the caller replaces
        // the computed one.
        if (environs != null) {
            for (Map.Entry<String, Object> entry : environs.entrySet()) {
                env.put(entry.getKey(), entry.getValue());
            }

        }

        // A null or empty working directory falls back to "." so that new File always gets a path.
        if (StringUtil.isNullOrEmpty(workingDirectory)) {
            workingDirectory = ".";
        }

        _logger.debug("using working directory {}", workingDirectory);
        return ProcessUtil.exec(cmd.toArray(new String[cmd.size()]), new File(workingDirectory), env);
    }

    public ExternalProcess run(String[] args, String workingDir) {
        return run(args, workingDir, null);
    }

    public ExternalProcess run(String[] args) {
        return run(args, null);
    }
}
