/*
 * Starts the app as a device would: it binds the service through AppHost, asks the package manager
 * for the launcher intent and builds that activity from it. After pumping, it prints the title and
 * a tree of the content views with their ids, texts, hints and visibility. It asserts nothing, so
 * it fails only if something throws.
 */
package com.ip.call;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, Robolectric (run.sh start): the manifest's Application, then its
 * launcher activity, with the SIP service as AppHost joins it; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.bindService();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest, so the test never names it.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, launch).setup().get();
        // Runs the posted work and service starts that the screen's creation triggered before
        // anything is printed.
        AppHost.pump();
        System.out.println(screen.getTitle() + " (" + type.getSimpleName() + ")");
        print(screen.findViewById(android.R.id.content), "");
        AppHost.stop();
    }

    private static void print(View view, String indent) {
        // Views without an id print no id part.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = "";
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            text = " \"" + textView.getText() + "\"" + (textView.getHint() != null ? " hint \"" + textView.getHint() + "\"" : "");
        }
        // A view has only three visibility values, so anything that is neither VISIBLE nor GONE is
        // INVISIBLE.
        String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + " " + visibility);
        // Children are printed depth-first, two spaces deeper per level.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
