/*
 * Runs "manifest create" over the class folders that writeClassPath prepares, then parses the JSON
 * output as an array of class entries. The test expects five entries, picks out App.Main and
 * checks its extend, alternateClassName, requires and alias fields. It then leaves out
 * -output-path to check that the command refuses to run without it.
 */
package com.sencha.command.manifest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sencha.command.Sencha;
import com.sencha.command.compile.CompileTestSupport;
import com.sencha.exceptions.ExState;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * "manifest create": the class manifest of the folders given, as JSON.
 */
public class ManifestCreateTest extends CompileTestSupport {

    @Test
    public void classManifestOfTheFolders() throws Exception {
        String folders = writeClassPath();
        File out = new File(path("out/manifest.json"));
        new Sencha(false).dispatch("manifest", "create", "-path=" + folders, "-output-path=" + out);

        JsonArray classes = JsonParser.parseString(read(out)).getAsJsonArray();
        assertEquals(5, classes.size());
        JsonObject main = null;
        // If no entry is named App.Main, main stays null and the next assertion throws a
        // NullPointerException instead of a clear failure.
        for (JsonElement e : classes) {
            if ("App.Main".equals(e.getAsJsonObject().get("name").getAsString())) {
                main = e.getAsJsonObject();
            }
        }
        assertEquals("App.Base", main.get("extend").getAsString());
        assertEquals("App.Primary", main.get("alternateClassName").getAsString());
        // The requires array is compared as raw JSON text, so the order App.Base then App.Helper
        // matters.
        assertEquals("[\"App.Base\",\"App.Helper\"]", main.get("requires").toString());
        // Alias is only checked for containment, so other aliases and either a string or an array
        // form will pass.
        assertTrue(main.toString(), main.get("alias").toString().contains("\"widget.main\""));

        ExState missing = assertThrows(ExState.class,
                () -> new Sencha(false).dispatch("manifest", "create", "-path=" + folders));
        assertTrue(missing.getMessage(), missing.getMessage().contains("output-path"));
    }
}
