package com.sencha.tools.generator;

import com.sencha.util.FileUtil;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GeneratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Plain template files are copied byte for byte (binary ones too) over whatever the target
     * holds; ".default" files are written only where the target has none.
     */
    @Test
    public void copiesAndDefaults() throws Exception {
        File src = tmp.newFolder("src");
        byte[] binary = new byte[256];
        for (int i = 0; i < binary.length; ++i) {
            binary[i] = (byte) i;
        }
        FileUtil.writeFileData(new File(src, "resources/logo.png"), binary);
        FileUtil.writeFile(new File(src, "app.json"), "{\"name\":\"new\"}\n");
        FileUtil.writeFile(new File(src, "config/readme.txt.default"), "default text\n");

        File kept = tmp.newFolder("kept");
        FileUtil.writeFile(new File(kept, "app.json"), "{\"name\":\"old\"}\n");
        FileUtil.writeFile(new File(kept, "config/readme.txt"), "my own text\n");
        generate(src, kept, null);

        assertArrayEquals(binary, FileUtil.readFileData(new File(kept, "resources/logo.png")));
        assertEquals("{\"name\":\"new\"}\n", FileUtil.readFile(new File(kept, "app.json")));
        assertEquals("my own text\n", FileUtil.readFile(new File(kept, "config/readme.txt")));
        assertFalse(new File(kept, "config/readme.txt.default").exists());

        File fresh = tmp.newFolder("fresh");
        generate(src, fresh, null);
        assertEquals("default text\n", FileUtil.readFile(new File(fresh, "config/readme.txt")));
    }

    /**
     * ".merge" files: when the template changes, the user's edits and the template's changes are
     * merged three ways, with the previous generation (kept by the data store) as the base. Edits
     * of the same lines are a conflict: both sides are marked in the file and counted. Without a
     * data store there is no base, so a changed file is a conflict too.
     */
    @Test
    public void mergesWithDataStore() throws Exception {
        File src = tmp.newFolder("src");
        File project = tmp.newFolder("project");
        File codegen = new File(project, ".sencha/codegen.json");
        File notes = new File(project, "notes.txt");

        template(src, "one\ntwo\nthree\n");
        assertEquals(0, generate(src, project, codegen));
        assertEquals("one\ntwo\nthree\n", FileUtil.readFile(notes));
        assertTrue(codegen.exists());

        FileUtil.writeFile(notes, "ONE\ntwo\nthree\n");
        template(src, "one\ntwo\nTHREE\n");
        assertEquals(0, generate(src, project, codegen));
        assertEquals("ONE\ntwo\nTHREE\n", FileUtil.readFile(notes));
        assertFalse(new File(project, "notes.txt.$old").exists());

        FileUtil.writeFile(notes, "ONE\nmine\nTHREE\n");
        template(src, "one\ntheirs\nTHREE\n");
        assertEquals(1, generate(src, project, codegen));
        String merged = FileUtil.readFile(notes);
        assertTrue(merged, merged.contains("<<<<<<<") && merged.contains("mine") && merged.contains("theirs"));

        FileUtil.writeFile(notes, "user text\n");
        assertEquals(1, generate(src, project, null));
    }

    private static void template(File src, String content) {
        FileUtil.writeFile(new File(src, "notes.txt.merge"), content);
    }

    /**
     * Generates src into target (with a data store when codegen is given) and returns the number
     * of merge conflicts.
     */
    private static int generate(File src, File target, File codegen) {
        Generator gen = new Generator();
        if (codegen != null) {
            gen.setDataStore(new DataStoreImpl(codegen, target));
        }
        gen.setSource(src.getPath());
        gen.setTarget(target.getPath());
        gen.generate();
        return gen.getMergeConflicts();
    }
}
