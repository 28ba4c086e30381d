/*
 * Runs the "compile" command in this process against a small workspace built fresh in a temporary
 * folder, then reads back the files its steps write. setUp points user.home at an empty temporary
 * folder for the test and tearDown puts the old value back. setUp also writes the workspace
 * config, a framework with one class, and an app whose app.js requires Main, which extends Base,
 * next to an unused class and a stylesheet. Each test then writes the app.json and index.html of
 * the page style it checks, calls compile with steps chained by "and", and compares bundle, JSON,
 * page, archive, deltas or manifest.
 */
package com.sencha.tools.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sencha.cli.Arguments;
import com.sencha.command.Sencha;
import com.sencha.util.JsonUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The app steps of "compile" on a small app in a workspace: load-app, concatenate of the loaded
 * set, app-resources, microload (the JSON written), markup (the page written), deltas of a changed
 * file and the cache manifest.
 */
public class AppPageTest {
    /**
     * A new folder is made and deleted for each test, so outputs, archives and deltas never carry
     * over from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The user.home value before the test; the property is shared by the whole process, so it must
     * be restored for later tests.
     */
    private String _home;
    private File _app;
    /**
     * Only named here, not created; the compile steps write into it.
     */
    private File _out;

    @Before
    public void setUp() throws Exception {
        _home = System.getProperty("user.home");
        System.setProperty("user.home", tmp.newFolder("home").getPath());

        // getCanonicalFile resolves links in the temporary path, so every path built from ws below
        // is in canonical form.
        File ws = tmp.newFolder("ws").getCanonicalFile();
        write(ws, ".sencha/workspace/sencha.cfg", "ext.dir=${workspace.dir}/ext\n");
        // Framework config: its name and version, the Cmd version bounds, and a classpath of the
        // framework's src folder.
        write(ws, "ext/cmd/sencha.cfg", "framework.name=ext\nframework.version=4.2.1\n"
            + "framework.cmd.minver=3.0.0\nframework.cmd.version=4.0.0\n"
            + "framework.classpath=${framework.dir}/src\n");
        // The only framework class, declared to the compiler by the @define directive.
        write(ws, "ext/src/Base.js", "// @define Ext.Base\nExt.Base = function () {};\n");
        // The framework file the page loads itself: the tests expect it in the bootstrap JSON but
        // never in a bundle.
        write(ws, "ext/ext-all.js", "var Ext = {};\n");

        _app = new File(ws, "app");
        // The app classpath holds app.js as well as the app folder, so app.js is scanned and its
        // requires followed.
        write(_app, ".sencha/app/sencha.cfg",
            "app.framework=ext\napp.classpath=${app.dir}/app.js,${app.dir}/app\n");
        // app.js requires Main only, and Main extends Base, so the loaded set is Base, Main,
        // app.js in that order, without Unused.
        write(_app, "app.js", "Ext.require('MyApp.view.Main');\nwindow.appStarted = true;\n");
        write(_app, "app/view/Base.js", "Ext.define('MyApp.view.Base', {\n    title: 'base'\n});\n");
        write(_app, "app/view/Main.js",
            "Ext.define('MyApp.view.Main', {\n    extend: 'MyApp.view.Base',\n    title: 'main'\n});\n");
        // On the classpath but required by nothing; every bundle check asserts that it is absent.
        write(_app, "app/view/Unused.js", "Ext.define('MyApp.view.Unused', {\n});\n");
        write(_app, "resources/app.css", "body { color: red; }\n");
        _out = new File(tmp.getRoot(), "out");
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", _home);
    }

