package com.sencha.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sencha.tools.server.service.ServiceClient;
import com.sencha.util.http.annotations.Body;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A small responder tree served by {@link Server} on a free loopback port: children by
 * createXxx and by {@link ResponderFactory}, handlers by verb, path segments as positional
 * arguments, query parameters as properties, {@link Body} as JSON, and format suffixes.
 */
public class ResponderTest {
    public static class Item {
        String name;
        int count;
    }

    public static class Root extends BasicResponder {
        private String _greeting = "hi";

        public Items createItems() {
            return new Items();
        }

        public Files createFiles() {
            return new Files();
        }

        public Item handlePost(@Body Item item) {
            item.name = _greeting + " " + item.name;
            return item;
        }

        public void setGreeting(String greeting) {
            _greeting = greeting;
        }

        public String getGreeting() {
            return _greeting;
        }
    }

    public static class Items extends BasicResponder {
        public Map<String, Object> handleGet(String id, int count) {
            Map<String, Object> ret = new LinkedHashMap<>();
            ret.put("id", id);
            ret.put("count", count);
            return ret;
        }
    }

    public static class Files extends BasicResponder implements ResponderFactory {
        public Responder getResponder(final String name) {
            return new BasicResponder() {
                public String handleGet(Context context) {
                    context.setResponseHeader("X-File", name);
                    return name;
                }
            };
        }
    }

    private Server _server;
    private ServiceClient _client;

    @Before
    public void start() {
        _server = new Server(new InetSocketAddress("127.0.0.1", 0));
        _server.setServiceInstanceId("responder-test");
        _server.mount("/", new Root());
        _server.start();
        _server.waitForStarted();
        _client = new ServiceClient(_server.getJettyPort());
    }

    @After
    public void stop() {
        _server.stop();
    }

    @Test
    public void requestsReachTheirHandlers() throws Exception {
        // No GET handler: the children are listed.
        ServiceClient.Answer answer = _client.get("/");
        assertEquals("[\"files\",\"items\"]", answer.text());
        assertEquals("responder-test", answer.instanceId);

        // Remaining path segments are the handler's arguments, converted to their types.
        assertEquals("{\"id\":\"a1\",\"count\":3}", _client.get("/items/a1/3").text());

        // The body as JSON; query parameters set properties of the responder or the formatter.
        answer = _client.post("/?greeting=hello", "{\"name\": \"you\", \"count\": 2}");
        assertEquals("{\"name\":\"hello you\",\"count\":2}", answer.text());
        assertTrue(_client.post("/?pretty=true", "{\"name\": \"x\"}").text().contains("\n  \"name\""));

        // A child the factory makes keeps its whole name, dots and all.
        answer = _client.get("/files/readme.txt");
        assertEquals("\"readme.txt\"", answer.text());
        assertEquals("readme.txt", answer.headers.get("X-File").get(0));
        assertTrue(answer.contentType.startsWith("application/json"));
    }

    @Test
    public void suffixesChooseTheFormatAndMistakesAreAnswered() throws Exception {
        ServiceClient.Answer answer = _client.get("/items.json.txt/a1/3");
        assertTrue(answer.contentType, answer.contentType.startsWith("text/plain"));
        assertEquals("{\"id\":\"a1\",\"count\":3}", answer.text());
        assertEquals("{id=a1, count=3}", _client.get("/items.txt/a1/3").text());

        answer = _client.get("/nothing-here");
        assertEquals(500, answer.code);
        assertTrue(answer.text().contains("No such resource: /nothing-here/"));

        assertEquals(400, _client.get("/items/a1/many").code);
        assertEquals(400, _client.post("/", "{\"name\": ").code);
    }
}
