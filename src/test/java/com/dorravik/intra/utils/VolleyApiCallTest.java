/*
 * Sends real requests through VolleyApiCall and collects the listener's callbacks. One test checks
 * that a second request adds no new Volley network threads. The other starts a local HTTP server
 * and checks that a JSON array request arrives with its method and its body unchanged. The host,
 * context and waitUntil come from the base test class.
 */
package com.dorravik.intra.utils;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkDispatcher;
import com.android.volley.VolleyError;
import com.dorravik.intra.StandInTest;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VolleyApiCallTest extends StandInTest {

    private final List<String> answers = new CopyOnWriteArrayList<>();

    /**
     * Successes and errors both add to the same list, so each test waits only on the number of
     * answers, not on which callback ran.
     */
    private final VolleyApiCall.RequestListener listener = new VolleyApiCall.RequestListener() {
        @Override
        public void onComplete(String response) {
            answers.add(response);
        }

        @Override
        public void onError(VolleyError volleyError, String message) {
            answers.add(message);
        }
    };

    private static long networkThreads() {
        // Counts live Volley NetworkDispatcher threads; if each call made its own request queue,
        // this count would grow.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void requestsShareOneQueueAndItsThreads() {
        String departments = host() + "getDepartments.ashx";
        new VolleyApiCall(context, VolleyApiCall.POST, departments, Collections.singletonMap("json", "{}"), listener);
        waitUntil(() -> answers.size() == 1);
        // Counted after the first answer, when the first request's threads already exist, so a
        // second queue would raise the count.
        long threads = networkThreads();
        new VolleyApiCall(context, VolleyApiCall.POST, departments, Collections.singletonMap("json", "{}"), listener);
        waitUntil(() -> answers.size() == 2);
        assertEquals(threads, networkThreads());
    }

    @Test
    public void anArrayRequestIsSentWithItsMethodAndBody() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back from getAddress for the URL.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The length 2 is the byte count of the "[]" written below.
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("[]".getBytes(StandardCharsets.UTF_8));
            }
        });
        echo.start();
        try {
            new VolleyApiCall(context).callJsonArrayVolley(VolleyApiCall.POST, "http://127.0.0.1:" + echo.getAddress().getPort() + "/",
                    new JSONArray().put("CIR1002"), listener);
            waitUntil(() -> answers.size() == 1);
            assertEquals("POST [\"CIR1002\"]", received.get(0));
        } finally {
            echo.stop(0);
        }
    }
}