    @Test
    public void microloaderAppIsBundledAndItsJsonAndPageWritten() throws Exception {
        writeMicroloaderApp();

        // One compile run with the steps chained by "and": copying resources, concatenating the
        // loaded set, writing two JSON files (with -bootstrap, the second goes next to the app)
        // and rewriting the page.
        compile("load-app", "-tag-name", "page", "-temp-directory", tmp.newFolder("t").getPath(),
            "and", "app-resources", "-output-path", _out.getPath(),
            "and", "concatenate", "-output-file", out("app.js"),
            "and", "microload", "-operation", "json", "-output-path", out("app.json"),
            "and", "microload", "-operation", "json", "-bootstrap", "-output-path",
                new File(_app, "bootstrap.json").getPath(),
            "and", "markup", "-output-path", out("index.html"));

        // the bundle: app.js after the classes it requires (Base before Main), nothing unused
        String bundle = read(new File(_out, "app.js"));
        int base = bundle.indexOf("Ext.define('MyApp.view.Base'");
        int main = bundle.indexOf("Ext.define('MyApp.view.Main'");
        int app = bundle.indexOf("window.appStarted");
        // Because base must be non-negative and smaller than main, which is smaller than app, this
        // one check also proves that main and app were found.
        assertTrue(bundle, base >= 0 && base < main && main < app);
        assertFalse(bundle, bundle.contains("MyApp.view.Unused"));
        assertEquals("body { color: red; }\n", read(new File(_out, "resources/app.css")));

        // the output model: the sdk (loaded by the page) and the microloader are left out
        Map<String, Object> json = json(new File(_out, "app.json"));
        assertEquals("7c2a5aa2-2f6a-4b40-9ac0-1f0e4f2b3f10", json.get("id"));
        // The parsed list's toString checks entries, order and keys at once; the "bundle" flag
        // from app.json is not carried into the output.
        assertEquals("[{path=app.js, update=delta}]", json.get("js").toString());
        assertEquals("[{path=resources/app.css, update=delta}]", json.get("css").toString());

        // the bootstrap model: every resource, relative to where the JSON is written
        Map<String, Object> boot = json(new File(_app, "bootstrap.json"));
        // Paths are relative to the app folder where this JSON lands, so the framework file keeps
        // its "../ext" prefix.
        assertEquals("[{path=../ext/ext-all.js}, {path=app.js, update=delta}]", boot.get("js").toString());

        // the page: the microloader tag gives way to the output tags, the rest stays
        String page = read(new File(_out, "index.html"));
        assertTrue(page, page.contains("<title>My App</title>"));
        assertTrue(page, page.contains("<link rel=\"stylesheet\" href=\"resources/app.css\"/>"));
        assertTrue(page, page.contains("<script type=\"text/javascript\" src=\"app.js\"></script>"));
        assertFalse(page, page.contains("microloader"));
        // "</head>" after the script reference means the new tag sits inside the head.
        assertTrue(page, page.indexOf("</head>") > page.indexOf("src=\"app.js\""));
    }

    @Test
    public void microloaderPageHoldsTheMicroloaderWithTheModelInItsMode() throws Exception {
        writeMicroloaderApp();
        // A minimal microloader: a function expression, so the model in parentheses written after
        // it turns it into a call.
        write(_app, "loader.js", "(function (model) {})\n");

        compile("load-app", "-tag-name", "page", "-temp-directory", tmp.newFolder("t").getPath(),
            "and", "microload", "-operation", "page", "-mode", "production",
                "-microloader-path", new File(_app, "loader.js").getPath(), "-output-path", out("index.html"));

        String page = read(new File(_out, "index.html"));
        // the microloader tag gives way to the inlined microloader, called with the output model
        assertTrue(page, page.contains("<title>My App</title>\n<script type=\"text/javascript\">\n"
            + "(function (model) {})\n({\"id\":\"7c2a5aa2-2f6a-4b40-9ac0-1f0e4f2b3f10\","
            + "\"js\":[{\"path\":\"app.js\",\"update\":\"delta\"}],"
            + "\"css\":[{\"path\":\"resources/app.css\",\"update\":\"delta\"}],"
            + "\"mode\":\"production\"});</script>\n</head>"));
    }

