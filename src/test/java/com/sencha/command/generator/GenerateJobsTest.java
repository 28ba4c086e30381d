package com.sencha.command.generator;

import com.sencha.command.Sencha;
import com.sencha.command.TempHome;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The generate jobs as the program runs them (in-process), from the stand-in framework
 * stubs/framework: they run the targets of the program's plug-in script, which write the
 * template trees of the base folder.
 */
public class GenerateJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public TempHome home = new TempHome();

    public static final String SDK = new File("stubs/framework").getAbsolutePath();

    /**
     * "generate app" makes a workspace holding a copy of the framework and the app; inside the app
     * each class generator writes its class (the app is recognised as one); a model needs fields.
     */
    @Test
    public void appAndItsClasses() throws Exception {
        File app = new File(tmp.getRoot(), "MyApp");
        sencha(tmp.getRoot(), "-sdk", SDK, "generate", "app", "MyApp", app.getPath());

        assertTrue(new File(app, "ext/cmd/sencha.cfg").exists());
        assertTrue(new File(app, "packages").isDirectory());
        contains(app, ".sencha/workspace/sencha.cfg", "ext.dir=${workspace.dir}/ext");
        contains(app, ".sencha/app/sencha.cfg", "app.name=MyApp", "app.framework=ext", "app.cmd.version=5.0.0.0");
        contains(app, "app.json", "\"name\": \"MyApp\"");
        contains(app, "build.xml", "<project name=\"MyApp\"", "<x-sencha-command");
        contains(app, "index.html", "<title>MyApp</title>", "src=\"ext/ext.js\"", "src=\"app.js\"");
        contains(app, "app.js", "name: 'MyApp'", "'Main'");
        contains(app, "app/controller/Main.js", "Ext.define('MyApp.controller.Main'", "'Ext.app.Controller'");
        contains(app, "app/view/Main.js", "Ext.define('MyApp.view.Main'", "'Ext.panel.Panel'");

        sencha(app, "generate", "controller", "Users");
        sencha(app, "generate", "view", "user.List");
        sencha(app, "generate", "model", "-fields", "id:int,name:string,note", "User");
        sencha(app, "generate", "form", "-fields", "email:email:E-Mail,name", "Login");
        sencha(app, "generate", "profile", "Phone");
        sencha(app, "generate", "theme", "-path", app.getPath(), "Dark");

        contains(app, "app/controller/Users.js", "Ext.define('MyApp.controller.Users'");
        contains(app, "app/view/user/List.js", "Ext.define('MyApp.view.user.List'");
        contains(app, "app/model/User.js", "Ext.define('MyApp.model.User'", "extend: 'Ext.data.Model'",
            "{ name: 'id', type: 'int' },\n        { name: 'name', type: 'string' },\n"
                + "        { name: 'note', type: 'auto' }\n    ]");
        contains(app, "app/view/Login.js", "extend: 'Ext.form.Panel'", "xtype: 'login'",
            "{ xtype: 'emailfield', name: 'email', label: 'E-Mail' }",
            "{ xtype: 'textfield', name: 'name', label: 'Name' }");
        contains(app, "app/profile/Phone.js", "Ext.define('MyApp.profile.Phone'", "'Ext.app.Profile'");
        contains(app, "resources/theme/Dark/theme.html", "src=\"../../../ext/ext.js\"", "href=\"Dark.css\"");
        assertTrue(new File(app, "resources/theme/Dark/Dark.scss").exists());

        fails("fields", app, "generate", "model", "Item");
        assertFalse(new File(app, "app/model/Item.js").exists());

        // the app compiles: every class it extends is found in the framework
        File out = new File(tmp.getRoot(), "all.js");
        sencha(app, "compile", "-temp-directory=" + new File(tmp.getRoot(), "compile-tmp"), "concatenate",
            "-output-file=" + out);
        contains(tmp.getRoot(), "all.js", "Ext.define('Ext.form.Panel'", "Ext.define('MyApp.view.Login'");
    }

    /**
     * "generate workspace" copies the framework in and records it; "generate package" in the
     * workspace writes a package of the given type into its packages folder; "generate app -refresh
     * false" in it writes the app without its bootstrap script.
     */
    @Test
    public void workspaceAndPackage() throws Exception {
        File ws = new File(tmp.getRoot(), "ws");
        sencha(tmp.getRoot(), "-sdk", SDK, "generate", "workspace", ws.getPath());
        assertTrue(new File(ws, "ext/src/app/Controller.js").exists());
        contains(ws, ".sencha/workspace/sencha.cfg", "workspace.packages.dir=${workspace.dir}/packages",
            "ext.dir=${workspace.dir}/ext");

        sencha(ws, "generate", "package", "-type", "theme", "dark");
        File pkg = new File(ws, "packages/dark");
        contains(pkg, "package.json", "\"name\": \"dark\"", "\"type\": \"theme\"", "\"version\": \"1.0.0\"");
        contains(pkg, ".sencha/package/sencha.cfg", "package.classpath=${package.dir}/src");
        contains(pkg, "build.xml", "<project name=\"dark\"");
        assertTrue(new File(pkg, "src").isDirectory());

        sencha(ws, "-sdk", SDK, "generate", "app", "-refresh", "false", "MyApp", new File(ws, "MyApp").getPath());
        assertTrue(new File(ws, "MyApp/app.js").exists());
        assertFalse(new File(ws, "MyApp/bootstrap.js").exists());
    }

    /**
     * "generate app" outside a framework, or with a name that is no identifier, is refused.
     */
    @Test
    public void appMistakes() throws Exception {
        fails("Non-framework directory", tmp.getRoot(), "generate", "app", "Outside",
            new File(tmp.getRoot(), "Outside").getPath());
        fails("Invalid application name : my-app", tmp.getRoot(), "-sdk", SDK, "generate", "app", "my-app",
            new File(tmp.getRoot(), "bad").getPath());
    }

    /**
     * Runs the program in-process in dir (also for AppBuildJobsTest).
     */
    public static void sencha(File dir, String... args) {
        List<String> all = new ArrayList<>();
        all.add("-cwd=" + dir.getAbsolutePath());
        all.addAll(Arrays.asList(args));
        new Sencha(false).dispatch(all.toArray(new String[0]));
    }

    /**
     * Runs the program in dir and expects it to fail with the message.
     */
    public static void fails(String message, File dir, String... args) {
        try {
            sencha(dir, args);
        } catch (RuntimeException ex) {
            assertTrue(ex.getMessage(), String.valueOf(ex.getMessage()).contains(message));
            return;
        }
        fail("no error for " + Arrays.asList(args));
    }

    private static void contains(File dir, String path, String... parts) throws Exception {
        String text = new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
        for (String part : parts) {
            assertTrue(path + " lacks " + part + ":\n" + text, text.contains(part));
        }
    }
}
