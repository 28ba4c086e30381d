/*
 * Runs "compile metadata" over the shared class path, and over a generated app and workspace for
 * packages, and checks each info type's text and JSON forms. The metadata helper builds each
 * command line: it puts "metadata" in front of option-only arguments, pins the base path to the
 * test folder and reads back a fresh output file. json drops a "name(...);" call wrapper so Gson
 * can parse what is inside it, and strings turns a JSON array into a list so it can be compared
 * with expected lists.
 */
package com.sencha.command.compile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * "compile metadata" in each info type, over the enabled files, paths relative to the base path
 * (the manifest type: see ManifestCreateTest).
 */
public class CompileMetadataTest extends CompileTestSupport {

    @Test
    public void classMaps() throws Exception {
        String cp = "-classpath=" + writeClassPath();

        String alias = metadata(cp, "-alias");
        assertTrue(alias, alias.startsWith("Ext.ClassManager.addNameAliasMappings({"));
        // The alias map is keyed by class name and gives a list of aliases; json() removes the
        // addNameAliasMappings call around it.
        assertEquals(Arrays.asList("widget.main"), strings(json(alias).getAsJsonObject().get("App.Main")));

        String alternates = metadata(cp, "-alternates");
        assertTrue(alternates, alternates.startsWith("Ext.ClassManager.addNameAlternateMappings({"));
        assertEquals(Arrays.asList("App.Primary"), strings(json(alternates).getAsJsonObject().get("App.Main")));

        String jsonp = metadata(cp, "-alias", "-jsonp=cb");
        // -jsonp puts the given callback name in place of the default call, so the map comes out
        // as "cb({...});".
        assertTrue(jsonp, jsonp.startsWith("cb({") && jsonp.trim().endsWith("});"));

        String loader = metadata(cp, "-loader-paths");
        assertTrue(loader, loader.startsWith("Ext.Loader.addClassPathMappings({"));
        assertEquals("lib", json(loader).getAsJsonObject().get("Lib").getAsString());
    }

    @Test
    public void fileNames() throws Exception {
        String cp = "-classpath=" + writeClassPath();

        // text lines in dependency order, through a template
        String text = metadata(cp, "-filenames", "-tpl=<script src=\"{0}\"></script>");
        // Base and Helper come first because Main extends and requires them, Util comes after Main
        // because it is only used, and Lib.Other comes last; the paths are relative to the base
        // path that metadata() passes.
        assertEquals(Arrays.asList("<script src=\"src/Base.js\"></script>", "<script src=\"src/Helper.js\"></script>",
                "<script src=\"app/Main.js\"></script>", "<script src=\"src/Util.js\"></script>",
                "<script src=\"lib/Other.js\"></script>"), Arrays.asList(text.trim().split("\n")));

        assertEquals(Arrays.asList("src/Base.js", "src/Helper.js", "app/Main.js", "src/Util.js", "lib/Other.js"),
                strings(json(metadata(cp, "-filenames", "-json"))));

        // only the enabled files
        assertEquals(Arrays.asList("lib/Other.js"),
                strings(json(metadata(cp, "exclude", "-namespace=App", "and", "metadata", "-filenames", "-json"))));
    }

    @Test
    public void definitions() throws Exception {
        String cp = "-classpath=" + writeClassPath();

        String defs = metadata(cp, "-definitions");
        // The text form writes the class's @define line, then one @require line for each required
        // class (the base class first), then its @uses lines.
        assertTrue(defs, defs.contains("//@define App.Main\n//@require App.Base\n//@require App.Helper\n"
                + "//@uses App.util.Util\n"));
        assertTrue(defs, defs.contains("//@define Lib.Other"));

        JsonObject main = json(metadata(cp, "-definitions", "-json")).getAsJsonObject().getAsJsonObject("App.Main");
        assertEquals(Arrays.asList("App.Base", "App.Helper"), strings(main.get("requires")));
        assertEquals(Arrays.asList("App.util.Util"), strings(main.get("uses")));
    }

    @Test
    public void packagesOfTheApp() throws Exception {
        String cp = "-classpath=" + writeClassPath();
        // outside an app or package there are no required packages to list
        RuntimeException outside = assertThrows(RuntimeException.class, () -> metadata(cp, "-packages"));
        // Without a current app or package there is no list of required packages, so the run fails
        // with a message naming that folder.
        assertTrue(outside.getMessage(), outside.getMessage().contains("app or package folder"));

        File app = writeApp();
        File out = new File(path("packages.js"));
        // Run from inside the app folder so that app.json's requirement of "foo" is found, with
        // its version read from the workspace package.json.
        senchaIn(app, "compile", "metadata", "-packages", "-output-file=" + out);
        assertEquals("Ext.setVersion(\"foo\", \"1.2.3\");", read(out).trim());
        senchaIn(app, "compile", "metadata", "-packages", "-json", "-output-file=" + out);
        assertEquals("1.2.3", json(read(out)).getAsJsonObject().get("foo").getAsString());
    }

    /**
     * Runs "compile <classpath> metadata <args>" (or the given sub-commands) with the test folder
     * as base path and returns the output, line ends as "\n".
     */
    private String metadata(String cp, String... args) throws Exception {
        // Each call gets its own file name, so several calls in one test read separate files.
        File out = new File(_tmp.getRoot(), "meta-" + System.nanoTime() + ".txt");
        List<String> all = new ArrayList<>();
        all.add(cp);
        // If the arguments start with a sub-command, such as the exclude chain in fileNames, the
        // caller writes "metadata" itself.
        if (args[0].startsWith("-")) {
            all.add("metadata");
        }
        all.addAll(Arrays.asList(args));
        // With the test folder as base path, file names come out relative to it, for example
        // "src/Base.js".
        all.add("-base-path=" + _tmp.getRoot().getAbsolutePath());
        all.add("-output-file=" + out.getAbsolutePath());
        compile(all.toArray(new String[0]));
        // Windows line ends are turned into "\n", so split("\n") and the startsWith checks work on
        // any platform.
        return read(out).replace("\r\n", "\n");
    }

    /**
     * The JSON inside a "prefix(...);" wrapper, or the whole text.
     */
    private static JsonElement json(String text) {
        String body = text.trim();
        if (body.endsWith(");")) {
            // For "cb({\"a\":1});" this takes the text after the first '(' and drops the closing
            // ");", which leaves "{\"a\":1}".
            body = body.substring(body.indexOf('(') + 1, body.length() - 2);
        }
        return JsonParser.parseString(body);
    }

    private static List<String> strings(JsonElement array) {
        List<String> list = new ArrayList<>();
        // The cast needs a JSON array; any other element throws a ClassCastException.
        for (JsonElement e : (JsonArray) array) {
            list.add(e.getAsString());
        }
        return list;
    }
}
