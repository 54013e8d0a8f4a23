package com.lornelio.moviebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.download.ClaDownloadTaskManager;
import com.lornelio.moviebox.exoplayer.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

/**
 * What the device does for the app under Robolectric, shared by the start command and the tests:
 * bound services answer bindService with the binder their own onBind returns, and the activities
 * an activity starts are brought up in turn.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Creates the app's bound services so that bindService reaches their onBind binder. */
    public static void serveBoundServices() {
        serve(ClaDownloadTaskManager.class);
        serve(PlaybackService.class);
    }

    private static void serve(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }

    /** The device's network is up and validated: the app posts to its server and downloads only then. */
    public static void validateNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper (and the wall clock) for the given time. */
    public static void run(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(250);
        }
    }

    /** Brings up the activity the app last started, or returns null when it started none. */
    public static Activity nextStarted() throws ClassNotFoundException {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Launches the launcher activity and follows what it starts until the main screen shows. */
    public static Activity launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity shown = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        for (int step = 0; step < 80 && !(shown instanceof MainActivity); step++) {
            run(250);
            Activity next = nextStarted();
            if (next != null) {
                shown = next;
            }
        }
        run(1000);
        return shown;
    }
}
