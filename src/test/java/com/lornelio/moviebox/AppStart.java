package com.lornelio.moviebox;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The start command's host (README, "Start"): Robolectric stands in for the device. It starts the
 * stub server on this machine, launches the launcher activity through the real manifest and
 * Application on the main looper, follows the activities it starts to the main screen, and prints
 * what the screen shows (texts inside the window only, so the tabs kept off screen stay out). Not part of the test run: `mvn test -Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.startForApp();
        try {
            AppHost.serveBoundServices();
            print(AppHost.launch());
        } finally {
            server.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        View root = activity.getWindow().getDecorView();
        BottomNavigationView nav = find(root, BottomNavigationView.class);
        if (nav != null) {
            Menu menu = nav.getMenu();
            StringBuilder tabs = new StringBuilder("tabs:");
            for (int i = 0; i < menu.size(); i++) {
                tabs.append(menu.getItem(i).isChecked() ? " [" : " ").append(menu.getItem(i).getTitle())
                        .append(menu.getItem(i).isChecked() ? "]" : "");
            }
            System.out.println(tabs);
        }
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                System.out.println("text: " + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println("hint: " + hint);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
