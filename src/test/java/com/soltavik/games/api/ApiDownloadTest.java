package com.soltavik.games.api;

import com.android.volley.VolleyError;
import com.soltavik.games.AppRun;
import com.soltavik.games.YoobApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ApiDownloadTest {

    private static final byte[] ZIP = {'P', 'K', 3, 4, 0, -1, 42, 7};

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/game.zip");
            byte[] body = found ? ZIP : "Not found".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // API.download hands the served bytes to the listener, and a 404 to the error listener only.
    @Test
    public void downloadDeliversBytesOrError() throws Exception {
        AtomicReference<byte[]> bytes = new AtomicReference<>();
        AtomicReference<VolleyError> error = new AtomicReference<>();
        YoobApplication.api.download(base + "game.zip", bytes::set, error::set);
        for (int i = 0; i < 100 && bytes.get() == null && error.get() == null; i++) {
            AppRun.runFor(50);
        }
        assertNull(error.get());
        assertArrayEquals(ZIP, bytes.get());

        bytes.set(null);
        YoobApplication.api.download(base + "missing.zip", bytes::set, error::set);
        for (int i = 0; i < 100 && bytes.get() == null && error.get() == null; i++) {
            AppRun.runFor(50);
        }
        assertNull(bytes.get());
        assertEquals(404, error.get().networkResponse.statusCode);
    }
}
