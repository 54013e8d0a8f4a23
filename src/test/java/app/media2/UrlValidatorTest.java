/*
 * Starts a JDK HttpServer on the loopback address and asks UrlValidator about two paths on it. One
 * path has no context. The other answers HEAD with 200 and any other method with 405. validateUrl
 * reports through a callback that stores a (valid, code) pair in result. awaitResult pumps the
 * Robolectric main looper until that pair appears, then clears it for the next call.
 */
package app.media2;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * UrlValidator's HEAD check against a server on this machine, as the download screen asks it
 * before it offers a typed URL.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlValidatorTest {
    /**
     * Null means the callback has not reported yet. awaitResult resets it after each read.
     */
    private Object[] result;

    @Test
    public void refusesAUrlTheServerDoesNotServe() throws Exception {
        // Port 0 takes any free port, read back below to build the base URL.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/clip.mp4", exchange -> {
            // A length of -1 sends no body. Because other methods get 405, a 200 result shows the
            // validator used HEAD.
            exchange.sendResponseHeaders("HEAD".equals(exchange.getRequestMethod()) ? 200 : 405, -1);
            exchange.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        UrlValidator validator = new UrlValidator();
        try {
            validator.validateUrl(base + "/missing.mp4", null, base, (valid, code) -> result = new Object[]{valid, code});
            // No context matches this path, so the server's 404 comes back as an invalid result
            // with that code.
            assertArrayEquals(new Object[]{false, 404}, awaitResult());
            validator.validateUrl(base + "/clip.mp4", null, base, (valid, code) -> result = new Object[]{valid, code});
            assertArrayEquals(new Object[]{true, 200}, awaitResult());
        } finally {
            // Runs even when an assertion fails, so the validator's threads and the server don't
            // outlive the test.
            validator.shutdown();
            http.stop(0);
        }
    }

    /** The callback is posted to the main looper. */
    private Object[] awaitResult() throws InterruptedException {
        // Gives up after 200 rounds of 25 ms, about 5 s, and returns null, which then fails the
        // array assertion.
        for (int i = 0; i < 200 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        Object[] r = result;
        result = null;
        return r;
    }
}
