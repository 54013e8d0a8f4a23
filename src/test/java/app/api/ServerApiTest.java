package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lornelio.moviebox.AppHost;
import com.lornelio.moviebox.application.MovieBoxApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import app.callback.ApiCallback;
import stubserver.StubServer;

/**
 * ServerApi against the stub server on this machine: each reply reaches the callback as the
 * screens receive it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    private StubServer server;
    private MovieBoxApplication app;
    private String event;
    private String[] fields;

    private final ApiCallback callback = new ApiCallback() {
        @Override
        public void onSuccess(String action, String response) {
            fields = response.split("\t\t\t");
            event = "success " + action;
        }

        @Override
        public void onFailure(String action) {
            event = "failure " + action;
        }

        @Override
        public void onError(String action, int code) {
            event = "error " + action + " " + code;
        }
    };

    @Before
    public void setUp() throws IOException {
        server = StubServer.startForApp();
        app = MovieBoxApplication.getInstance();
        // ServerApi posts nothing while the network is not validated.
        AppHost.validateNetwork();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(StubServer.URL_PROPERTY);
    }

    /** Runs the main looper (loopj posts the reply there) until the callback is called. */
    private String awaitEvent() throws InterruptedException {
        for (int i = 0; i < 400 && event == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        String e = event;
        event = null;
        return e;
    }

    /** Registers this device and keeps its client id, as BrowserFragment's NEW_USER reply does. */
    private String register(ServerApi api) throws InterruptedException {
        assertEquals(0, api.newUser("device-1"));
        assertEquals("success NEW_USER", awaitEvent());
        app.setClientId(fields[2]);
        return fields[2];
    }

    @Test
    public void newUserGetsAClientIdThatTheNextCallSends() throws Exception {
        ServerApi api = new ServerApi(app, callback);
        String clientId = register(api);
        assertFalse(clientId.isEmpty());
        // Unpaid: neither the licence (field 10) nor ad-off (field 12) is held.
        assertEquals("0", fields[10]);
        assertEquals("0", fields[12]);

        // The bonus is recorded for the client id sent; the reply carries the bonus type first,
        // then the free time the server now grants.
        api.addBonusFreeTime(7, "");
        assertEquals("success ADD_BONUS_FREE_TIME", awaitEvent());
        assertEquals("7", fields[0]);
        assertTrue(Integer.parseInt(fields[4]) > 0);
    }

    @Test
    public void refusedOrUnreachableServerReachesTheErrorPaths() throws Exception {
        ServerApi api = new ServerApi(app, callback);
        // A purchase receipt is never verified: the purchase check stays refused.
        register(api);
        api.buyKeyResult("moviebox_license_key", "{}", "signature", 0);
        assertEquals("error BUY_KEY_RESULT_ANDROID " + StubServer.NOT_VERIFIED, awaitEvent());

        app.setClientId("not-registered");
        assertTrue(api.getSettingInfo());
        assertEquals("error GET_SETTING_INFO " + StubServer.UNKNOWN_USER, awaitEvent());

        server.stop();
        api.getPattern();
        assertEquals("failure GET_PATTERN", awaitEvent());
    }
}
