/*
 * Loads a small build file through AntScript and checks applied properties, target queries,
 * execution order and global build listeners. A listener records each started target, and the
 * shared out.txt file shows which echo ran last. Because the listener is registered only while one
 * script loads, the test also shows which scripts report to a global listener.
 */
package com.sencha.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.SubBuildListener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Running Ant build files the way plug-ins and the ant command do, and the task helpers.
 */
public class AntScriptTest {
    /**
     * Holds build.xml and its out.txt; ${basedir} resolves to this folder because build.xml sits
     * in it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runsTargetsInOrderWithAppliedPropertiesAndGlobalListeners() throws Exception {
        File build = tmp.newFile("build.xml");
        // Target one overwrites out.txt and target two appends to it, so the file's content shows
        // the order in which they ran.
        Files.write(build.toPath(), ("<project name=\"demo\" default=\"one\">\n"
            + "  <property name=\"greeting\" value=\"from-file\"/>\n"
            + "  <target name=\"one\"><echo file=\"${basedir}/out.txt\" message=\"one:${greeting};\"/></target>\n"
            + "  <target name=\"two\"><echo file=\"${basedir}/out.txt\" append=\"true\" message=\"two:${greeting}\"/></target>\n"
            + "</project>\n").getBytes("UTF-8"));

        final List<String> started = new ArrayList<String>();
        // Records target names in the order they start, across every execute call on the script.
        SubBuildListener listener = new Listener() {
            @Override
            public void targetStarted(BuildEvent event) {
                started.add(event.getTarget().getName());
            }
        };
        AntScript.addGlobalBuildListener(listener);
        AntScript script;
        // The finally block removes the global listener even when load fails, so it cannot collect
        // events in later tests.
        try {
            script = new AntScript().load(build);
        } finally {
            AntScript.removeGlobalBuildListener(listener);
        }
        // The first value applied wins, also over the file's own <property>.
        script.apply("greeting", "hi").apply("greeting", "bye");

        assertTrue(script.hasTargets("one", "two"));      // parses the file
        assertEquals("one", script.getDefaultTarget());
        assertFalse(script.hasTarget("three"));
        // Only names the script defines are kept, so {"three", "two"} gives {"two"}.
        assertArrayEquals(new String[] {"two"}, script.getSupportedTargets(new String[] {"three", "two"}));

        script.execute("two", "one");    // in the order given
        // Two appends "two:hi" first, then one overwrites the file, which leaves only "one:hi;".
        assertEquals("one:hi;", read(new File(tmp.getRoot(), "out.txt")));
        script.execute("one", "two");
        // One writes "one:hi;" and two then appends "two:hi", giving the concatenation.
        assertEquals("one:hi;two:hi", read(new File(tmp.getRoot(), "out.txt")));
        assertEquals("hi", script.getProperty("greeting"));
        // Both runs report to the listener: two, one from the first and one, two from the second.
        assertEquals(Arrays.asList("two", "one", "one", "two"), started);

        // A script loaded after the listener is removed does not report to it.
        new AntScript().load(build).execute("one");
        // Four names were recorded by the two earlier runs, and this run adds none.
        assertEquals(4, started.size());
    }

    /**
     * Reads the whole file as UTF-8.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Does nothing on every event but the ones a test overrides. */
    private static class Listener implements SubBuildListener {
        public void buildStarted(BuildEvent event) {
        }
        public void buildFinished(BuildEvent event) {
        }
        public void targetStarted(BuildEvent event) {
        }
        public void targetFinished(BuildEvent event) {
        }
        public void taskStarted(BuildEvent event) {
        }
        public void taskFinished(BuildEvent event) {
        }
        public void messageLogged(BuildEvent event) {
        }
        public void subBuildStarted(BuildEvent event) {
        }
        public void subBuildFinished(BuildEvent event) {
        }
    }
}
