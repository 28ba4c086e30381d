/*
 * Checks how BuildEnvironment.load classifies a folder as a workspace, app, package, framework or
 * plain program environment, and how each kind layers its configuration. setUp points user.home at
 * a temp folder and builds a workspace with .sencha/workspace/sencha.cfg, workspace.json and an
 * ext/cmd/sencha.cfg framework. Each test then adds its own app or package under that workspace,
 * or loads a folder outside it. The key shared gets a different value in every layer, so one
 * lookup shows which layer won, and tearDown restores user.home afterwards.
 */
package com.sencha.command.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sencha.util.Configuration;
import com.sencha.util.Locator;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading the environment of the folder a command runs in: which kind is recognized, and how the
 * configuration layers (own files, workspace, framework, program) are put together.
 */
public class BuildEnvironmentTest {
    /**
     * Each test gets a fresh root folder that is deleted afterwards, so the files written by setUp
     * and by each test never carry over to the next test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Value of user.home before setUp changed it; tearDown puts it back because system properties
     * are shared by the whole JVM.
     */
    private String _home;
    /**
     * Canonical workspace root, so its getPath strings can be compared directly with the
     * directories and paths the environment reports.
     */
    private File _ws;

    @Before
    public void setUp() throws Exception {
        // The user's own configuration folder lives under user.home; point it at a temp folder.
        _home = System.getProperty("user.home");
        // Must happen before any load call, since the user's settings folder is looked up under
        // this property; the program-configuration test writes .sencha/cmd/sencha.cfg into it.
        System.setProperty("user.home", tmp.newFolder("home").getPath());

        _ws = tmp.newFolder("ws").getCanonicalFile();
        // ${workspace.dir} is left for loading to expand; the first test expects ext.dir to come
        // back as the absolute path of _ws/ext.
        write(_ws, ".sencha/workspace/sencha.cfg",
            "ext.dir=${workspace.dir}/ext\nshared=workspace\nws.only=yes\n");
        write(_ws, "workspace.json", "{\"title\": \"Demo\"}");
        // The framework layer: framework.cmd.minver and framework.cmd.version bound the program
        // versions it accepts, and its value of shared sits below the app and package values.
        write(_ws, "ext/cmd/sencha.cfg", "framework.name=ext\nframework.version=4.2.1\n"
            + "framework.cmd.minver=3.0.0\nframework.cmd.version=4.0.0\nshared=framework\n");
    }

    @After
    public void tearDown() {
        // Restores the real value so later tests in the same JVM read the real user settings
        // folder.
        System.setProperty("user.home", _home);
    }

    @Test(timeout = 60000)
    public void workspaceAndAppLayerTheirConfiguration() throws Exception {
        File app = new File(_ws, "app");
        // The app layer overrides shared and references itself in app.self; ${app.dir} expands to
        // the app folder, which makes the classpath app/src.
        write(app, ".sencha/app/sencha.cfg",
            "app.framework=ext\napp.classpath=${app.dir}/src\nshared=app\napp.self=${app.self}/${shared}\n");
        write(app, "app.json", "{\"name\": \"MyApp\", \"requires\": []}");
        new File(app, "src/view").mkdirs();

        // The cast picks the Configuration overload of load; loading the workspace root itself
        // gives a WorkspaceEnvironment.
        BuildEnvironment ws = BuildEnvironment.load((Configuration) null, _ws);
        assertTrue(ws instanceof WorkspaceEnvironment);
        assertSame(ws, ws.mustGetWorkspaceEnvironment());
        // The title field of workspace.json shows up as the property workspace.title.
        assertEquals("Demo", ws.getConfigProperty("workspace.title"));
        assertEquals(new File(_ws, "ext").getPath(), ws.getConfigProperty("ext.dir"));
        // loadWorkspace walks up from ext/cmd to the folder holding the workspace; from the temp
        // root it finds none and returns null.
        assertEquals(_ws.getPath(), EnvironmentDescriptor.loadWorkspace(new File(_ws, "ext/cmd")).getPath());
        assertNull(EnvironmentDescriptor.loadWorkspace(tmp.getRoot()));

        // Loading starts in a sub-folder and finds the app above it.
        BuildEnvironment env = BuildEnvironment.load((Configuration) null, new File(app, "src/view"));
        assertTrue(env instanceof AppEnvironment);
        assertSame(env, env.mustGetAppEnvironment());
        Configuration config = env.getConfig();
        // buildenvironment.dir is the app folder that was found above, while
        // buildenvironment.load.dir keeps src/view, where loading began.
        assertEquals(app.getPath(), config.get("buildenvironment.dir"));
        assertEquals(new File(app, "src/view").getPath(), config.get("buildenvironment.load.dir"));
        assertEquals("MyApp", env.getEnvironmentName());
        assertEquals(new File(app, "src").getPath(), env.getClassPath());
        assertEquals("app", config.get("shared"));                    // own files win
        // The self-reference in app.self is left as written, while ${shared} in the same value
        // resolves to the app layer's value, app.
        assertEquals("${app.self}/app", config.get("app.self"));       // a reference to itself stays
        assertEquals("yes", config.get("ws.only"));                   // then the workspace
        assertEquals("4.2.1", config.get("framework.version"));       // then the framework
        assertEquals(_ws.getPath(), env.mustGetWorkspaceEnvironment().getDirectory());
        assertEquals(new File(_ws, "ext").getPath(), env.mustGetFrameworkEnvironment().getDirectory());
        // Reads the expected value from the base folder's own sencha.cfg, so the test does not
        // depend on what that port actually is.
        Configuration base = Configuration.read(Locator.getBaseFile("sencha.cfg"));
        assertEquals(base.get("cmd.web.port"), config.get("cmd.web.port"));   // then the program
    }

