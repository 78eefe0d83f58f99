/*
 * Application subclass that keeps a static reference to itself, registers a broadcast receiver for
 * call intents, and tracks activity lifecycle so other code can ask whether the app is in the
 * foreground. onCreate sets up the receiver and the tracker, and onTerminate undoes both.
 */
package com.ip.call;

import android.content.IntentFilter;

import util.ActivityLifecycleTracker;
import util.CallNotifier;

import sip.client.SipApplication;

public class App extends SipApplication {
    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static App instance;
    private CallNotifier callReceiver = new CallNotifier();
    private ActivityLifecycleTracker lifecycleTracker;

    public static App getInstance() {
        return App.instance;
    }

    public boolean isAppForeground() {
        return this.lifecycleTracker.isForeground();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        App.instance = this;
        registerReceiver(this.callReceiver, new IntentFilter("welrivel.intent.VOIP.call"));
        this.lifecycleTracker = new ActivityLifecycleTracker();
        this.registerActivityLifecycleCallbacks(this.lifecycleTracker);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterReceiver(this.callReceiver);
        this.unregisterActivityLifecycleCallbacks(this.lifecycleTracker);
    }
}
