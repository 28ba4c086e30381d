/*
 * Runs the fashion command end to end. A valid stylesheet must compile to the expected flattened
 * CSS, written into a folder that does not exist yet. A stylesheet using an undefined variable
 * must end the command with a RuntimeException and leave no output file.
 */
package com.sencha.command.fashion;

import com.sencha.command.Sencha;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * "sencha fashion in.scss out.css" through the program's Sass host (the base folder's fashion/src/main.js,
 * handing on to sassc).
 */
public class FashionCommandTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void compilesSassToCssAndReportsASassError() throws Exception {
        File in = write("in.scss", "$c: #123456;\n.a { .b { color: $c; } }\n");
        // The out folder is not created here, so the command has to create the parent folder
        // itself.
        File out = new File(_tmp.getRoot(), "out/in.css");
        new Sencha(false).dispatch(new String[] {"fashion", in.getPath(), out.getPath()});
        String css = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // trim ignores surrounding whitespace; the nested .a { .b } becomes the single rule .a .b,
        // with $c replaced by its value.
        assertEquals(".a .b {\n  color: #123456;\n}", css.trim());

        File bad = write("bad.scss", ".a { color: $missing; }\n");
        try {
            new Sencha(false).dispatch(new String[] {"fashion", bad.getPath(), new File(_tmp.getRoot(), "bad.css").getPath()});
            fail("a Sass error must end the command");
        } catch (RuntimeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Undefined variable"));
        }
        // A failed compile must not leave a partial bad.css behind.
        assertTrue(!new File(_tmp.getRoot(), "bad.css").exists());
    }

    private File write(String name, String text) throws Exception {
        File f = new File(_tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
