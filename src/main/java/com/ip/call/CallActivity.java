/*
 * Drives one call screen through the SIP service: it places an outgoing call or shows an incoming
 * one, answers, hangs up and sends tones, and updates status text and a talk-time counter from
 * service callbacks. onCreate registers this activity as the connect, disconnect, alerting and
 * tone listener, and onDestroy clears them again. callId ties every action and every disconnect
 * check to one call. When the intent comes from the SDK service, answering waits until onStatus
 * reports success. Wake locks keep the screen bright while the activity is visible and let the
 * proximity sensor blank it once the call connects.
 */
package com.ip.call;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

import util.CallNotifier;
import util.FormatUtils;

import sip.client.CallStateListener;
import sip.client.CharListener;
import sip.client.IdentityListener;
import sip.client.MessageListener;
import sip.client.SipApplication;
import sip.client.SipServiceManager;
import sip.client.StatusListener;
import sip.client.TimedStatusListener;

public class CallActivity extends Activity implements MessageListener, TimedStatusListener, CallStateListener, CharListener, IdentityListener, StatusListener {

    private LinearLayout incomingLayout, inProgressLayout;
    private PowerManager.WakeLock wakeLock, proximityWakeLock;
    private Animation clickAnimation;
    /**
     * -1 means no call is known yet; the value comes from the intent, from startCall, or from the
     * first timed status callback.
     */
    private int callId = -1;
    private TextView statusView;
    private TextView subStatusView;
    /**
     * Talk time accumulates in milliseconds, and lastTickTime marks the last moment already
     * counted, so each tick adds only the gap since then.
     */
    private long lastTickTime = 0;
    private long totalTalkTime = 0;
    private final Handler timerHandler = new Handler();
    /**
     * Runs about once a second while posted on timerHandler, adding the elapsed time and showing
     * minutes with zero-padded seconds; for example, totalTalkTime 65400 ms gives 65 s, shown as
     * 1:05.
     */
    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            totalTalkTime += System.currentTimeMillis() - lastTickTime;
            lastTickTime = System.currentTimeMillis();
            int totalSecs = (int) (totalTalkTime / 1000);
            int mins = totalSecs / 60;
            int secs = totalSecs % 60;
            if (secs < 10) {
                CallActivity.this.statusView.setText("" + mins + ":0" + secs);
            } else {
                CallActivity.this.statusView.setText("" + mins + ":" + secs);
            }

