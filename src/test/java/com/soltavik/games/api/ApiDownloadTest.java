/*
 * Tests the app's downloads against a local HTTP server. The server serves a fixed byte array at
 * two paths, one with a set length and one chunked, and answers 404 elsewhere. Listeners store
 * their results in atomic references. Each wait loop runs the main looper in 50 ms steps, up to
 * 100 steps, until the needed listener has fired.
 */
package com.soltavik.games.api;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.soltavik.games.AppRun;
import com.soltavik.games.YoobApplication;
import com.soltavik.games.api.interfaces.IDownload;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ApiDownloadTest {

    /**
     * Includes a negative byte, so the array compare also shows that bytes above 127 arrive
     * unchanged.
     */
    private static final byte[] ZIP = {'P', 'K', 3, 4, 0, -1, 42, 7};

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean found = path.equals("/game.zip") || path.equals("/chunked.zip");
            byte[] body = found ? ZIP : "Not found".getBytes();
            // 0 sends the body chunked, with no content length.
            exchange.sendResponseHeaders(found ? 200 : 404, path.equals("/chunked.zip") ? 0 : body.length);
            // Closing the body stream ends the exchange, so the client sees a complete response.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    // API.download hands the served bytes to the listener, and a 404 to the error listener only.
    @Test
    public void downloadDeliversBytesOrError() throws Exception {
        AtomicReference<byte[]> bytes = new AtomicReference<>();
        AtomicReference<VolleyError> error = new AtomicReference<>();
        YoobApplication.api.download(base + "game.zip", bytes::set, error::set);
        // Ends on the first listener call or after 100 rounds, so a request that never answers
        // fails the asserts instead of hanging.
        for (int i = 0; i < 100 && bytes.get() == null && error.get() == null; i++) {
            AppRun.runFor(50);
        }
        assertNull(error.get());
        assertArrayEquals(ZIP, bytes.get());

        // Only bytes is cleared; error is still null from the successful request.
        bytes.set(null);
        YoobApplication.api.download(base + "missing.zip", bytes::set, error::set);
        for (int i = 0; i < 100 && bytes.get() == null && error.get() == null; i++) {
            AppRun.runFor(50);
        }
        assertNull(bytes.get());
        assertEquals(404, error.get().networkResponse.statusCode);

        // Two requests in flight: the earlier one's failure goes to its own error listener only.
        error.set(null);
        AtomicReference<VolleyError> laterError = new AtomicReference<>();
        YoobApplication.api.download(base + "missing.zip", bytes::set, error::set);
        YoobApplication.api.download(base + "game.zip", bytes::set, laterError::set);
        // Waits until both the failure and the bytes have arrived. A call to the later request's
        // error listener ends the wait early and fails the test.
        for (int i = 0; i < 100 && (bytes.get() == null || error.get() == null) && laterError.get() == null; i++) {
            AppRun.runFor(50);
        }
        assertEquals(404, error.get().networkResponse.statusCode);
        assertNull(laterError.get());
        assertArrayEquals(ZIP, bytes.get());
    }

    // A game archive served without a content length fails, and the download's listener is told on the UI thread,
    // where its retry can start a new download.
    @Test
    public void downloadWithoutLengthFailsOnUiThread() throws Exception {
        AtomicReference<String> failed = new AtomicReference<>();
        File file = new File(YoobApplication.getAppPath(), "archive.zip");
        new AsyncDownload(new IDownload() {
            public void onDownloadStarted(String urlDestination) {
            }

            public void onProgressChanged(int progress) {
            }

            public void onDownloadFinished(SoftReference<InputStream> inputStream, boolean isPrecachedRequest) {
            }

            public void onFailed(Exception e) {
                // Records which thread ran the callback, so the assertion can tell the main thread
                // from a worker.
                failed.set((Looper.myLooper() == Looper.getMainLooper() ? "UI: " : "worker: ") + e.getMessage());
            }
        }, file.getAbsolutePath()).execute(base + "chunked.zip");
        for (int i = 0; i < 100 && failed.get() == null; i++) {
            AppRun.runFor(50);
        }
        // The chunked response has no content length, so the length read is -1 and the download
        // reports this failure.
        assertEquals("UI: File length equals to -1", failed.get());
    }
}
