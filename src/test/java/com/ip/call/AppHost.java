/*
 * Replaces the system around the app under Robolectric, so tests can run whole call flows.
 * bindService must come first, because it builds the one shared service controller that pump,
 * waitFor and registered pass started intents to. pump drains the main looper and the queue of
 * service starts. waitFor repeats pump with real sleeps, so threads outside the looper and the
 * external provider script can make progress. The activity helpers either take or peek
 * Robolectric's queue of started activity intents, so the order of calls decides which intent each
 * test gets.
 */
package com.ip.call;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.welrivel.service.ABTOSipService;

/**
 * The system's part that Robolectric leaves out: the SIP service is built and created, its binder
 * goes to bindService, and each intent the app starts it with reaches onStartCommand; activities
 * that the app starts are opened from their intents.
 */
public final class AppHost {
    /**
     * Null before bindService and after stop; pump needs it set whenever a service start is
     * queued.
     */
    private static ServiceController<ABTOSipService> service;

    private AppHost() {
    }

    public static ABTOSipService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ABTOSipService.class).create();
        // Registering the binder for this component makes the app's bindService calls connect to
        // this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ABTOSipService.class),
                service.get().onBind(new Intent(app, ABTOSipService.class)));
        return service.get();
    }

    public static void stop() {
        if (service != null) service.destroy();
        service = null;
    }

    /** Runs what is due on the main looper and hands started intents to the service. */
    public static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first runs posted work, which may itself start the service.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Flags 0 and start id 1 are passed with every intent.
            service.get().onStartCommand(intent, 0, 1);
            // onStartCommand can post work or start further intents, so the looper is idled again
            // before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds, for at most timeoutMillis of real time. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        // 10000 ms becomes 10,000,000,000 ns; nanoTime does not follow changes to the wall clock.
        long end = System.nanoTime() + timeoutMillis * 1_000_000;
        while (true) {
            pump();
            // The condition is checked before the deadline, so a condition that already holds
            // returns true even with a timeout of 0.
            if (condition.getAsBoolean()) return true;
            if (System.nanoTime() > end) return false;
            try {
                // The sleep lets background threads and outside processes advance in real time
                // between pumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
    }

    /** Opens the next activity of this type that the app started, passing over others. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type) {
        Intent intent = nextStarted(type);
        // setup takes the activity through create, start and resume; null means no intent of that
        // type was queued.
        return intent == null ? null : Robolectric.buildActivity(type, intent).setup();
    }

    /** The next intent that started an activity of this type, passing over others. */
    public static Intent nextStarted(Class<? extends Activity> type) {
        Application app = RuntimeEnvironment.getApplication();
        // Every intent taken off the queue is gone, including skipped intents of other types.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (isFor(intent, type)) return intent;
        }
        return null;
    }

    /** Whether the next activity that the app started is of this type. */
    public static boolean started(Class<? extends Activity> type) {
        // Only the head of the queue is checked and nothing is removed, so a later open or
        // nextStarted still finds this intent; a head of another type keeps this false.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return next != null && isFor(next, type);
    }

    private static boolean isFor(Intent intent, Class<?> type) {
        // Intents without an explicit component never match.
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName());
    }

    /** Registers as a user does on the registration screen and opens the main screen. */
    public static ActivityController<MainActivity> registered(String serial, String inn) {
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        RegisterActivity register = controller.get();
        // Runs what the screen posted on creation, and hands any service starts to the service,
        // before input goes in.
        pump();
        ((EditText) register.findViewById(R.id.serial)).setText(serial);
        ((EditText) register.findViewById(R.id.inn)).setText(inn);
        register.findViewById(R.id.register_button).performClick();
        // Finishing counts as success; after 10 s of real time without it, the test fails here.
        if (!waitFor(register::isFinishing, 10000)) throw new AssertionError("not registered");
        controller.pause().stop().destroy();
        // The registration screen is torn down first; null comes back if it started no main
        // screen.
        return open(MainActivity.class);
    }

    /** Clicks the view that shows this text. */
    public static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view " + text);
        view.performClick();
    }

    private static View find(View view, String text) {
        // The whole text must match; Button extends TextView, so buttons are found by their label.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // Searches depth-first in child order, and the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The SIP provider stand-in's working folder, as stubs/provider/provider.sh chooses it. */
    public static File providerFile(String name) {
        String dir = System.getenv("PROVIDER_DIR");
        String tmp = System.getenv("TMPDIR");
        // PROVIDER_DIR is taken as the folder itself; otherwise "/sip-provider" is appended to
        // TMPDIR, or to /tmp when TMPDIR is unset, giving for example
        // /tmp/sip-provider/callee-messages.log.
        return new File(dir != null ? dir : (tmp != null ? tmp : "/tmp") + "/sip-provider", name);
    }

    public static String read(File file) {
        try {
            // A file not yet written reads as empty, so callers that poll simply see no content
            // yet.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        } catch (IOException e) {
            // A read failure fails the test.
            throw new AssertionError(e);
        }
    }

    /** A caller at the provider stand-in calls this user. */
    public static Process callFromProvider(String user) throws IOException {
        // The script path is relative to the working directory, and the script's output goes to
        // the test's own streams. The process is returned without waiting, so the caller can wait
        // for it or kill it.
        return new ProcessBuilder("bash", "stubs/provider/provider.sh", "call", user).inheritIO().start();
    }

    /** Whether the SIP client layer has logged this. */
    public static boolean logged(String text) {
        // Substring match over every message logged under this tag so far.
        return ShadowLog.getLogsForTag("AbtoPhone").stream().anyMatch(log -> log.msg.contains(text));
    }

    /** Whether the call screen shows a connected call: its in-call buttons are up. */
    public static boolean connected(CallActivity screen) {
        // A visible in-call layout counts as a connected call.
        return screen.findViewById(R.id.call_in_progress_layout).getVisibility() == View.VISIBLE;
    }
}
