/*
 * Generates an app in-process before each test, with TempHome pointing user.home at a temporary
 * folder, then runs "app resolve" on one of its pages and compares the file it writes. resolve
 * builds the command line with "-cwd=" on the app folder, the page's full path and the output
 * file, and appends the mode switches given to it. read trims the output and turns "\r\n" into
 * "\n", so the expected strings hold one class per line with no trailing newline.
 */
package com.sencha.command.app;

import com.sencha.command.Sencha;
import com.sencha.command.TempHome;
import com.sencha.command.generator.GenerateJobsTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * "sencha app resolve -uri page -output-file f -mode m": the page of an app generated from the stand-in
 * framework is loaded (resolver.js in the browser stand-in) and the classes it loaded are written in load
 * order.
 */
public class AppResolveTest {
    /**
     * Fresh per test, so each test generates its app into an empty folder.
     */
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Rule
    public TempHome home = new TempHome();

    @Test
    public void writesTheClassFilesThePageLoadsInOrder() throws Exception {
        File app = generateApp();
        File out = new File(app, "deps.txt");

        // In "Filenames" mode each line is one loaded file, given relative to the app folder, in
        // the order the page loaded it.
        resolve(app, "index.html", out, "-mode", "Filenames");
        assertEquals("ext/src/app/Controller.js\next/src/app/Application.js\napp/controller/Main.js\n"
            + "ext/src/container/Container.js\next/src/panel/Panel.js\napp/view/Main.js", read(out));

        try {
            // A page that does not exist must make the command throw, not write an empty list.
            resolve(app, "missing.html", out, "-mode", "Filenames");
            fail("a page that does not load must fail");
        } catch (RuntimeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Failed capturing dynamic dependencies"));
        }
    }

    @Test
    public void xtemplateModeFillsTheTemplateForEachClass() throws Exception {
        File app = generateApp();
        File out = new File(app, "deps.txt");

        // In "XTemplate" mode the template is filled once per loaded class, "{class}" with its
        // name and "{path}" with its file, giving one line per class in the same order as
        // "Filenames".
        resolve(app, "index.html", out, "-mode", "XTemplate", "-tpl", "{class}: {path}");
        assertEquals("Ext.app.Controller: ext/src/app/Controller.js\nExt.app.Application: ext/src/app/Application.js\n"
            + "MyApp.controller.Main: app/controller/Main.js\nExt.container.Container: ext/src/container/Container.js\n"
            + "Ext.panel.Panel: ext/src/panel/Panel.js\nMyApp.view.Main: app/view/Main.js", read(out));
    }

    private File generateApp() {
        File app = new File(_tmp.getRoot(), "MyApp");
        new Sencha(false).dispatch(new String[] {"-sdk", GenerateJobsTest.SDK, "generate", "app", "MyApp", app.getPath()});
        return app;
    }

    private void resolve(File app, String page, File out, String... mode) {
        // Uses the joined "-cwd=folder" form, so the command runs in the app folder whatever the
        // test's working directory is.
        List<String> args = new ArrayList<>(Arrays.asList("-cwd=" + app.getPath(), "app", "resolve", "-uri",
            new File(app, page).getPath(), "-output-file", out.getPath()));
        args.addAll(Arrays.asList(mode));
        new Sencha(false).dispatch(args.toArray(new String[0]));
    }

    private static String read(File f) throws Exception {
        // Without trim and the "\r\n" replacement, a trailing newline or Windows line ends would
        // break the exact comparisons.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim().replace("\r\n", "\n");
    }
}
