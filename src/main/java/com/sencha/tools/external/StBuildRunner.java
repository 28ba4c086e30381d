/*
 * Runs the stbuild native packager through the base runner. It refuses to run on Linux and appends
 * -trace or -debug to the arguments to match this class's logger level.
 */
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
    public ExternalProcess run(String[] args, String workingDirectory, Map<String, Object> params) {
        // Linux is rejected before any arguments are changed or any process is started.
        if (PlatformUtil.isLinux()) {
            throw new UnsupportedOperationException("Sencha Native Package (stbuild) is currently unsupported on linux");
        }

        // trace implies debug, so the more verbose level is checked first
        if (_logger.isTraceEnabled()) {
            // ArrayUtils.add returns a new array with the flag appended, so the caller's array is
            // left unchanged.
            args = (String[]) ArrayUtils.add(args, "-trace");
        } else if (_logger.isDebugEnabled()) {
            args = (String[]) ArrayUtils.add(args, "-debug");
        }
        return super.run(args, workingDirectory, params);
    }
}