    @Test
    public void programConfigurationComesFromTheBaseFolderUnderUserSettings() throws Exception {
        Configuration base = Configuration.read(Locator.getBaseFile("sencha.cfg"));
        // Writes into the redirected user.home, so only this temp settings file takes part.
        write(new File(System.getProperty("user.home")), ".sencha/cmd/sencha.cfg",
            "cmd.web.port=2000\ncmd.version=1.0.0\n");

        // A fresh folder with no workspace, app, package or framework gives a CmdEnvironment,
        // layered from the base folder and the user's .sencha/cmd settings.
        BuildEnvironment env = BuildEnvironment.load((Configuration) null, tmp.newFolder("plain"));
        assertTrue(env instanceof CmdEnvironment);
        Configuration config = env.getConfig();
        assertEquals("2000", config.get("cmd.web.port"));              // user setting wins
        // The user file also sets cmd.version=1.0.0, yet the base folder's value is kept: version
        // keys are not overridden by user settings.
        assertEquals(base.get("cmd.version"), config.get("cmd.version"));   // but not over the version
        assertEquals(base.get("cmd.minver"), config.get("cmd.minver"));
        assertEquals(Locator.getUserDir("repo").getPath(), config.get("repo.local.dir"));
        assertEquals(Locator.getBaseFile().getPath(), config.get("cmd.dir"));
        // Expects a sencha.cfg in the entry named after the base folder under the all-versions
        // folder.
        assertTrue(new File(Locator.getAllVersionsDir(), Locator.getBaseFile().getName() + "/sencha.cfg").exists());
    }

    @Test
    public void packageNeedsItsDescriptor() throws Exception {
        File pkg = new File(_ws, "packages/tools");
        // shared=package is the package layer's value; the package sits inside the workspace, so
        // ws.only still comes through from the workspace layer.
        write(pkg, ".sencha/package/sencha.cfg", "package.classpath=${package.dir}/src\nshared=package\n");
        write(pkg, "package.json", "{\"name\": \"tools\", \"type\": \"code\", \"version\": \"1.2.0\"}");

        BuildEnvironment env = BuildEnvironment.load((Configuration) null, pkg);
        assertTrue(env instanceof PackageEnvironment);
        assertSame(env, env.mustGetPackageEnvironment());
        // A package satisfies both mustGetPackageEnvironment and mustGetAppOrPackageEnvironment,
        // but mustGetAppEnvironment throws a RuntimeException whose message mentions an
        // application.
        assertSame(env, env.mustGetAppOrPackageEnvironment());
        // package.name and package.version come from the fields of package.json.
        assertEquals("tools", env.getConfigProperty("package.name"));
        assertEquals("1.2.0", env.getConfigProperty("package.version"));
        assertEquals(new File(pkg, "src").getPath(), env.getClassPath());
        assertEquals("package", env.getConfigProperty("shared"));
        assertEquals("yes", env.getConfigProperty("ws.only"));
        try {
            env.mustGetAppEnvironment();
            fail("a package is not an app");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("application"));
        }

        // The model is read in the constructor: without package.json loading breaks there.
        new File(pkg, "package.json").delete();
        // Expects exactly a NullPointerException from load once the descriptor is gone.
        try {
            BuildEnvironment.load((Configuration) null, pkg);
            fail("package without package.json");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void frameworkChecksTheProgramVersionRange() throws Exception {
        // Loading ext directly gives a framework environment whose configuration still includes
        // the workspace layer above it.
        BuildEnvironment env = BuildEnvironment.load((Configuration) null, new File(_ws, "ext"));
        assertTrue(env instanceof FrameworkEnvironment);
        assertSame(env, env.mustGetFrameworkEnvironment());
        assertEquals("framework", env.getConfigProperty("shared"));
        assertEquals("yes", env.getConfigProperty("ws.only"));
        assertEquals(_ws.getPath(), env.mustGetWorkspaceEnvironment().getDirectory());

        // A framework outside any workspace that requires program versions 90.0.0 to 90.1.0.
        // Loading it still succeeds; only getFrameworkEnvironment checks the range and throws
        // IncompatibleException.
        File future = tmp.newFolder("future");
        write(future, "cmd/sencha.cfg", "framework.name=ext\nframework.version=90.0.1\nframework.cmd.minver=90.0.0\n"
            + "framework.cmd.version=90.1.0\n");
        env = BuildEnvironment.load((Configuration) null, future);
        assertTrue(env instanceof FrameworkEnvironment);
        try {
            env.getFrameworkEnvironment();
            fail("version range excludes the program");
        } catch (IncompatibleException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("90.0.0"));
            assertNull(expected.getMatchPath());           // no installed version fits either
        }
    }

    /**
     * Writes text as UTF-8 to a path relative to dir, creating missing parent folders first and
     * overwriting any existing file.
     */
    private static void write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
