package com.sencha.tools.server.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Sends HTTP requests to a service on this machine (127.0.0.1 only) and reads the answers.
 */
public class ServiceClient {
    /**
     * One answer: status, content type, instance id header and body.
     */
    public static class Answer {
        public int code;
        public String contentType;
        public String instanceId;
        /**
         * The map HttpURLConnection returns, in which the status line is kept under a null key.
         */
        public Map<String, List<String>> headers;
        public byte[] bytes;

        public String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }

        public JsonElement json() {
            return JsonParser.parseString(text());
        }
    }

    /**
     * As a rule: a client of a service host of this process, started for each test on a free
     * loopback port with the given instance id (as "service start -port 0 -instance-id" does).
     */
    public static class Local extends ServiceClient implements TestRule {
        public Local(String instanceId) {
            // The port is unknown until the host starts; apply sets it.
            super(0);
            _instanceId = instanceId;
        }

        @Override
        public Statement apply(final Statement base, Description description) {
            return new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    // Port 0 lets the host pick any free port; getJettyPort then reports it.
                    ServiceHost host = new ServiceHost(0, false, -1);
                    host.setServiceInstanceId(_instanceId);
                    host.start();
                    _port = host.getJettyPort();
                    try {
                        base.evaluate();
                    } finally {
                        // In finally, so the host stops even when the test fails or throws.
                        host.stop();
                    }
                }
            };
        }

        private final String _instanceId;
    }

    public ServiceClient(int port) {
        _port = port;
    }

    public Answer get(String path) throws IOException {
        return send("GET", path, null, null);
    }

    public Answer post(String path, String json) throws IOException {
        return send("POST", path, json, "application/json");
    }

    public Answer send(String method, String path, String body, String contentType) throws IOException {
        URL url = new URL("http", "127.0.0.1", _port, path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        // A connection that takes more than 5 seconds, or a read that takes more than 60, fails
        // with an IOException.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(60000);
        if (body != null) {
            // The body is written before getResponseCode, which completes the request and waits
            // for the answer.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Answer answer = new Answer();
        answer.code = conn.getResponseCode();
        answer.contentType = conn.getContentType();
        answer.instanceId = conn.getHeaderField("X-Service-Instance-Id");
        answer.headers = conn.getHeaderFields();
        // For codes of 400 and up getInputStream throws, so the error stream is read instead; it
        // may be null, which leaves bytes empty.
        InputStream in = (answer.code < 400) ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(buf);
            }
        }
        answer.bytes = buf.toByteArray();
        return answer;
    }

    /**
     * Protected so that Local can set it once its host has started.
     */
    protected int _port;
}
