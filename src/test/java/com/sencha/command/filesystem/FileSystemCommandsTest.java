/*
 * Drives the fs jobs concatenate, minify, cache, difference and slice through the dispatcher, on
 * files written into a per-test temp folder, and checks the files they produce. The fs helper puts
 * fs in front of each argument list, so each call is a fresh command line. write, path and read
 * create and read UTF-8 files relative to the temp root. The cache test changes the program-wide
 * file helper, which the @After method resets.
 */
package com.sencha.command.filesystem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sencha.command.Sencha;
import com.sencha.command.theme.ThemeCommandsTest;
import com.sencha.util.FileUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The "fs" jobs as "sencha fs ..." runs them, on files the test writes.
 */
public class FileSystemCommandsTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @After
    public void plainFileAccess() {
        // "fs cache" swaps the helper for the whole program; later tests read the disk directly again
        FileUtil.setFileSystemHelper(null);
    }

    @Test
    public void concatenateMinifyAndCache() throws Exception {
        File a = write("a.js", "var first = 1;\n");
        File b = write("b.js", "function twice(longName) {\n    return longName * 2;\n}\n");
        File all = new File(_tmp.getRoot(), "all.js");
        // -from takes a comma-separated list; the output is the files' content in list order with
        // nothing added between them.
        fs("concatenate", "-to", all.getPath(), "-from", a.getPath() + "," + b.getPath());
        assertEquals(read(a) + read(b), read(all));
        // run again over the file it wrote: the same content, not appended
        fs("concatenate", "-to", all.getPath(), "-from", a.getPath() + "," + b.getPath());
        assertEquals(read(a) + read(b), read(all));

        File yui = new File(_tmp.getRoot(), "yui.js");
        File closure = new File(_tmp.getRoot(), "closure.js");
        // Both minifiers must keep the var statement and the function name but rename the local
        // parameter longName.
        fs("minify", "-from", all.getPath(), "-to", yui.getPath());
        fs("minify", "-closure", "-from", all.getPath(), "-to", closure.getPath());
        for (File min : new File[] {yui, closure}) {
            String text = read(min);
            assertTrue(text, text.contains("var first=1;") && text.contains("function twice(") && !text.contains("longName"));
        }

        // with caching on, a file changed behind the cache's back (same time stamp) is read as before
        fs("cache", "-enable", "true", "and", "minify", "-from", a.getPath(), "-to", path("m1.js"));
        long stamp = a.lastModified();
        write("a.js", "var other = 2;\n");
        a.setLastModified(stamp);
        fs("minify", "-from", a.getPath(), "-to", path("m2.js"));
        assertEquals("var first=1;", read(new File(path("m2.js"))));
        fs("cache", "and", "minify", "-from", a.getPath(), "-to", path("m3.js"));
        assertEquals("var other=2;", read(new File(path("m3.js"))));

        try {
            // A missing input must fail with a message naming that file and must not create the
            // output.
            fs("minify", "-from", path("missing.js"), "-to", path("never.js"));
            fail("minified a missing file");
        } catch (RuntimeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("missing.js"));
        }
        assertFalse(new File(path("never.js")).exists());
    }

    @Test
    public void differenceWritesAJsonDeltaThatRebuildsTheTarget() throws Exception {
        // 200 nearly identical lines, so most of the new file can be expressed as copies from the
        // old one.
        StringBuilder old = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            old.append("Ext.define('App.view.Item").append(i).append("', { extend: 'Ext.Panel' });\n");
        }
        // Changes two lines, adds quotes and a non-ASCII é (two bytes in UTF-8) and appends a
        // tail, so the delta has to carry literal text between its copy ranges.
        String neu = old.toString().replace("Item42'", "Item42b', { \"quoted\": true }, {'").replace("Item150", "Item\u00e9")
            + "// tail\n";
        File from = write("old.js", old.toString());
        File to = write("new.js", neu);
        File delta = new File(_tmp.getRoot(), "delta.json");
        fs("difference", "-from", from.getPath(), "-to", to.getPath(), "-delta", delta.getPath());

        // numbers come in pairs copying bytes of the old file; strings add text (one char per byte)
        String base = new String(Files.readAllBytes(from.toPath()), StandardCharsets.ISO_8859_1);
        JsonArray ops = JsonParser.parseString(read(delta)).getAsJsonArray();
        StringBuilder rebuilt = new StringBuilder();
        int copies = 0;
        for (int i = 0; i < ops.size(); i++) {
            JsonElement op = ops.get(i);
            if (op.getAsJsonPrimitive().isNumber()) {
                int offset = op.getAsInt();
                // A number is an offset into the old file and the next element is a length; for
                // example, 0 followed by 120 copies old bytes 0 to 119.
                rebuilt.append(base, offset, offset + ops.get(++i).getAsInt());
                copies++;
            } else {
                rebuilt.append(op.getAsString());
            }
        }
        // At least two copy ranges, and a delta under a quarter of the new file's size, show that
        // the old file was reused rather than resent.
        assertTrue(read(delta), copies >= 2 && delta.length() < to.length() / 4);
        assertEquals(new String(Files.readAllBytes(to.toPath()), StandardCharsets.ISO_8859_1), rebuilt.toString());

        try {
            fs("difference", "-from", path("missing.js"), "-to", to.getPath(), "-delta", delta.getPath());
            fail("made a delta from a missing file");
        } catch (RuntimeException ex) {
            // A missing source must fail with a message that mentions vcdiff.
            assertTrue(ex.getMessage(), ex.getMessage().contains("vcdiff"));
        }
    }

    @Test
    public void sliceCutsTheWidgetSprites() throws Exception {
        // Reuses the theme test's capture: element 0 is the page image and element 1 its widget
        // data.
        File[] capture = ThemeCommandsTest.writeCapture(_tmp.getRoot());
        File out = new File(_tmp.getRoot(), "slices");
        fs("slice", "-image-file", capture[0].getPath(), "-data-file", capture[1].getPath(), "-output-path", out.getPath());

        BufferedImage corners = ImageIO.read(new File(out, "btn/btn-default-corners.gif"));
        BufferedImage bg = ImageIO.read(new File(out, "btn/btn-default-bg.gif"));
        // Pixel (1,0) of the corners sprite lies on the button border, which is drawn in dark
        // gray.
        assertEquals(Color.DARK_GRAY.getRGB(), corners.getRGB(1, 0));    // the border
        Color top = new Color(bg.getRGB(0, 0));
        assertTrue(top.toString(), top.getBlue() > 200 && top.getRed() > 200);    // the light top of the gradient
        assertTrue(new File(out, "btn/btn-default-sides.gif").isFile());
    }

    private void fs(String... args) {
        // Builds one complete command line with fs first and the given arguments after it, and
        // runs it on a new dispatcher.
        String[] all = new String[args.length + 1];
        all[0] = "fs";
        System.arraycopy(args, 0, all, 1, args.length);
        new Sencha(false).dispatch(all);
    }

    private File write(String name, String text) throws Exception {
        File f = new File(_tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String path(String name) {
        return new File(_tmp.getRoot(), name).getPath();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
