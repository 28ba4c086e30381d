/*
 * Runs the package-upgrade script for the current package, passing its directory, name and actual
 * type. When the package is not itself a framework and a framework environment exists, it also
 * passes the framework's location relative to the package, in Unix form.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.command.environment.PackageEnvironment;
import com.sencha.tools.pkg.Model;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

@Doc("Upgrades the current pacakge")
public class UpgradeCommand extends PackageCommands.BaseCommand {

    public void execute() {
        Map<String, Object> params = new HashMap<String, Object>();
        PackageEnvironment packageEnv = mustGetPackageEnvironment();
        FrameworkEnvironment frameworkEnv = this.getBuildEnvironment().getFrameworkEnvironment();

        Model.Package pkg = packageEnv.getModel();
        String frameworkRelPath = null;
        
        // A framework package gets an empty path, which the emptiness check below drops, so no
        // framework.rel.path is passed.
        if (pkg.getType().isFramework()) {
            frameworkRelPath = "";
        } else if (frameworkEnv != null) {
            String frameworkDir = frameworkEnv.getDirectory();
            String packageDir = packageEnv.getDirectory();
            frameworkRelPath = PathUtil.getRelativePath(packageDir, frameworkDir);
            frameworkRelPath = PathUtil.convertPathCharsToUnix(frameworkRelPath);

            // Trims a trailing slash and collapses doubled slashes so the path joins cleanly; for
            // example a relative path "../../ext/" becomes "../../ext".
            if (frameworkRelPath.endsWith("/")) {
                frameworkRelPath = frameworkRelPath.substring(0, frameworkRelPath.length() - 1);
            }

            frameworkRelPath = frameworkRelPath.replace("//", "/");
        }
        
        if (!StringUtil.isNullOrEmpty(frameworkRelPath)) {
            params.put("framework.rel.path", frameworkRelPath);
        }

        params.put("args.path", packageEnv.getDirectory());
        params.put("args.name", pkg.getName());
        params.put("args.type", pkg.getActualType());

        // execute the upgrade
        packageEnv.execute("package-upgrade", params);
    }
}
