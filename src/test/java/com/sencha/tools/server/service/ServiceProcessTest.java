/*
 * Runs the command line in child JVMs through ServiceExtensionMain, with the test's own class path
 * and working folder, and watches each child from outside. Output and errors go to one log file,
 * readiness is found by polling /settings, and the tests check exit codes, timing and logged text.
 * Every child started is recorded so that endChildren can kill any left running when a test fails
 * midway.
 */
package com.sencha.tools.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "service start" as a user runs it: in a program of its own that finds the service through the
 * extension folder, listens on a loopback port, and ends on /shutdown or when idle.
 */
public class ServiceProcessTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The children this test started; endChildren destroys each one after the test, so a failed
     * assertion does not leave a service listening.
     */
    private final List<Process> _started = new ArrayList<>();

    @After
    public void endChildren() {
        for (Process proc : _started) {
            proc.destroyForcibly();
        }
    }

    @Test
    public void helpShowsTheServiceStartOptions() throws Exception {
        File log = tmp.newFile("help.log");
        Process proc = child(log, "help", "service", "start");
        // Help exits by itself; 120 seconds leaves room for the JVM to start and the extension to
        // load.
        assertTrue(proc.waitFor(120, TimeUnit.SECONDS));
        String text = read(log);
        // -timeout works (see below) but has no description, so help leaves it out.
        for (String option : new String[] {"-port", "-instance-id", "-allow-remote-connections"}) {
            assertTrue(text, text.contains(option));
        }
    }

    @Test
    public void serviceEndsOnShutdown() throws Exception {
        File log = tmp.newFile("shutdown.log");
        int port = freePort();
        Process proc = child(log, "service", "start", "-port", String.valueOf(port),
            "-instance-id", "process-test");
        // Blocks until the child answers HTTP, so the shutdown request does not race the service's
        // start.
        ServiceClient client = waitUntilServing(proc, port, log);

        ServiceClient.Answer answer = client.get("/shutdown");
        assertEquals(200, answer.code);
        // The id given by -instance-id comes back on the answer.
        assertEquals("process-test", answer.instanceId);
        assertEquals("{\"message\":\"ok\"}", answer.text());
        assertTrue(proc.waitFor(60, TimeUnit.SECONDS));
        // The log is the assertion message, so a failure shows what the child printed.
        assertEquals(read(log), 0, proc.exitValue());
        // The service writes the port it listens at to its output.
        assertTrue(read(log), read(log).contains("at port " + port));
    }

    @Test
    public void serviceEndsWhenIdleForItsTimeout() throws Exception {
        File log = tmp.newFile("idle.log");
        int port = freePort();
        // "-timeout 2" sets the idle time; the 2000 ms check below measures it.
        Process proc = child(log, "service", "start", "-port", String.valueOf(port), "-timeout", "2");
        ServiceClient client = waitUntilServing(proc, port, log);
        // Taken just before the last request, so the time measured after the exit covers at least
        // the idle time that follows it.
        long last = System.currentTimeMillis();
        assertEquals(200, client.get("/tasks/list").code);

        // Each request starts the idle time again; without requests the service ends itself.
        assertTrue(proc.waitFor(60, TimeUnit.SECONDS));
        // The /tasks/list request started the idle time again, so the child cannot end sooner than
        // 2 seconds after it.
        assertTrue(System.currentTimeMillis() - last >= 2000);
        assertEquals(read(log), 0, proc.exitValue());
    }

    private Process child(File log, String... args) throws IOException {
        // The same java binary and class path as the test; ServiceExtensionMain installs the
        // extension and then hands the arguments to the program's main.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"),
            ServiceExtensionMain.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // The working folder is the test's, because ServiceExtensionMain reads its files by paths
        // relative to it; errors are merged into the same log.
        Process proc = new ProcessBuilder(cmd)
            .directory(new File(System.getProperty("user.dir")))
            .redirectErrorStream(true)
            .redirectOutput(log)
            .start();
        _started.add(proc);
        return proc;
    }

    private static ServiceClient waitUntilServing(Process proc, int port, File log) throws Exception {
        ServiceClient client = new ServiceClient(port);
        // A deadline of 120 seconds; the loop also stops early if the child dies, and the log then
        // explains why.
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end && proc.isAlive()) {
            try {
                // Any answer, even an error code, means the server is up; only an IOException,
                // such as a refused connection, means not yet.
                client.get("/settings");
                return client;
            } catch (IOException ex) {
                Thread.sleep(200);
            }
        }
        // Reached when the deadline passes or the child has ended.
        throw new AssertionError("service did not start: " + read(log));
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose a free port; the socket closes on return so the child can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
