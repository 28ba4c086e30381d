package com.sencha.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the program as a user does: Sencha.main in a program of its own, in a given folder, with the test's
 * class path and user.home; returns what it printed.
 */
public final class SenchaRunner {
    /**
     * Runs the command line in dir and checks the exit status (321, the code's error exit, reaches the
     * shell as 321 & 0xff).
     */
    public static String run(File dir, int expectedExit, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + System.getProperty("user.home"),
            "-cp", System.getProperty("java.class.path"), Sencha.class.getName()));
        cmd.addAll(Arrays.asList(args));
        File log = File.createTempFile("sencha", ".log");
        try {
            Process proc = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log)
                .start();
            assertTrue("timed out", proc.waitFor(300, TimeUnit.SECONDS));
            String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertEquals(out, expectedExit & 0xff, proc.exitValue());
            return out;
        } finally {
            log.delete();
        }
    }

    private SenchaRunner() {
    }
}
