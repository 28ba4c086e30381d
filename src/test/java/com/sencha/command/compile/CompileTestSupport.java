package com.sencha.command.compile;

import com.sencha.command.Sencha;
import com.sencha.logging.SenchaLogManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Writes a small class path of Ext.define files and runs "compile ..." on it, as a user
 * does; log records of the run are kept for checks.
 */
public abstract class CompileTestSupport {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    protected final List<String> _log = new ArrayList<>();

    private String _home;

    private final Handler _handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            _log.add(record.getLevel() + " " + record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Before
    public void attachLog() {
        // the log manager resets the logging setup when it loads, so it is loaded first
        SenchaLogManager.getRootLogger().addHandler(_handler);
    }

    @After
    public void detachLog() {
        SenchaLogManager.getRootLogger().removeHandler(_handler);
        if (_home != null) {
            System.setProperty("user.home", _home);
        }
    }

    protected File write(String path, String text) throws Exception {
        File f = new File(_tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    protected String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    protected String path(String relative) {
        return new File(_tmp.getRoot(), relative).getAbsolutePath();
    }

    /**
     * Runs "compile" followed by the given arguments from a fresh program instance started
     * in the test folder, with the temp folder of the run inside it.
     */
    protected void compile(String... args) {
        List<String> all = new ArrayList<>();
        all.add("-cwd=" + _tmp.getRoot().getAbsolutePath());
        all.add("compile");
        all.add("-temp-directory=" + path("compile-tmp"));
        for (String a : args) {
            all.add(a);
        }
        new Sencha(false).dispatch(all.toArray(new String[0]));
    }

    /**
     * Runs the whole command line from a fresh program instance as if started in the given folder.
     */
    protected void senchaIn(File dir, String... args) {
        List<String> all = new ArrayList<>();
        all.add("-cwd=" + dir.getAbsolutePath());
        for (String a : args) {
            all.add(a);
        }
        new Sencha(false).dispatch(all.toArray(new String[0]));
    }

    /**
     * A workspace ("ws") with a framework (config folder ws/ext/cmd) and a package "foo" 1.2.3,
     * and in it the app "MyApp" (ws/app) requiring foo: app/view/Main.js (MyApp.view.Main) and
     * app/view/Unused.js, with sass rules and variables for Main. The user's home is moved into
     * the test folder for the run.
     */
    protected File writeApp() throws Exception {
        _home = System.getProperty("user.home");
        System.setProperty("user.home", path("home"));
        write("ws/.sencha/workspace/sencha.cfg", "ext.dir=${workspace.dir}/ext\n"
                + "workspace.packages.dir=${workspace.dir}/packages\n");
        write("ws/ext/cmd/sencha.cfg", "framework.name=ext\nframework.version=4.2.1\n"
                + "framework.cmd.minver=3.0.0\nframework.cmd.version=4.0.0\n"
                + "framework.classpath=${framework.dir}/src\n");
        write("ws/ext/src/Base.js", "// @define Ext.Base\nExt.Base = function () {};\n");
        write("ws/packages/foo/package.json", "{\"name\": \"foo\", \"version\": \"1.2.3\", \"type\": \"code\","
                + " \"creator\": \"me\", \"requires\": []}");
        write("ws/packages/foo/.sencha/package/sencha.cfg", "package.name=foo\n");
        write("ws/app/.sencha/app/sencha.cfg", "app.name=MyApp\napp.framework=ext\n"
                + "app.classpath=${app.dir}/app\napp.sass.srcpath=${app.dir}/sass/src\n"
                + "app.sass.varpath=${app.dir}/sass/var\n");
        write("ws/app/app.json", "{\"name\": \"MyApp\", \"requires\": [\"foo\"]}");
        write("ws/app/app/view/Main.js", "Ext.define('MyApp.view.Main', {\n    xtype: 'main'\n});\n");
        write("ws/app/app/view/Unused.js", "Ext.define('MyApp.view.Unused', {\n});\n");
        write("ws/app/sass/src/MyApp/view/Main.scss", ".main { color: $main-color; }\n");
        write("ws/app/sass/var/MyApp/view/Main.scss", "$main-color: red !default;\n");
        return new File(path("ws/app"));
    }

    /**
     * Compiles and returns the concatenated output of the files enabled after the given options
     * and sub-commands.
     */
    protected String concat(String... args) throws Exception {
        File out = new File(_tmp.getRoot(), "out-" + System.nanoTime() + ".js");
        List<String> all = new ArrayList<>();
        for (String a : args) {
            all.add(a);
        }
        // after sub-commands, "and" chains the concatenate within the compile group
        for (String a : args) {
            if (!a.startsWith("-") && !a.startsWith("+")) {
                all.add("and");
                break;
            }
        }
        all.add("concatenate");
        all.add("-output-file=" + out.getAbsolutePath());
        compile(all.toArray(new String[0]));
        return read(out);
    }

    /**
     * A class path of three folders: "app" (listed first) holds App.Main, which extends App.Base,
     * requires App.Helper and uses App.util.Util, all in "src"; "lib" holds Lib.Other, tagged
     * "extra".
     */
    protected String writeClassPath() throws Exception {
        write("app/Main.js", "Ext.define('App.Main', {\n    extend: 'App.Base',\n"
                + "    alias: 'widget.main',\n    alternateClassName: 'App.Primary',\n"
                + "    requires: ['App.Helper'],\n    uses: ['App.util.Util']\n});\n");
        write("src/Base.js", "Ext.define('App.Base', {\n    base: true\n});\n");
        write("src/Helper.js", "Ext.define('App.Helper', {\n    helper: true\n});\n");
        write("src/Util.js", "Ext.define('App.util.Util', {\n    util: true\n});\n");
        write("lib/Other.js", "//@tag extra\nExt.define('Lib.Other', {\n    other: true\n});\n");
        return path("app") + "," + path("src") + "," + path("lib");
    }

    protected static void assertBefore(String text, String first, String second) {
        int a = text.indexOf(first);
        int b = text.indexOf(second);
        assertTrue(first + " missing in:\n" + text, a >= 0);
        assertTrue(second + " missing in:\n" + text, b >= 0);
        assertTrue(first + " should come before " + second + " in:\n" + text, a < b);
    }

    /**
     * Asserts which of the class path's five classes the output holds, all others absent.
     */
    protected static void assertClasses(String text, String... expected) {
        List<String> want = java.util.Arrays.asList(expected);
        for (String cls : new String[] {"App.Base", "App.Helper", "App.util.Util", "App.Main", "Lib.Other"}) {
            assertEquals(cls + " in:\n" + text, want.contains(cls), text.contains("'" + cls + "'"));
        }
    }
}