    @Test
    public void xcompileBlockIsGatheredAndReplacedByTheBundle() throws Exception {
        // Without js or css lists, the page is built from the x-compile markers below rather than
        // from a microloader model.
        write(_app, "app.json", "{\"name\": \"MyApp\", \"requires\": []}");
        write(_app, "index.html", "<html>\n<head>\n<title>My App</title>\n"
            + "<!-- <x-compile> -->\n"
            + "    <!-- <x-bootstrap> -->\n"
            + "    <link rel=\"stylesheet\" href=\"resources/app.css\"/>\n"
            + "    <script src=\"../ext/ext-all.js\"></script>\n"
            + "    <!-- </x-bootstrap> -->\n"
            + "    <script src=\"app.js\"></script>\n"
            + "<!-- </x-compile> -->\n"
            + "</head>\n<body></body>\n</html>\n");

        // -js-bundle-file-name gives the file name that the script tag replacing the marked block
        // refers to.
        compile("load-app", "-tag-name", "page", "-temp-directory", tmp.newFolder("t").getPath(),
            "-js-bundle-file-name", "all-classes.js",
            "and", "concatenate", "-output-file", out("all-classes.js"),
            "and", "markup", "-output-path", out("index.html"));

        String bundle = read(new File(_out, "all-classes.js"));
        int main = bundle.indexOf("Ext.define('MyApp.view.Main'");
        assertTrue(bundle, main >= 0 && main < bundle.indexOf("window.appStarted"));
        assertFalse(bundle, bundle.contains("MyApp.view.Unused"));
        // Everything inside x-bootstrap is left to the page and not concatenated.
        assertFalse(bundle, bundle.contains("var Ext = {}"));      // bootstrap: not bundled

        // The whole x-compile block, x-bootstrap part and indentation included, becomes one script
        // tag; the lines around it are unchanged.
        assertEquals("<html>\n<head>\n<title>My App</title>\n"
            + "<script type=\"text/javascript\" src=\"all-classes.js\"></script>\n"
            + "</head>\n<body></body>\n</html>\n", read(new File(_out, "index.html")));
    }

    @Test
    public void deltasFollowAChangedFileAndTheCacheManifestListsItsSections() throws Exception {
        writeMicroloaderApp();
        // The archive keeps each version of a resource under a folder named after it; the deltas
        // folder holds, per resource, one JSON file per older version.
        File archive = new File(tmp.getRoot(), "archive"), deltas = new File(tmp.getRoot(), "deltas");
        // The same argument list is run three times, so each run sees the archive left by the one
        // before.
        String[] build = { "load-app", "-tag-name", "page", "-temp-directory", tmp.newFolder("t").getPath(),
            "and", "app-resources", "-output-path", _out.getPath(),
            "and", "deltas", "-resource-path", _out.getPath(), "-archive-path", archive.getPath(),
                "-delta-path", deltas.getPath(),
            "and", "microload", "-operation", "json", "-output-path", out("app.json"),
            "and", "cache-manifest", "-cache-manifest-path", out("cache.appcache") };

        compile(build);
        String before = read(new File(_out, "app.js"));
        String manifest = read(new File(_out, "cache.appcache"));
        // The hash line must be exactly 40 lowercase hex digits, followed by the sections taken
        // from "appCache" in app.json; "\\*" matches a literal star.
        assertTrue(manifest, manifest.matches("CACHE MANIFEST\n# [0-9a-f]{40}\n\n"
            + "CACHE:\nindex.html\n\nNETWORK:\n\\*\n\nFALLBACK:\noffline/ offline.html\n"));
        // After the first build there is one archived version and nothing to diff against, so no
        // delta folder.
        assertEquals(1, new File(archive, "app.js").list().length);
        assertFalse(new File(deltas, "app.js").exists());

        File source = new File(_app, "app.js");
        // Text is added before and after the old content, so most of the new file is the old text
        // unchanged and the delta can copy it.
        write(_app, "app.js", "// started\n" + read(source) + "Ext.onReady(function () {});\n");
        // Pushes the modification time 10 seconds ahead so the file differs in time from the
        // earlier build's copy.
        source.setLastModified(System.currentTimeMillis() + 10000);
        compile(build);
        String after = read(new File(_out, "app.js"));
        assertNotEquals(before, after);

        // app.js was updated: its old version was archived and a delta leads from it to the new one
        String[] versions = new File(archive, "app.js").list();
        assertEquals(2, versions.length);
        File[] deltaFiles = new File(deltas, "app.js").listFiles();
        assertEquals(1, deltaFiles.length);
        // A delta file is named after the old version plus ".json", so dropping the suffix gives
        // that version's archive entry name.
        String oldVersion = deltaFiles[0].getName().replace(".json", "");
        assertEquals(before, read(new File(new File(archive, "app.js"), oldVersion)));
        List<?> delta = (List<?>) JsonUtil.fromJson(read(deltaFiles[0]));
        assertEquals(after, applyDelta(before, delta));
        // A prefix string, one offset/length pair and a suffix string make four entries;
        // re-sending the whole text as several pieces would not fit.
        assertTrue(delta.toString(), delta.size() < 6);                   // copies, not a rewrite
        assertFalse(new File(deltas, "resources").exists());             // app.css did not change

        // the written JSON carries the new version of each resource
        String js = json(new File(_out, "app.json")).get("js").toString();
        // With two archived versions, versionOf returns the one that is not the old one, so the
        // JSON must refer to the newest version.
        assertTrue(js, js.contains(versionOf(archive, "app.js", oldVersion)));

        // a second change: the delta from the first version now leads to the newest content
        write(_app, "app.js", read(source) + "Ext.onReady(function () {});\n");
        // 20 seconds ahead, past the 10 of the first change, so this version is again newer.
        source.setLastModified(System.currentTimeMillis() + 20000);
        compile(build);
        String latest = read(new File(_out, "app.js"));
        assertNotEquals(after, latest);
        // The delta file for the first version is read again at the same path: it now leads from
        // the first version to the latest content.
        assertEquals(latest, applyDelta(before, (List<?>) JsonUtil.fromJson(read(deltaFiles[0]))));

        // a cached file changed, so the manifest changes
        write(_out, "index.html", "<html></html>\n");
        // Only the manifest step runs; the changed content of the cached index.html alone has to
        // change the hash line.
        compile("cache-manifest", "-cache-manifest-path", out("cache.appcache"));
        assertNotEquals(manifest, read(new File(_out, "cache.appcache")));
    }

