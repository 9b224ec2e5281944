/*
 * Starts a JDK HttpServer on a free loopback port. It answers "ok" with status 200, except on
 * /refused, where it answers 401 and counts the request. A POST and a GET go out through one
 * WebService, and each opens a dialog. The test then runs the main looper until both callbacks
 * have reported, and checks the retry count and that both dialogs are closed.
 */
package com.brilator.bsmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.brilator.bsmandroid.Util.WebService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * WebService's calls against a small local server: each call's own dialog, and the end of retries.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    @Test
    public void eachCallDismissesItsOwnDialogAndARefusalEndsInTheCallbackAfterTwoRetries() throws Exception {
        AtomicInteger refused = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean refuse = exchange.getRequestURI().getPath().equals("/refused");
            refused.addAndGet(refuse ? 1 : 0);
            byte[] body = "ok".getBytes();
            exchange.sendResponseHeaders(refuse ? 401 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // The WebService gets a fully set-up Activity, which the dialogs it shows need.
            WebService webService = new WebService(Robolectric.buildActivity(Activity.class).setup().get());
            List<String> results = new CopyOnWriteArrayList<String>();
            webService.postMethod(base, "first", (error, response) -> results.add(response), true, false);
            // Each dialog is captured right after its own call, so the asserts below check the
            // dialog that belongs to each call.
            Dialog first = ShadowDialog.getLatestDialog();
            webService.getMethod(base + "refused", new HashMap<String, String>(), null,
                    (error, response) -> results.add(error.getClass().getSimpleName()), true);
            Dialog second = ShadowDialog.getLatestDialog();
            // Up to 500 rounds of running queued main-looper work, then sleeping 10 ms. That is
            // about 5 seconds, and the loop stops early once both callbacks have added a result.
            for (int i = 0; i < 500 && results.size() < 2; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue(results.toString(), results.contains("ok") && results.contains("AuthFailureError"));
            // Three refused requests: the first attempt plus two retries before the error reaches
            // the callback.
            assertEquals(3, refused.get());
            assertFalse(first.isShowing());
            assertFalse(second.isShowing());
        } finally {
            // In finally, so the server stops even when an assert fails.
            server.stop(0);
        }
    }
}
