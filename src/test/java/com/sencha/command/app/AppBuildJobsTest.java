package com.sencha.command.app;

import com.sencha.command.TempHome;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.sencha.command.generator.GenerateJobsTest.SDK;
import static com.sencha.command.generator.GenerateJobsTest.fails;
import static com.sencha.command.generator.GenerateJobsTest.sencha;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The build jobs as the program runs them (in-process), on an app generated from the stand-in
 * framework stubs/framework and on a generated package: the plug-in targets app-build, app-watch,
 * app-refresh, app-upgrade, package-build, package-upgrade, the app's build.xml (refresh-theme),
 * and app package.
 */
public class AppBuildJobsTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Rule
    public TempHome home = new TempHome();

    /**
     * "app build" writes the page, one compressed script of the classes the app needs in dependency
     * order, and the app's resources; an unknown environment is refused.
     */
    @Test
    public void build() throws Exception {
        File app = generateApp();
        write(app, "resources/images/logo.png", "png");
        sencha(app, "app", "build");

        File out = new File(app, "build/MyApp");
        String page = read(out, "index.html");
        assertTrue(page, page.contains("<script type=\"text/javascript\" src=\"all-classes.js\"></script>"));
        assertFalse(page, page.contains("app.js"));
        String all = read(out, "all-classes.js");
        inOrder(all, "var Ext=Ext||{};", "Ext.define(\"Ext.panel.Panel\"", "Ext.define(\"MyApp.view.Main\"",
            "Ext.application({name:\"MyApp\"");
        assertFalse(all, all.contains("Ext.form.Panel") || all.contains("\n"));
        assertEquals("png", read(out, "resources/images/logo.png"));

        fails("Illegal value : nonsense", app, "app", "build", "-environment", "nonsense");
    }

    /**
     * "app refresh" writes the page's bootstrap script: loader paths and the names of the classes,
     * a new one among them, also when the app's packages require each other.
     */
    @Test
    public void refresh() throws Exception {
        File app = generateApp();
        write(app, "app/view/Extra.js", "Ext.define('MyApp.view.Extra', {\n    extend: 'Ext.panel.Panel'\n});\n");
        // the app requires one of two packages that require each other
        for (String[] pkg : new String[][] {{"pa", "pb"}, {"pb", "pa"}}) {
            sencha(app, "generate", "package", pkg[0]);
            String json = "packages/" + pkg[0] + "/package.json";
            write(app, json, read(app, json).replace("\"requires\": []", "\"requires\": [\"" + pkg[1] + "\"]"));
        }
        write(app, "app.json", read(app, "app.json").replace("\"requires\": []", "\"requires\": [\"pa\"]"));
        sencha(app, "app", "refresh");
        inOrder(read(app, "bootstrap.js"), "Ext.Loader.addClassPathMappings({", "\"MyApp\": \"app\"",
            "Ext.ClassManager.addNameAliasMappings({", "\"MyApp.view.Extra\": []");
    }

    /**
     * "theme build" compiles the theme's Sass and slices its images.
     */
    @Test
    public void themeBuild() throws Exception {
        File app = generateApp();
        sencha(app, "generate", "theme", "-path", app.getPath(), "Dark");
        sencha(app, "theme", "build", "-theme-name", "Dark");
        String css = read(app, "resources/theme/Dark/Dark.css");
        assertTrue(css, css.contains("border: 1px solid #10629e;"));
        assertTrue(new File(app, "build/resources/images/Dark/btn/btn-default-small-corners.gif").exists());
    }

    /**
     * "app package" hands its configuration to the native packager, which this platform refuses.
     */
    @Test
    public void packageIsRefusedOnLinux() throws Exception {
        fails("Sencha Native Package (stbuild) is currently unsupported on linux", _tmp.getRoot(),
            "app", "package", "build", "-path", "packager.json");
    }

    /**
     * "app watch" builds, builds again when a source file changes, and stops when its input ends.
     */
    @Test
    public void watch() throws Exception {
        final File app = generateApp();
        final CountDownLatch end = new CountDownLatch(1);
        final AtomicReference<Throwable> error = new AtomicReference<>();
        InputStream stdin = System.in;
        System.setIn(new InputStream() {
            @Override
            public int read() {
                try {
                    end.await();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                return -1;
            }
        });
        Thread run = new Thread(() -> {
            try {
                sencha(app, "app", "watch", "-environment", "testing");
            } catch (Throwable ex) {
                error.set(ex);
            }
        });
        try {
            run.start();
            File all = new File(app, "build/MyApp/all-classes.js");
            waitFor(() -> all.exists() && read(all.getParentFile(), all.getName()).contains("title: 'MyApp'"));
            Thread.sleep(2000);
            write(app, "app/view/Main.js", read(app, "app/view/Main.js").replace("title: 'MyApp'", "title: 'Changed'"));
            waitFor(() -> read(all.getParentFile(), all.getName()).contains("title: 'Changed'"));
        } finally {
            end.countDown();
            run.join(60000);
            System.setIn(stdin);
        }
        assertFalse("watch did not stop", run.isAlive());
        assertNull(error.get());
    }

    /**
     * "app upgrade" to the same framework brings the generated files of an app made by an older
     * version up to the current templates, keeping the user's changes, after a backup; outside an
     * app it stops with its message.
     */
    @Test
    public void upgrade() throws Exception {
        fails("Command must be run from an application folder", _tmp.getRoot(), "app", "upgrade");
        File app = generateApp();
        olderGeneration(app, ".sencha/app", "app.cmd.version");
        write(app, ".sencha/app/sencha.cfg", read(app, ".sencha/app/sencha.cfg") + "my.setting=1\n");
        write(app, "build.xml", read(app, "build.xml").replace("</project>", "<target name=\"mine\"/>\n</project>"));

        sencha(app, "app", "upgrade", SDK);
        String cfg = read(app, ".sencha/app/sencha.cfg");
        assertTrue(cfg, cfg.contains("app.cmd.version=5.0.0.0") && cfg.contains("my.setting=1"));
        assertFalse(cfg, cfg.contains("4.0.0.0") || cfg.contains("<<<"));
        assertTrue(read(app, "build.xml").contains("<target name=\"mine\"/>"));
        assertTrue(read(app, ".sencha_backup/4.0.0.0/.sencha/app/sencha.cfg").contains("app.cmd.version=4.0.0.0"));
        assertTrue(new File(app, ".sencha_backup/4.0.0.0/index.html").exists());
    }

    /**
     * "package build" writes the package's classes (only its own, in order; plain and compressed)
     * and resources into its build folder and archives the package as a .pkg; "package upgrade"
     * merges the current templates into its generated files.
     */
    @Test
    public void packageBuildAndUpgrade() throws Exception {
        File ws = new File(_tmp.getRoot(), "ws");
        sencha(_tmp.getRoot(), "-sdk", SDK, "generate", "workspace", ws.getPath());
        sencha(ws, "-sdk", SDK, "generate", "package", "MyPkg");
        File pkg = new File(ws, "packages/MyPkg");
        write(pkg, "src/Util.js", "Ext.define('MyPkg.Util', {\n    extend: 'MyPkg.Base',\n"
            + "    twice: function (value) { return value * 2; }\n});\n");
        write(pkg, "src/Base.js", "Ext.define('MyPkg.Base', {\n    extend: 'Ext.Base'\n});\n");
        write(pkg, "resources/data.txt", "data");

        sencha(pkg, "package", "build");
        assertEquals("Ext.define(\"MyPkg.Base\",{extend:Ext.Base});Ext.define(\"MyPkg.Util\",{extend:MyPkg.Base,"
            + "twice:function(a){return a*2}});", read(pkg, "build/MyPkg.js"));
        inOrder(read(pkg, "build/MyPkg-debug.js"), "Ext.define('MyPkg.Base'", "twice: function (value)");
        assertEquals("data", read(pkg, "build/resources/data.txt"));
        try (ZipFile zip = new ZipFile(new File(ws, "build/MyPkg/MyPkg.pkg"))) {
            for (String entry : new String[] {"package.json", "src/Util.js", "resources/data.txt", "build/MyPkg.js"}) {
                assertNotNull(entry, zip.getEntry(entry));
            }
        }
        fails("Command must be run from a package folder", ws, "package", "build");

        olderGeneration(pkg, ".sencha/package", "package.cmd.version");
        write(pkg, "package.json", read(pkg, "package.json").replace("\"version\": \"1.0.0\"", "\"version\": \"1.2.0\""));
        sencha(pkg, "package", "upgrade");
        assertTrue(read(pkg, ".sencha/package/sencha.cfg").contains("package.cmd.version=5.0.0.0"));
        assertTrue(read(pkg, "package.json").contains("\"version\": \"1.2.0\""));
    }

    private File generateApp() {
        File app = new File(_tmp.getRoot(), "MyApp");
        sencha(_tmp.getRoot(), "-sdk", SDK, "generate", "app", "MyApp", app.getPath());
        return app;
    }

    /**
     * Makes the generated files look made by version 4.0.0.0: the setting, and the parameters the
     * generator stored for the 3-way merge.
     */
    private void olderGeneration(File dir, String metaDir, String versionKey) throws Exception {
        write(dir, metaDir + "/sencha.cfg", read(dir, metaDir + "/sencha.cfg")
            .replaceAll(versionKey.replace(".", "\\.") + "=.*", versionKey + "=4.0.0.0"));
        write(dir, metaDir + "/codegen.json", read(dir, metaDir + "/codegen.json")
            .replaceAll("\"cmdVersion\": \"[^\"]*\"", "\"cmdVersion\": \"4.0.0.0\""));
    }

    private interface Check {
        boolean ok() throws Exception;
    }

    private static void waitFor(Check check) throws Exception {
        for (long until = System.currentTimeMillis() + 60000; !check.ok(); Thread.sleep(200)) {
            assertTrue("timed out", System.currentTimeMillis() < until);
        }
    }

    /**
     * Each part is in the text, after the one before it.
     */
    private static void inOrder(String text, String... parts) {
        int at = 0;
        for (String part : parts) {
            int found = text.indexOf(part, at);
            assertTrue("lacks (in order) " + part + ":\n" + text, found >= 0);
            at = found + part.length();
        }
    }

    private static String read(File dir, String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File dir, String path, String text) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
