package com.ip.call;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.welrivel.service.ABTOSipService;

/**
 * The system's part that Robolectric leaves out: the SIP service is built and created, its binder
 * goes to bindService, and each intent the app starts it with reaches onStartCommand; activities
 * that the app starts are opened from their intents.
 */
public final class AppHost {
    private static ServiceController<ABTOSipService> service;

    private AppHost() {
    }

    public static ABTOSipService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ABTOSipService.class).create();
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
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.get().onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds, for at most timeoutMillis of real time. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.nanoTime() + timeoutMillis * 1_000_000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.nanoTime() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Opens the next activity of this type that the app started, passing over others. */
    public static <T extends Activity> T open(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                T activity = Robolectric.buildActivity(type, intent).setup().get();
                pump();
                return activity;
            }
        }
        return null;
    }
}
