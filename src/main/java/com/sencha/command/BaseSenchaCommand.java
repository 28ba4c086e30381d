/*
 * Base for commands that run under the root Sencha command. Each accessor finds the enclosing
 * Sencha through getParent and delegates to it or to its build environment. The mustGet methods
 * pass straight to the BuildEnvironment method of the same name, which decides what happens when
 * that kind of environment is absent.
 */
package com.sencha.command;

import com.sencha.cli.Command;
import com.sencha.command.environment.AppEnvironment;
import com.sencha.command.environment.AppOrPackageEnvironment;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.command.environment.PackageEnvironment;
import com.sencha.command.environment.WorkspaceEnvironment;
import com.sencha.util.Configuration;

public class BaseSenchaCommand extends Command {
    public Sencha getSenchaCommand() {
        return getParent(Sencha.class);
    }

    public Configuration getCustomConfiguration() {
        Sencha sencha = getSenchaCommand();
        // Returns null when the command has no Sencha parent, instead of failing.
        return (sencha == null) ? null : sencha.getCustomConfiguration();
    }

    public BuildEnvironment getBuildEnvironment() {
        // Unlike getCustomConfiguration, this does not check for a missing Sencha parent, and the
        // environment it returns stays null until Sencha has loaded one.
        return this.getSenchaCommand().getBuildEnvironment();
    }

    public AppOrPackageEnvironment mustGetAppOrPackageEnvironment() {
        BuildEnvironment env = getBuildEnvironment();
        return env.mustGetAppOrPackageEnvironment();
    }

    public AppEnvironment mustGetAppEnvironment() {
        BuildEnvironment env = getBuildEnvironment();
        return env.mustGetAppEnvironment();
    }

    public PackageEnvironment mustGetPackageEnvironment() {
        BuildEnvironment env = getBuildEnvironment();
        return env.mustGetPackageEnvironment();
    }

    public FrameworkEnvironment mustGetFrameworkEnvironment() {
        BuildEnvironment env = getBuildEnvironment();
        return env.mustGetFrameworkEnvironment();
    }

    public WorkspaceEnvironment mustGetWorkspaceEnvironment() {
        BuildEnvironment env = getBuildEnvironment();
        return env.mustGetWorkspaceEnvironment();
    }
}
