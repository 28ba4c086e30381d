/*
 * Starts the web server through the dispatcher and stops it with a second dispatch on the same
 * port, as separate commands would. The first test runs the blocking start on a daemon thread. It
 * polls until the mapped file is served and the server's own HEAD check of /app/ shows up in the
 * request log, then stops the server and expects a further stop to be refused. The second test
 * uses the root -background option, so a chained command runs while the server keeps serving. The
 * @After method restores the program-wide redirect setting.
 */
package com.sencha.command.filesystem;

import com.sencha.command.Sencha;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * "sencha web start" serving a folder until "sencha web stop" ends it, as two users' commands would.
 */
public class WebCommandsTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @After
    public void followRedirectsAgain() {
        // the start's check of its mappings turns redirects off for the whole program
        HttpURLConnection.setFollowRedirects(true);
    }

    @Test
    public void startServesTheMappedFolderUntilStop() throws Exception {
        File site = _tmp.newFolder("site");
        Files.write(new File(site, "index.txt").toPath(), "hello site".getBytes(StandardCharsets.UTF_8));
        File requests = new File(_tmp.getRoot(), "requests.log");
        // Final, so the anonymous server thread can use it.
        final String port = String.valueOf(freePort());
        final String[] start = {"web", "-port", port, "start", "-map", "app=" + site.getPath(),
            "-log", requests.getPath()};

        // Holds any error thrown on the server thread so the main thread can include it in its
        // assertion messages.
        final Throwable[] failure = new Throwable[1];
        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new Sencha(false).dispatch(start);
                } catch (Throwable ex) {
                    failure[0] = ex;
                }
            }
        });
        // A daemon thread, so a server that never stops cannot keep the JVM alive after the test.
        server.setDaemon(true);
        server.start();

        URL url = new URL("http://127.0.0.1:" + port + "/app/index.txt");
        String body = null;
        // Retries every 100 ms for at most 300 tries, about 30 seconds. It stops early once the
        // page has been read or the server thread has died. Connection errors before the server
        // binds are expected and only cause a retry.
        for (int i = 0; i < 300 && body == null && server.isAlive(); i++) {
            try (InputStream in = url.openStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception ex) {
                Thread.sleep(100);
            }
        }
        assertEquals(String.valueOf(failure[0]), "hello site", body);
        // the start is done once its own check of the mapping has been answered (it asks once a second)
        for (int i = 0; i < 300 && !read(requests).contains("\"HEAD /app/ HTTP/1.1\" 200"); i++) {
            Thread.sleep(100);
        }
        // Extra half second after the check is logged, before stop is sent.
        Thread.sleep(500);

        new Sencha(false).dispatch(new String[] {"web", "-port", port, "stop"});
        // Waits at most 30 seconds for the start dispatch to return after the stop.
        server.join(30000);
        assertFalse("still serving", server.isAlive());
        String log = read(requests);
        assertEquals(log, null, failure[0]);
        assertTrue(log, log.contains("\"GET /app/index.txt HTTP/1.1\" 200"));

        // nothing listens on the port any more
        try {
            // With nothing listening on the port, stop must fail with a connection-refused
            // message; String.valueOf covers a null message.
            new Sencha(false).dispatch(new String[] {"web", "-port", port, "stop"});
            fail("stopped a server that is not running");
        } catch (RuntimeException ex) {
            assertTrue(String.valueOf(ex.getMessage()), String.valueOf(ex.getMessage()).contains("refused"));
        }
    }

    @Test(timeout = 60000)
    public void rootBackgroundOptionLetsTheNextCommandRunWhileServing() throws Exception {
        File site = _tmp.newFolder("site");
        File page = new File(site, "index.txt");
        Files.write(page.toPath(), "hello site".getBytes(StandardCharsets.UTF_8));
        File copy = new File(_tmp.getRoot(), "copy.txt");
        String port = String.valueOf(freePort());

        // -cwd and -background are root options. The background start returns, so the then part
        // runs the concatenate while the server is up, and the server keeps answering until the
        // final stop.
        new Sencha(false).dispatch(new String[] {"-cwd=" + site.getPath(), "-background", "web", "-port", port, "start",
            "-mappings", "app=" + site.getPath(), "then", "fs", "concatenate", "-from", page.getPath(), "-to", copy.getPath()});
        assertTrue(read(copy), read(copy).contains("hello site"));
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/app/index.txt").openStream()) {
            assertEquals("hello site", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        new Sencha(false).dispatch(new String[] {"web", "-port", port, "stop"});
    }

    private static String read(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static int freePort() throws Exception {
        // Port 0 lets the operating system choose a free port; closing the socket releases it so
        // the server can bind to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
