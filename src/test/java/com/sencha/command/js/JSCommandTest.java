/*
 * Runs script files through the "js" command and checks three things: console output and a Java
 * call made from the script, that no Rhino context stays bound to the thread afterwards, and how a
 * syntax error is reported.
 */
package com.sencha.command.js;

import com.sencha.command.Sencha;
import com.sencha.exceptions.ExScript;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.Context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * "js": runs script files in the program's JavaScript host, which gives them a console and the
 * Java classes.
 */
public class JSCommandTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void scriptPrintsAndWritesAFile() throws Exception {
        File written = new File(_tmp.getRoot(), "out.txt");
        // Backslashes become slashes so that a Windows path stays a valid JavaScript string
        // literal; new java.io.File('x').getName() yields "x", which gives the expected "from js
        // x".
        File script = write("script.js", "console.log('%s and %s', 'one', 'two');\n"
                + "console.log('%d files', 2);\n"
                + "Packages.com.sencha.util.FileUtil.writeFile('" + written.getPath().replace("\\", "/")
                + "', 'from js ' + new java.io.File('x').getName());\n");

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // stdout is swapped for a buffer so the two console.log lines can be compared, and the
        // finally block restores it even when the command throws.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            new Sencha(false).dispatch("js", script.getPath());
        } finally {
            System.setOut(stdout);
        }
        assertEquals("one and two\n2 files", buf.toString("UTF-8").trim());
        assertEquals("from js x", new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
        // the host leaves no script context bound to the thread that ran it
        File plain = write("plain.js", "var a = 1;\n");
        // The slot starts as a non-null marker, so if the thread dies before it records the
        // context, assertNull fails instead of passing by accident.
        Object[] left = {"not run"};
        Thread run = new Thread(() -> {
            new Sencha(false).dispatch("js", plain.getPath());
            // Context.getCurrentContext() reads the context bound to the current thread, so this
            // check is only meaningful on the thread that ran the script.
            left[0] = Context.getCurrentContext();
        });
        run.start();
        run.join();
        assertNull(left[0]);

        // a syntax error names its file and line
        File bad = write("bad.js", "var a = 1;\nfunction f() return 1; }\n");
        ExScript error = assertThrows(ExScript.class, () -> new Sencha(false).dispatch("js", bad.getPath()));
        assertTrue(error.getMessage(), error.getMessage().contains("missing { before function body"));
        assertTrue(error.getMessage(), error.getMessage().contains("bad.js#2"));
    }

    private File write(String name, String text) throws Exception {
        File f = new File(_tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
