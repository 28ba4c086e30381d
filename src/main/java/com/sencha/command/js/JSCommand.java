package com.sencha.command.js;

import com.sencha.cli.Command;
import com.sencha.cli.annotations.Doc;
import com.sencha.util.JavaScriptHost;
import com.sencha.util.annotations.Alias;

import java.io.File;

/**
 * Runs JavaScript files in the program's own JavaScript host (Rhino): they can use `console` and any Java class
 * (e.g. `java.io.File`, `Packages.com.sencha.util.FileUtil`).
 */
@Doc("Executes JavaScript files")
public class JSCommand extends Command {
    public void execute(@Doc("The JavaScript files to run, in order") @Alias("files") String... files) {
        JavaScriptHost host = new JavaScriptHost();
        try {
            for (String file : files) {
                host.load(new File(file));
            }
        } finally {
            host.destroy();
        }
    }
}
