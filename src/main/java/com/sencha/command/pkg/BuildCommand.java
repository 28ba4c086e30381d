/*
 * Runs the package-build script for the current package, passing the package directory and, when
 * the clean option was set, a flag asking for earlier output to be removed first.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.command.environment.PackageEnvironment;

import java.util.HashMap;
import java.util.Map;

@Doc("Builds the current package")
public class BuildCommand extends PackageCommands.BaseCommand {

    public boolean getClean() {
        return _clean;
    }

    @Doc("Remove previous build output prior to executing build")
    public void setClean(boolean clean) {
        _clean = clean;
    }

    public void execute() {

        PackageEnvironment pkgenv = mustGetPackageEnvironment();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("args.path", pkgenv.getDirectory());
        // The clean key is added only when requested, so its absence means no clean.
        if (_clean) {
            params.put("args.clean", "1");
        }
        pkgenv.execute("package-build", params);
    }

    private boolean _clean;
}