    private void writeMicroloaderApp() throws Exception {
        // The framework file is listed but not bundled, app.js is bundled and delta-updated, and
        // "appCache" gives the manifest's three sections.
        write(_app, "app.json", "{\"name\": \"MyApp\", \"requires\": [],\n"
            + " \"id\": \"7c2a5aa2-2f6a-4b40-9ac0-1f0e4f2b3f10\",\n"
            + " \"js\": [{\"path\": \"../ext/ext-all.js\"},\n"
            + "        {\"path\": \"app.js\", \"bundle\": true, \"update\": \"delta\"}],\n"
            + " \"css\": [{\"path\": \"resources/app.css\", \"update\": \"delta\"}],\n"
            + " \"appCache\": {\"cache\": [\"index.html\"], \"network\": [\"*\"],"
            + " \"fallback\": [\"offline/ offline.html\"]}}");
        // The script tag with id "microloader" is what the markup and microload steps replace.
        write(_app, "index.html", "<!DOCTYPE HTML>\n<html manifest=\"\">\n<head>\n<title>My App</title>\n"
            + "<script id=\"microloader\" type=\"text/javascript\" src=\"microloader.js\"></script>\n"
            + "</head>\n<body></body>\n</html>\n");
    }

    /**
     * Returns "version=" plus the first archive entry name other than otherThan, or null when
     * there is none.
     */
    private static String versionOf(File archive, String path, String otherThan) {
        for (String name : new File(archive, path).list()) {
            if (!name.equals(otherThan)) {
                return "version=" + name;
            }
        }
        return null;
    }

    /** Rebuilds the new text from a delta: [offset, length] pairs copy from the old text. */
    private static String applyDelta(String old, List<?> delta) {
        StringBuilder out = new StringBuilder();
        for (int x = 0; x < delta.size(); x++) {
            Object op = delta.get(x);
            if (op instanceof Number) {
                // Parsed JSON numbers may be any Number type, so intValue is used rather than a
                // cast to Integer.
                int offset = ((Number) op).intValue(), length = ((Number) delta.get(++x)).intValue();
                out.append(old, offset, offset + length);
            } else {
                out.append(op);
            }
        }
        return out.toString();
    }

    private void compile(String... args) {
        Sencha sencha = new Sencha(false);
        // The app folder becomes the working directory, so the app and workspace configs are found
        // from there.
        sencha.applyCurrentWorkingDirectory(_app.getPath(), true);
        // "compile" is put before the given arguments, so each test passes only the compile steps
        // and their options.
        String[] all = new String[args.length + 1];
        all[0] = "compile";
        System.arraycopy(args, 0, all, 1, args.length);
        sencha.dispatch(new Arguments(all));
    }

    private String out(String name) {
        return new File(_out, name).getPath();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(File file) throws Exception {
        return (Map<String, Object>) JsonUtil.fromJson(read(file));
    }

    private static String read(File file) throws Exception {
        // Decoded as UTF-8, the same charset write uses.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        // Creates the nested folders of paths such as ".sencha/app/sencha.cfg" before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