            // Reposts itself, so the loop keeps going until removeCallbacks runs in onPause, in
            // onDestroy or before a restart.
            timerHandler.postDelayed(this, 1000);
        }
    };
    // Pick up audio if the intent asks for it
    private void pickUpIfRequested() {
        boolean pickedUp = getIntent().getBooleanExtra("KEY_PICK_UP_AUDIO", false);
        if(pickedUp) {
            // A null view makes pickUp skip the click animation.
            pickUp(null);
        }
    }

    private SipServiceManager sipEngine;

    /**
     * Both helpers check isHeld first, so repeated calls neither release a lock that is not held
     * nor acquire it twice.
     */
    private void releaseProximityWakeLock() {
        if (proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
    }

    private void acquireProximityWakeLock() {
        if (!proximityWakeLock.isHeld()) {
            proximityWakeLock.acquire();
        }
    }

    private void initWakeLocks() {
        PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Not reference-counted, so a single release in onPause undoes however many acquires
        // onResume has made.
        wakeLock = pManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "com.ip.call:wakelogtag");
        wakeLock.setReferenceCounted(false);

        // 32 is the proximity screen-off wake lock level
        int fieldProxy = 32;
        try {
            Class<?> lookupClass = PowerManager.class.getClass();
            Field field = lookupClass.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            fieldProxy = field.getInt(null);
        } catch (Throwable e) {
            // keep the default level
        }
        // This lock is acquired only after the call connects in onMessage and is released on pause
        // and destroy.
        proximityWakeLock = pManager.newWakeLock(fieldProxy, getLocalClassName());
    }

    private void placeOutgoingCall(){
        // Returns unless the intent explicitly sets isIncoming to false, as MainActivity.startCall
        // does; here a missing extra counts as incoming.
        if(getIntent().getBooleanExtra("isIncoming", true))return;
        String remoteContact = getIntent().getStringExtra("remote_contact");
        try {
            callId = sipEngine.startCall(remoteContact, sipEngine.getCurrentAccountId());
        } catch (RemoteException e) {
            callId = -1;
            e.printStackTrace();
        }
        // A -1 id, whether returned by startCall or set after a RemoteException, shows a toast
        // naming the contact and closes the screen.
        if(callId == -1){
            Toast.makeText(this, "Не удалось дозвониться: " + remoteContact, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onTimedStatus(int local_call_id, int code, long acc_id) {
        // Adopts the call id from the first progress event if none was known yet.
        if(callId == -1)callId = local_call_id;
        String statusText = "";
        // Maps the provisional SIP responses 100, 180 and 183 to status text; any other code
        // blanks the status line.
        switch (code) {
            case 100:
                statusText = "Соединение";
                break;
            case 180:
                statusText = "Гудок";
                break;
            case 183:
                statusText = "В процессе";
                break;
        }
        statusView.setText(statusText);
    }

    @Override
    public void onStatus(StatusListener.MessageType type, String response) {
        // Only success is handled: the init listener is cleared so later status events are
        // ignored, and then any answer requested by the intent is carried out.
        if (type == StatusListener.MessageType.SUCCESS) {
            sipEngine.setInitListener(null);
            pickUpIfRequested();
        }
    }

    @Override
    public void onMessage(int call_id, String remote_contact) {
        incomingLayout.setVisibility(View.GONE);
        inProgressLayout.setVisibility(View.VISIBLE);
        // Starts the timer only for a fresh call; if talk time was restored from the intent, the
        // running timer keeps its count.
        if (totalTalkTime == 0) {
            lastTickTime = System.currentTimeMillis();
            timerHandler.removeCallbacks(timerTask);
            timerHandler.postDelayed(timerTask, 100);
        }
        // From here on, the proximity sensor may turn the screen off while the phone is held to
        // the ear.
        acquireProximityWakeLock();
        statusView.setText("Соединились");
        subStatusView.setText("");

    }

    public void hangUP(final View v){
        try {
            v.startAnimation(clickAnimation);
            // The screen does not close here; it finishes when the matching disconnect reaches
            // onCallState.
            sipEngine.hangUp(callId);
        } catch (RemoteException e) {
            Log.e("Call", e.getMessage());
        }
    }

    @Override
    public void onIdentity(String identity, int code, String reason) {
        Toast.makeText(this, "Ошибка вызова: " + code, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCallState(int incoming_call_id, String remote_contact, int statusCode,
                            String statusText) {
        // Disconnect events for other calls are ignored; for this call, talk time is reset to 0
        // along with finishing.
        if(incoming_call_id == callId){
            finish();
            totalTalkTime = 0;
        }
    }

    @Override
    public void onChar(int call_id, char digit){
        Toast.makeText(this, "DTMF: " + digit, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flags are added before super.onCreate so the call screen turns the display on, stays
        // lit and shows over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        super.onCreate(savedInstanceState);
        initWakeLocks();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_call);

        // Every listener set on this service object below is detached again in onDestroy.
        sipEngine = ((SipApplication) getApplication()).getService();

        sipEngine.setConnectListener(this);
        sipEngine.setDisconnectListener(this);
        sipEngine.setRemoteAlertingListener(this);
        sipEngine.setDtmfListener(this);
        callId = getIntent().getIntExtra("call_id", -1);
        boolean isIncoming = getIntent().getBooleanExtra("isIncoming", false);
        boolean attachedRequest = getIntent().getBooleanExtra("STARTED_BY_SDK_SERVICE", false);
        // When the SDK service started this screen, the service is initialized first and answering
        // is deferred to onStatus; otherwise any requested answer happens at once.
        if (attachedRequest) {
            sipEngine.initialize(true);
            sipEngine.setInitListener(this);
        } else {
            pickUpIfRequested();
        }
        if(isIncoming) CallNotifier.notifyIncomingCall(this, callId);
        Log.d("Call", "callId - " + callId);

        String remoteContact = getIntent().getStringExtra("remote_contact");
        // Restores talk time carried in the intent; a nonzero total restarts the timer, and
        // pointTime becomes the base for the next increment.
        totalTalkTime = getIntent().getLongExtra("totalTime", 0);
        lastTickTime = getIntent().getLongExtra("pointTime", 0);
        if (totalTalkTime != 0) {
            timerHandler.removeCallbacks(timerTask);
            timerHandler.postDelayed(timerTask, 100);
        }

        this.statusView = findViewById(R.id.caller_call_status);
        statusView.setText(isIncoming ? "Входящий вызов" : "Звоню...");

        this.subStatusView = findViewById(R.id.caller_call_sub_status);
        subStatusView.setText(isIncoming ? FormatUtils.formatContact(remoteContact) : "");

        this.incomingLayout = findViewById(R.id.incoming_call_layout);
        incomingLayout.setVisibility(isIncoming ? View.VISIBLE : View.GONE);

        this.inProgressLayout = findViewById(R.id.call_in_progress_layout);
        inProgressLayout.setVisibility(View.GONE);

        // Only outgoing calls dial here; incoming calls wait for pickUp.
        placeOutgoingCall();
        this.clickAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Stops the timer and detaches the listeners so the service no longer calls into this
        // destroyed activity.
        timerHandler.removeCallbacks(timerTask);
        sipEngine.setConnectListener(null);
        sipEngine.setDisconnectListener(null);
        sipEngine.setHoldListener(null);
        sipEngine.setRemoteAlertingListener(null);
        sipEngine.setDtmfListener(null);
        this.releaseProximityWakeLock();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back or Home hangs up the current call, and the key still gets its default handling
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            try {
                sipEngine.hangUp(callId);
            } catch (RemoteException e) {
                Log.e("Call", e.getMessage());
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Releasing the lock on pause lets the screen sleep while another screen is in front;
        // onResume acquires it again.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        timerHandler.removeCallbacks(timerTask);
        releaseProximityWakeLock();

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Restarts the timer only once talk time has been counted; lastTickTime still holds the
        // previous tick, so the time spent paused is added on the first tick.
        if (totalTalkTime != 0) {
            timerHandler.removeCallbacks(timerTask);
            timerHandler.postDelayed(timerTask, 100);
        }
        if (wakeLock != null) {
            wakeLock.acquire();
        }

        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void pickUp(View v){
        try {
            if(v != null)
                v.startAnimation(clickAnimation);
            // Answers the current call with code 200.
            sipEngine.answerCall(callId, 200, false);
        } catch (RemoteException e) {
            Log.e("Call", e.getMessage());
        }
    }

    /**
     * Sends the DTMF digit 1 on the current call; press2 does the same with 2.
     */
    public void press1(final View v){
        try {
            v.startAnimation(clickAnimation);
            sipEngine.sendToneChar(callId, '1');
        } catch (RemoteException e) {
            Log.e("Call", e.getMessage());
        }
    }

    public void press2(final View v){
        try {
            v.startAnimation(clickAnimation);
            sipEngine.sendToneChar(callId, '2');
        } catch (RemoteException e) {
            Log.e("Call", e.getMessage());
        }
    }
}
