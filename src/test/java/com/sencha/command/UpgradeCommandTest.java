/*
 * Starts an HTTP server on loopback before each test, records each requested path, and runs
 * "sencha upgrade" in-process against it, with the server's address as the repository. The server
 * answers version.properties with version 9.9.9 and, for a matching 9.9.9 path, a zip built on the
 * fly; anything else gets a 404. The zip holds one shell script, named like the zip without
 * ".zip", that writes its arguments into installed.txt, so the test can tell whether the installer
 * ran and how it was called. The recorded paths show which files each command fetched and in what
 * order.
 */
package com.sencha.command;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * "sencha upgrade" against an update server on loopback: it serves version.properties naming 9.9.9 and, for
 * 9.9.9 only, the installer zip, whose installer (a script) records its arguments.
 */
public class UpgradeCommandTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private HttpServer _server;
    private String _repository;
    private File _installed;
    /**
     * Synchronized because the server's threads add to it while the test thread reads it.
     */
    private final List<String> _requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void serve() throws Exception {
        _installed = new File(_tmp.getRoot(), "installed.txt");
        // Port 0 lets the system pick a free port; the chosen one is read back from getAddress().
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/", this::answer);
        _server.start();
        // Ends in "/" so version folders and file names can be appended directly, as in
        // "…/9.9.9/".
        _repository = "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        _server.stop(0);
    }

    @Test
    public void checkOnlyReadsTheLatestVersion() throws Exception {
        // "-check" must fetch only version.properties: exactly one request, and the installer
        // never runs, so installed.txt is never written.
        new Sencha(false).dispatch(new String[] {"upgrade", "-check", "-repository", _repository});
        assertEquals("[/version.properties]", _requests.toString());
        assertFalse(_installed.exists());
    }

    @Test
    public void upgradeDownloadsUnzipsAndRunsTheInstaller() throws Exception {
        new Sencha(false).dispatch(new String[] {"upgrade", "-unattended", "-repository", _repository, "9.9.9"});
        // With the version named on the command line, the zip is the only request;
        // version.properties is not read.
        assertEquals(1, _requests.size());
        assertTrue(_requests.toString(), _requests.get(0).matches("/9\\.9\\.9/SenchaCmd-9\\.9\\.9-.*\\.zip"));
        String args = new String(Files.readAllBytes(_installed.toPath()), StandardCharsets.UTF_8).trim();
        // The installer must have been run in unattended mode with an absolute install prefix.
        assertTrue(args, args.startsWith("--mode unattended --prefix /"));

        try {
            // The server has no 9.9.8 folder, so its 404 must end the command with an exception
            // naming the repository and version folder.
            new Sencha(false).dispatch(new String[] {"upgrade", "-repository", _repository, "9.9.8"});
            fail("upgraded to a version the server lacks");
        } catch (RuntimeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("not found at " + _repository + "9.9.8/"));
        }
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        _requests.add(path);
        byte[] body = null;
        // "[^/]+" keeps the match to one path segment; group 1 is the file name without ".zip",
        // e.g. "/9.9.9/SenchaCmd-9.9.9-abc.zip" gives "SenchaCmd-9.9.9-abc".
        Matcher zip = Pattern.compile("/9\\.9\\.9/(SenchaCmd-9\\.9\\.9-[^/]+)\\.zip").matcher(path);
        if (path.equals("/version.properties")) {
            body = "version.full=9.9.9\n".getBytes(StandardCharsets.UTF_8);
        } else if (zip.matches()) {
            body = installerZip(zip.group(1));
        }
        if (body == null) {
            // A length of -1 sends a 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        // Closing ends the exchange, so the client is not left waiting.
        exchange.close();
    }

    private byte[] installerZip(String installer) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(installer));
            // "$@" passes every argument to echo, and the single quotes keep a path with spaces as
            // one file name.
            String script = "#!/bin/sh\necho \"$@\" > '" + _installed.getAbsolutePath() + "'\n";
            zip.write(script.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
