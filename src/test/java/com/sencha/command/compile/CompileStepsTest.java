/*
 * Checks the compile steps whose output is something other than the concatenated classes. page
 * rewrites an HTML page's x-compile block and writes a classes file next to it. resources copies
 * folders and files. sass writes an scss file of variables and imports for the enabled classes of
 * an app built by writeApp. load-app builds a bundle and a page for a newly generated app.
 */
package com.sencha.command.compile;

import com.sencha.command.generator.GenerateJobsTest;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The "compile" steps that write other files than the concatenated classes: page (an HTML page
 * with its x-compile block and the classes it needs), resources and sass.
 */
public class CompileStepsTest extends CompileTestSupport {

    @Test
    public void pageGetsItsClassesFile() throws Exception {
        // The fw folder comes first on the class path so that fw/Ext.js, tagged core, is available
        // for the bootstrap.
        String cp = "-classpath=" + path("fw") + "," + writeClassPath();
        write("fw/Ext.js", "//@tag core\nvar Ext = Ext || {};\n");
        write("start.js", "Ext.require('App.Main');\nvar started = true;\n");
        // The x-compile block holds a bootstrap script, a script file that requires App.Main and
        // an inline script, and all of them go into the classes file.
        write("index.html", "<html>\n<head>\n<!-- <x-compile> -->\n<!-- <x-bootstrap> -->\n"
                + "<script src=\"fw/ext-dev.js\"></script>\n<!-- </x-bootstrap> -->\n"
                + "<script src=\"start.js\"></script>\n<script>Ext.onReady(function () {});</script>\n"
                + "<!-- </x-compile> -->\n</head>\n<body></body>\n</html>\n");

        compile(cp, "page", "-input-file=" + path("index.html"), "-output-page=" + path("out/index.html"));

        // The whole x-compile block becomes one script tag that points at all-classes.js, written
        // next to the output page.
        assertEquals("<html>\n<head>\n<script type=\"text/javascript\" src=\"all-classes.js\"></script>\n"
                + "</head>\n<body></body>\n</html>\n", read(new File(path("out/index.html"))));
        // the core (the bootstrap needs it), the classes the page script requires, then the scripts
        String classes = read(new File(path("out/all-classes.js")));
        assertBefore(classes, "var Ext = Ext || {};", "App.Base");
        assertBefore(classes, "App.Main", "var started = true;");
        assertBefore(classes, "var started = true;", "Ext.onReady(function () {});");
        // Nothing requires Lib.Other from the page, so it is left out.
        assertFalse(classes, classes.contains("Lib.Other"));
    }

    @Test
    public void resourcesAreCopied() throws Exception {
        write("res/css/a.css", "a { }\n");
        write("logo.png", "png");
        // A folder is copied under its own name (out/res/...), and a single file is copied by its
        // name.
        compile("resources", "-path=" + path("res") + "," + path("logo.png"), "-output-path=" + path("out"));
        assertEquals("a { }\n", read(new File(path("out/res/css/a.css"))));
        assertEquals("png", read(new File(path("out/logo.png"))));
    }

    @Test
    public void sassOfTheEnabledClasses() throws Exception {
        File app = writeApp();
        File out = new File(path("out/all.scss"));
        senchaIn(app, "compile", "exclude", "-class=MyApp.view.Unused", "and", "sass", "-vars", "-rules",
                "-class-name-vars", "-variable=$theme:neptune", "-output-file=" + out);

        String scss = read(out);
        // The -variable value comes first; after it is one include flag for each class, and it is
        // false for the class that was excluded.
        assertTrue(scss, scss.startsWith("$theme: neptune;\n$include-myapp-view-main: true;\n"
                + "$include-myapp-view-unused: false;\n"));
        // variables before rules, each imported relative to the output file
        assertBefore(scss, "@import '../ws/app/sass/var/MyApp/view/Main';",
                "@import '../ws/app/sass/src/MyApp/view/Main';");
        assertTrue(scss, scss.contains("$MyApp-resource-path: 'images' !default;"));
    }

    @Test
    public void sassOfAnAppWithANamespace() throws Exception {
        File app = writeApp();
        // With app.sass.namespace set, the sass files sit directly under view/ and have no MyApp
        // folder.
        write("ws/app/.sencha/app/sencha.cfg", "app.name=MyApp\napp.framework=ext\napp.sass.namespace=MyApp\n"
                + "app.classpath=${app.dir}/app\napp.sass.srcpath=${app.dir}/sass/src\n"
                + "app.sass.varpath=${app.dir}/sass/var\n");
        write("ws/app/sass/src/view/Main.scss", ".main { color: $main-color; }\n");
        write("ws/app/sass/var/view/Main.scss", "$main-color: red !default;\n");
        File out = new File(path("out/all.scss"));
        senchaIn(app, "compile", "sass", "-vars", "-rules", "-output-file=" + out);

        // the namespace is the top folder of the sass paths
        assertBefore(read(out), "@import '../ws/app/sass/var/view/Main';",
                "@import '../ws/app/sass/src/view/Main';");
    }

    /**
     * A freshly generated app (x-compile page) loads and is built into a bundle and its page.
     */
    @Test
    public void loadAppOfAGeneratedApp() throws Exception {
        File app = new File(path("MyApp"));
        // Generating an app needs the framework SDK, given by -sdk.
        senchaIn(_tmp.getRoot(), "-sdk", GenerateJobsTest.SDK, "generate", "app", "MyApp", app.getPath());
        // load-app reads the page's x-compile setup, then concatenate writes the bundle, and
        // markup writes the page with a script tag named after -js-bundle-file-name.
        senchaIn(app, "compile", "load-app", "-tag-name=page", "-temp-directory=" + path("t"),
                "-js-bundle-file-name=all.js", "and", "concatenate", "-output-file=" + path("out/all.js"),
                "and", "markup", "-output-path=" + path("out/index.html"));

        assertTrue(read(new File(path("out/all.js"))).contains("Ext.application({"));
        String page = read(new File(path("out/index.html")));
        assertTrue(page, page.contains("<script type=\"text/javascript\" src=\"all.js\"></script>"));
    }
}
