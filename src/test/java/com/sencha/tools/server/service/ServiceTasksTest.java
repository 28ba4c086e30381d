/*
 * Exercises the host's task routes through a host with instance id "tasks-test". Commands started
 * by /dispatch and processes started by /exec are followed in one of two ways: by polling /updates
 * until a TaskUpdate for the task shows an ended state, or by sending async false so the answer is
 * itself the final status. The enable.message.stream setting decides whether a process's lines
 * arrive as LogMessage updates or in the status's logs. The logging test changes the root logger
 * and puts its level back to INFO in a finally block.
 */
package com.sencha.tools.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sencha.command.TempHome;
import com.sencha.command.generator.GenerateJobsTest;
import com.sencha.logging.SenchaConsoleFormatter;
import com.sencha.logging.SenchaConsoleHandler;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.server.service.updates.LogMessage;
import com.sencha.tools.server.service.updates.TaskUpdate;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service host's task routes, driven over HTTP on a free loopback port: /dispatch runs a
 * command, /exec a process, /tasks and /updates report them; /settings, /logging and mistakes.
 */
public class ServiceTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public TempHome home = new TempHome();

    @Rule
    public ServiceClient.Local _client = new ServiceClient.Local("tasks-test");

    /**
     * Static, so it runs once for the class, before the first test's rules.
     */
    @BeforeClass
    public static void consoleLogging() {
        // As the program's start does: the console handler hands a task's log records to it.
        SenchaLogManager.HandlerClass = SenchaConsoleHandler.class;
        SenchaLogManager.setFormatter(SenchaConsoleFormatter.class);
    }

    @Test
    public void dispatchRunsACommandAndReportsIt() throws Exception {
        // Two generates in turn, each dispatch on a task thread of its own.
        File app = new File(tmp.getRoot(), "app");
        // args is the command line; captureUpdates makes the task's progress appear on /updates,
        // and description is echoed back in its status.
        JsonObject request = new JsonObject();
        request.add("args", array("-sdk", GenerateJobsTest.SDK, "generate", "app", "MyApp", app.getPath()));
        request.addProperty("captureUpdates", true);
        request.addProperty("description", "generate app");
        ServiceClient.Answer answer = _client.post("/dispatch", request.toString());
        assertEquals(200, answer.code);
        assertEquals("tasks-test", answer.instanceId);
        assertTrue(answer.contentType.startsWith("application/json"));
        // Without "async" the dispatch answers at once with only the new task's id.
        String id = answer.json().getAsJsonObject().get("id").getAsString();

        JsonObject done = finalStatus(updatesUntilDone(id), id);
        // Updates carry "Complete" capitalised, while the synchronous answer below says
        // "complete".
        assertEquals(done.toString(), "Complete", done.get("state").getAsString());
        assertEquals("generate app", done.get("description").getAsString());

        request = new JsonObject();
        request.add("args", array("generate", "model", "User", "id:int,name"));
        request.addProperty("cwd", app.getPath());
        request.addProperty("async", false);
        // With async false the POST waits for the task and answers its final status.
        done = _client.post("/dispatch", request.toString()).json().getAsJsonObject();
        assertEquals(done.toString(), "complete", done.get("state").getAsString());
        assertTrue(new File(app, "app/model/User.js").exists());

        // An unknown command: the task ends in "exception" and says why.
        answer = _client.post("/dispatch", "{\"args\": [\"no-such-command\"], \"async\": false}");
        // A failing command still answers 200; the failure is reported in the status.
        assertEquals(200, answer.code);
        JsonObject status = answer.json().getAsJsonObject();
        assertEquals("exception", status.get("state").getAsString());
        assertTrue(status.get("exception").getAsString().contains("no-such-command"));
    }

    @Test
    public void execRunsAProcessAndStreamsOrKeepsItsOutput() throws Exception {
        // Streaming starts off, and GET shows that one setting.
        assertEquals("{\"enable.message.stream\":false}", _client.get("/settings").text());
        // POST answers the settings as they stand after the change.
        ServiceClient.Answer answer = _client.post("/settings", "{\"enable.message.stream\": true}");
        assertTrue(answer.json().getAsJsonObject().get("enable.message.stream").getAsBoolean());

        // Streamed: each output line comes as an update of its own.
        answer = _client.post("/exec", "{\"binary\": \"sh\", \"args\": [\"-c\", "
            + "\"sleep 1; echo exec-says-hi; exit 3\"], \"useShell\": false, "
            + "\"captureLog\": true, \"captureUpdates\": true}");
        assertEquals(200, answer.code);
        String id = answer.json().getAsJsonObject().get("id").getAsString();

        // Only the running exec is listed; once it has ended the list is empty again, as checked
        // below.
        JsonArray tasks = _client.get("/tasks/list").json().getAsJsonObject().getAsJsonArray("tasks");
        assertEquals(1, tasks.size());
        assertEquals(id, tasks.get(0).getAsJsonObject().get("id").getAsString());

        List<JsonObject> updates = updatesUntilDone(id);
        JsonObject done = finalStatus(updates, id);
        assertEquals(done.toString(), "Complete", done.get("state").getAsString());
        assertEquals(3, done.getAsJsonObject("data").get("exitCode").getAsInt());
        boolean streamed = false;
        for (JsonObject update : updates) {
            // A streamed line is a LogMessage update, named by its class in "$type" and tagged
            // with the task's id.
            streamed |= LogMessage.class.getName().equals(update.get("$type").getAsString())
                && id.equals(update.get("taskId").getAsString())
                && "exec-says-hi".equals(update.get("message").getAsString());
        }
        assertTrue(updates.toString(), streamed);
        assertEquals(0, _client.get("/tasks/list").json().getAsJsonObject().getAsJsonArray("tasks").size());

        // Kept: the lines come back in the task's status.
        _client.post("/settings", "{\"enable.message.stream\": false}");
        // With streaming off and async false, the captured lines come back in the status's logs
        // array.
        answer = _client.post("/exec", "{\"binary\": \"sh\", \"args\": [\"-c\", \"echo kept-line\"], "
            + "\"useShell\": false, \"captureLog\": true, \"async\": false}");
        JsonObject status = answer.json().getAsJsonObject();
        assertEquals(0, status.getAsJsonObject("data").get("exitCode").getAsInt());
        assertEquals("kept-line", status.getAsJsonArray("logs").get(0).getAsJsonObject()
            .get("message").getAsString());
    }

    @Test
    public void stopEndsARunningExecAtOnce() throws Exception {
        // The sleep would last 30 seconds unless the stop ends it.
        String id = _client.post("/exec", "{\"binary\": \"sleep\", \"args\": [\"30\"], "
            + "\"useShell\": false}").json().getAsJsonObject().get("id").getAsString();
        ProcessHandle sleep = null;
        // Polls up to 100 times every 50 ms, about 5 seconds, for a child of this JVM whose
        // command ends in "sleep".
        for (int i = 0; sleep == null && i < 100; i++) {
            Thread.sleep(50);
            sleep = ProcessHandle.current().children()
                .filter(p -> p.info().command().orElse("").endsWith("sleep")).findFirst().orElse(null);
        }

        long start = System.currentTimeMillis();
        JsonObject status = _client.get("/tasks/stop?taskId=" + id).json().getAsJsonObject();
        // The stop has to answer within 5 seconds, far less than the 30-second sleep, so it cannot
        // be waiting for the process to finish.
        assertTrue(System.currentTimeMillis() - start < 5000);
        // Any state but "running" is accepted after a stop.
        assertFalse(status.toString(), "running".equals(status.get("state").getAsString()));
        // Waits for the sleep process itself to exit; if it is still alive after 5 seconds, get
        // throws and the test fails.
        sleep.onExit().get(5, TimeUnit.SECONDS);
    }

    @Test
    public void loggingIsConfiguredAndMistakesAreAnswered() throws Exception {
        // The root logger, named by the empty string, is the one /logging configures.
        Logger root = Logger.getLogger("");
        try {
            ServiceClient.Answer answer = _client.post("/logging", "{\"level\": \"fine\", "
                + "\"formatter\": \"" + SenchaConsoleFormatter.class.getName() + "\"}");
            assertEquals(200, answer.code);
            assertEquals(Level.FINE, root.getLevel());
            // The first handler is the console handler class set in consoleLogging.
            assertEquals(SenchaConsoleHandler.class, root.getHandlers()[0].getClass());

            // A level that does not exist.
            assertEquals(400, _client.post("/logging", "{\"level\": \"loud\"}").code);
            // A refused level leaves the level set before it in place.
            assertEquals(Level.FINE, root.getLevel());
        } finally {
            // Puts the level back so that later tests do not log at FINE.
            SenchaLogManager.setLogLevel(Level.INFO);
        }

        // Without a display there is no chooser to show, and the answer is an error.
        if (GraphicsEnvironment.isHeadless()) {
            // Only checked without a display, since with one the request would open a dialog.
            ServiceClient.Answer answer = _client.get("/select/directory");
            assertFalse(answer.code == 200);
            assertTrue(answer.text(), answer.text().contains("HeadlessException"));
        }
    }

    /**
     * Builds a JSON array of strings for the request's args.
     */
    private static JsonArray array(String... items) {
        JsonArray array = new JsonArray();
        for (String item : items) {
            array.add(item);
        }
        return array;
    }

    /*
     * Reads /updates until the task's status update says it has ended; returns all updates read.
     */
    private List<JsonObject> updatesUntilDone(String id) throws Exception {
        // Every update read across all polls, so finalStatus sees each status in arrival order.
        List<JsonObject> all = new ArrayList<>();
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            JsonArray messages = _client.get("/updates?timeout=2000").json()
                .getAsJsonObject().getAsJsonArray("messages");
            for (JsonElement message : messages) {
                all.add(message.getAsJsonObject());
            }
            // Scans everything read so far, so the latest status for the task wins.
            JsonObject status = finalStatus(all, id);
            // Updates carry the state as the enum names it ("Complete").
            if (status != null && !"Running".equals(status.get("state").getAsString())
                    && !"NotRunning".equals(status.get("state").getAsString())) {
                return all;
            }
        }
        // Reached only after 60 seconds without an ended status; all updates read are shown.
        throw new AssertionError("task did not end: " + all);
    }

    /**
     * Returns the status of the last TaskUpdate for this id, or null if none has arrived yet;
     * later updates overwrite earlier ones, so the order of the list matters.
     */
    private static JsonObject finalStatus(List<JsonObject> updates, String id) {
        JsonObject last = null;
        for (JsonObject update : updates) {
            if (TaskUpdate.class.getName().equals(update.get("$type").getAsString())) {
                JsonObject status = update.getAsJsonObject("status");
                if (id.equals(status.get("id").getAsString())) {
                    last = status;
                }
            }
        }
        return last;
    }
}
