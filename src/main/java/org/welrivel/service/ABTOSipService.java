/*
 * Starts the engine when an intent asks with startSip, then keeps three pieces of state in step:
 * calls by engine id, the account ids added to the engine, and the client's messenger. Engine
 * callbacks are posted to the main thread, update calls or the accounts_status and calllogs
 * tables, and turn into numbered events through sendEvent. Clients drive calls and registration
 * through the binder returned by onBind; stopSip tears the engine down and is guarded so destroy
 * and onDestroy can both call it.
 */
package org.welrivel.service;

import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.sip.callback.SipEventBroadcaster;
import app.sip.network.BaseSipNetworkHandler;
import app.sip.network.GatewayAddressProvider;
import app.sms.AccountProfile;
import app.sms.CallInfo;
import app.sms.ISipService;
import app.sms.PresenceState;
import app.sms.SipProfileState;

import sip.client.CallStatusListener.CallState;
import sip.client.ProviderHolder;
import sip.client.StatusListener.MessageType;

import org.welrivel.db.DBProvider;
import org.welrivel.jni.Callback;
import org.welrivel.jni.pjsua;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesProviderWrapper;
import org.welrivel.utils.audio.AudioFocus26;
import org.welrivel.utils.audio.AudioFocusWrapper;

/**
 * The SIP service: runs the SIP engine for the accounts stored through the DB provider and sends
 * the engine's events, as numbered messages, to the messenger that its client hands over.
 */
public class ABTOSipService extends Service {
    private static final String THIS_FILE = "SipService";
    /** By the stored signalling transport number, 1 to 3. */
    private static final String[] TRANSPORTS = {"udp", "tcp", "tls"};

    /** Engine callbacks come from its own thread and are handled on the main thread. */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Every call of this run, ended ones included. */
    private final SparseArray<CallInfo> calls = new SparseArray<CallInfo>();
    /**
     * Ids handed to the engine by the last registerAccounts; the next run compares against them to
     * find accounts to drop.
     */
    private Set<Integer> accountIds = new HashSet<Integer>();
    /**
     * Set by handleIntent; null until then, and events sent meanwhile are lost.
     */
    private Messenger messenger;
    /**
     * True from a successful start until stopSip; guards start, registration and teardown.
     */
    private boolean started = false;
    private AudioManager audioManager;
    private AudioFocusWrapper audioFocus;
    private BaseSipNetworkHandler networkHandler;

    /**
     * Each callback but on_dtmf_digit posts its work to the main thread, in the order the engine
     * delivered it.
     */
    private final Callback engineCallback = new Callback() {
        @Override
        public void on_reg_state(final int accId, final int code, final String reason, final int expires) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onRegistrationState(accId, code, reason, expires);
                }
            });
        }

        @Override
        public void on_incoming_call(final int accId, final int callId, final String remoteContact) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onIncomingCall(accId, callId, remoteContact);
                }
            });
        }

        @Override
        public void on_call_state(final int callId, final int state, final int code, final String reason) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onCallState(callId, state, code, reason);
                }
            });
        }

        @Override
        public void on_dtmf_digit(final int callId, final int digit) {
            Bundle data = new Bundle();
            data.putInt("call_id", callId);
            data.putInt("tone_digit", digit);
            sendEvent(14, data);
        }
    };

    private final ISipService.ISipServiceStub binder = new ISipService.ISipServiceStub() {
        @Override
        public boolean isStarted() {
            return started;
        }

        @Override
        public void refreshVideoDevices() {
            Log.d(THIS_FILE, "cameras: " + pjsua.vid_dev_count());
        }

        @Override
        public void handleIntent(Intent intent) {
            if ("org.welrivel.action.SET_MESSENGER".equals(intent.getAction())) {
                messenger = intent.getParcelableExtra("EXTRA_MESSENGER");
            }
        }

        @Override
        public CallInfo[] getCalls() {
            // Copies into a new array in the SparseArray's ascending call-id order; ended calls
            // are included.
            CallInfo[] list = new CallInfo[calls.size()];
            for (int i = 0; i < list.length; i++) {
                list[i] = calls.valueAt(i);
            }
            return list;
        }

        @Override
        public void destroy() {
            // stopSip before stopSelf, so the engine is down before onDestroy, whose second
            // stopSip returns at once.
            stopSip();
            stopSelf();
        }

        @Override
        public void register() {
            registerAccounts();
        }

        @Override
        public void unregister() {
            // Turns registration off but keeps the accounts in the engine; register adds them
            // again.
            for (int accountId : accountIds) {
                pjsua.acc_set_registration(accountId, false);
            }
        }

        @Override
        public int makeCall(String uri, long accountId) {
            // Adds the scheme when missing: 100 becomes sip:100, and the call is recorded with
            // <sip:100> as its contact.
            String target = uri.startsWith("sip:") ? uri : "sip:" + uri;
            int callId = pjsua.call_make_call((int) accountId, target);
            // -1 means the engine made no call; nothing is recorded and -1 goes back to the
            // caller.
            if (callId != -1) {
                calls.put(callId, new CallInfo(callId, pjsua.PJSIP_INV_STATE_CALLING, "<" + target + ">", accountId, false));
            }
            return callId;
        }

        @Override
        public void answer(int callId, int statusCode, boolean withVideo) {
            pjsua.call_answer(callId, statusCode);
        }

        @Override
        public void hangup(int callId, int statusCode) {
            pjsua.call_hangup(callId, statusCode);
        }

        /** keyCode is an Android key code: KEYCODE_0..9, STAR, POUND, A..D or F. */
        @Override
        public void sendDtmf(int callId, int keyCode) {
            // Key codes 0 to 9, STAR and POUND are consecutive, so keyCode minus KEYCODE_0 indexes
            // the string: KEYCODE_STAR gives index 10, the star. Letter codes count from 'A', so
            // KEYCODE_D gives 'D'.
            char digit = keyCode <= KeyEvent.KEYCODE_POUND ? "0123456789*#".charAt(keyCode - KeyEvent.KEYCODE_0)
                    : (char) ('A' + keyCode - KeyEvent.KEYCODE_A);
            pjsua.call_dial_dtmf(callId, String.valueOf(digit));
        }

        @Override
        public void setMicrophoneMute(boolean mute) {
            audioManager.setMicrophoneMute(mute);
        }

        @Override
        public void setSpeakerphoneOn(boolean on) {
            audioManager.setSpeakerphoneOn(on);
        }

        @Override
        public void stopRecording(int callId) {
            pjsua.call_stop_recording(callId);
        }

        @Override
        public void stopPlayback(int callId) {
            pjsua.call_stop_playback(callId);
        }

        @Override
        public SipProfileState getSipProfileState(long accountId) {
            // Reads the row onRegistrationState writes; null until the account's first
            // registration result.
            Cursor c = provider().query(AccountProfile.ACCOUNT_STATUS_URI, null, "account_id=?",
                    new String[]{String.valueOf(accountId)}, null);
            try {
                return c.moveToFirst() ? new SipProfileState(c.getInt(c.getColumnIndexOrThrow("status_code")),
                        c.getString(c.getColumnIndexOrThrow("status_text")), c.getInt(c.getColumnIndexOrThrow("expires"))) : null;
            } finally {
                c.close();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioFocus = new AudioFocus26();
        audioFocus.init(this, audioManager);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startIfAsked(intent);
        // Sticky only when the starting intent asks; a null intent, as on a restart, gives not
        // sticky.
        return intent != null && intent.getBooleanExtra("SERVICE_START_STICKY", false) ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding can also start the engine, so a client may bind with startSip instead of
        // starting the service.
        startIfAsked(intent);
        return binder;
    }

    @Override
    public void onDestroy() {
        stopSip();
        super.onDestroy();
    }

    public Context getContext() {
        return this;
    }

    /** Hands the surface of a local video window to the engine; show false takes it back. */
    public static void setLocalVideoSurface(int windowId, boolean show, Surface surface) {
        pjsua.vid_win_set_surface(windowId, show, surface);
    }

    /** Hands the surface of a remote video window to the engine; null takes it back. */
    public static void setRemoteVideoSurface(int windowId, Surface surface) {
        pjsua.vid_win_set_surface(windowId, surface != null, surface);
    }

    /**
     * Sends an event to the client's messenger; without one it is dropped. Events from other
     * threads go through the main thread, so they keep their order with the engine's call events.
     */
    public void sendEvent(final int what, final Bundle data) {
        // The rerun finds the main looper and falls through, so the messenger is read and used on
        // the main thread alone.
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendEvent(what, data);
                }
            });
            return;
        }
        // Read once into a local, so handleIntent replacing it mid-send cannot change the target.
        Messenger target = messenger;
        if (target == null) return;
        Message message = Message.obtain(null, what);
        message.setData(data);
        try {
            target.send(message);
        } catch (RemoteException e) {
            Log.w(THIS_FILE, "event " + what + " not sent", e);
        }
    }

    /**
     * Drops from the engine the accounts no longer stored, then registers every stored account as
     * it is stored now. A dropped account's un-REGISTER goes first, since it would remove the
     * binding of a new account with the same user and contact.
     */
    public void registerAccounts() {
        // Does nothing until the engine is started, e.g. when a network change arrives first.
        if (!started) return;
        // The user agent preference is read again on every call, so a change takes effect at the
        // next registration.
        pjsua.set_user_agent(new PreferencesProviderWrapper(this).getPreferenceStringValue("user_agent"));
        AccountProfile.init(getApplicationContext());
        List<AccountProfile> stored = new ArrayList<AccountProfile>();
        Set<Integer> storedIds = new HashSet<Integer>();
        Cursor c = provider().query(AccountProfile.ACCOUNT_URI, DBProvider.ACCOUNT_PROJECTION, null, null, null);
        try {
            while (c.moveToNext()) {
                AccountProfile account = new AccountProfile(c);
                stored.add(account);
                storedIds.add((int) account.id);
            }
        } finally {
            c.close();
        }
        // Example: engine ids {1, 2} and stored ids {2, 3} delete 1, then add and register 2 and
        // 3.
        for (int id : accountIds) {
            if (!storedIds.contains(id)) pjsua.acc_del(id);
        }
        for (AccountProfile account : stored) {
            // Every stored account is added again, including ones already in the engine, and only
            // the first proxy is passed.
            pjsua.acc_add((int) account.id, account.accId, account.regUri, account.userName, account.password,
                    account.proxies == null ? null : account.proxies[0]);
            pjsua.acc_set_registration((int) account.id, true);
        }
        // Replaced only after the loops, so a failure partway keeps the old set.
        accountIds = storedIds;
    }

    /** Answers the ringing call, else hangs up the current one. */
    public void onHeadsetButton() {
        CallInfo current = null;
        // Walks in ascending call id: the first incoming call still ringing is answered with 200
        // at once; otherwise current ends as the last call not yet ended.
        for (int i = 0; i < calls.size(); i++) {
            CallInfo call = calls.valueAt(i);
            if (call.incoming && (call.getCallState() == pjsua.PJSIP_INV_STATE_INCOMING
                    || call.getCallState() == pjsua.PJSIP_INV_STATE_EARLY)) {
                pjsua.call_answer(call.getCallId(), 200);
                return;
            }
            if (!call.isEnded()) current = call;
        }
        // With no ringing and no live call the press does nothing.
        if (current != null) pjsua.call_hangup(current.getCallId(), 0);
    }

    private ContentProvider provider() {
        return ((ProviderHolder) getApplicationContext()).getProvider();
    }

    private void startIfAsked(Intent intent) {
        // Returns without sending event 8 when not asked or already started.
        if (intent == null || !intent.getBooleanExtra("startSip", false) || started) return;
        PreferencesProviderWrapper preferences = new PreferencesProviderWrapper(this);
        Bundle data = new Bundle();
        try {
            // Preference 2 gives tcp and the port key network_tcp_transport_port; a value outside
            // 1 to 3 throws and is reported as a failure.
            String transport = TRANSPORTS[preferences.getPreferenceIntegerValue("signaling_transport") - 1];
            pjsua.init(engineCallback, transport, preferences.getPreferenceIntegerValue("network_" + transport + "_transport_port"));
            new SipEventBroadcaster(this);
            // Cleared so registerAccounts does not delete ids left from a previous run in the new
            // engine.
            accountIds.clear();
            // Must be true by the time registerAccounts runs, which returns early otherwise; the
            // network receiver registered next may call it.
            started = true;
            networkHandler = new GatewayAddressProvider(this);
            registerReceiver(networkHandler, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            data.putInt("init_state", MessageType.SUCCESS.getValue());
            data.putString("message", "Initialization success");
        } catch (Exception e) {
            Log.e(THIS_FILE, "engine not started", e);
            data.putInt("init_state", MessageType.FAIL.getValue());
            data.putString("message", String.valueOf(e.getMessage()));
        }
        // Sent for success and failure alike, with init_state telling them apart.
        sendEvent(8, data);
    }

    private void stopSip() {
        // The guard makes a second call harmless: unregisterReceiver throws for a receiver already
        // removed.
        if (!started) return;
        started = false;
        unregisterReceiver(networkHandler);
        pjsua.destroy();
    }

    private void onRegistrationState(int accountId, int code, String reason, int expires) {
        AccountProfile.init(getApplicationContext());
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("status_code", code);
        values.put("status_text", reason);
        values.put("expires", expires);
        // Delete then insert keeps one status row per account, which getSipProfileState reads.
        provider().delete(AccountProfile.ACCOUNT_STATUS_URI, "account_id=?", new String[]{String.valueOf(accountId)});
        provider().insert(AccountProfile.ACCOUNT_STATUS_URI, values);
        Bundle data = new Bundle();
        data.putLong("acc_id", accountId);
        // Any 2xx succeeds: 200 with expires 300 sends 4, 200 with expires 0 sends 5; 403 sends 6
        // with the code and reason.
        if (code / 100 == 2) {
            sendEvent(expires > 0 ? 4 : 5, data);
        } else {
            data.putInt("status_code", code);
            data.putString("status_text", reason);
            sendEvent(6, data);
        }
    }

    private void onIncomingCall(int accountId, int callId, String remoteContact) {
        // Recorded before answering so later state callbacks for this id find the call.
        calls.put(callId, new CallInfo(callId, pjsua.PJSIP_INV_STATE_INCOMING, remoteContact, accountId, true));
        // Takes focus with true; onCallState releases it with unFocus(true) on confirm or on a
        // disconnect before connecting.
        audioFocus.focus(true);
        // 180 is SIP's Ringing: the caller hears ringing while the client decides; the real answer
        // comes through the binder or the headset button.
        pjsua.call_answer(callId, 180);
        Bundle data = new Bundle();
        data.putInt("call_id", callId);
        data.putString("remote_contact", remoteContact);
        data.putLong("acc_id", accountId);
        sendEvent(0, data);
        Intent intent = new Intent("welrivel.intent.VOIP.call");
        intent.putExtra("call_id", callId);
        intent.putExtra("remote_contact", remoteContact);
        sendBroadcast(intent);
    }

    private void onCallState(int callId, int state, int code, String reason) {
        CallInfo call = calls.get(callId);
        // Unknown ids and calls already ended are ignored, so a late state after DISCONNECTED
        // cannot log the call twice.
        if (call == null || call.isEnded()) return;
        // The state before this update decides, on disconnect, which focus is released.
        int previous = call.getCallState();
        call.setCallState(state);
        Bundle data = new Bundle();
        data.putInt("call_id", callId);
        data.putLong("acc_id", call.accountId);
        if (state == pjsua.PJSIP_INV_STATE_CONFIRMED) {
            call.connectTime = System.currentTimeMillis();
            // An incoming call first releases the focus taken with true on arrival, then takes it
            // with false for the call.
            if (call.incoming) audioFocus.unFocus(true);
            audioFocus.focus(false);
            data.putString("remote_contact", call.remoteContact);
            sendEvent(1, data);
            Bundle media = new Bundle();
            media.putInt("call_id", callId);
            // neither side holds; no video windows
            media.putInt("is_held", CallState.ACTIVE.getValue());
            media.putInt("localWndId", -1);
            media.putInt("remoteWndId", -1);
            sendEvent(3, media);
        } else if (state == pjsua.PJSIP_INV_STATE_DISCONNECTED) {
            // A connected call releases with false; an incoming call ended before connecting
            // releases with true; an outgoing call that never connected took none.
            if (previous == pjsua.PJSIP_INV_STATE_CONFIRMED) {
                audioFocus.unFocus(false);
            } else if (call.incoming) {
                audioFocus.unFocus(true);
            }
            // Marked ended before the log is written; the CallInfo stays in calls for getCalls.
            call.setEnded();
            long callLogId = addCallLog(call, code, reason);
            data.putInt("code", code);
            data.putString("message", reason);
            data.putString("remote_contact", call.remoteContact);
            data.putInt("call_log_id", (int) callLogId);
            sendEvent(2, data);
        } else if (!call.incoming && code / 100 == 1) {
            data.putInt("status_code", code);
            sendEvent(12, data);
        }
    }

    private long addCallLog(CallInfo call, int code, String reason) {
        // Makes sure CALL_LOG_URI is set before the insert.
        PresenceState.initialize(getApplicationContext());
        ContentValues values = new ContentValues();
        values.put("account_id", call.accountId);
        values.put("remote_contact", call.remoteContact);
        values.put("date", call.startTime);
        // Milliseconds since confirmation; a call that never connected keeps connectTime 0 and
        // logs 0, while one confirmed at t and ended at t plus 65000 logs 65000.
        values.put("duration", call.connectTime == 0 ? 0 : System.currentTimeMillis() - call.connectTime);
        values.put("incoming", call.incoming);
        values.put("status_code", code);
        values.put("status_text", reason);
        Uri row = provider().insert(PresenceState.CALL_LOG_URI, values);
        long callLogId = ContentUris.parseId(row);
        Intent intent = new Intent("org.welrivel.calllog.ACTION_CALL_LOG_ADDED");
        // Broadcast after the insert so receivers can read the row by this id.
        intent.putExtra("call_log_id", callLogId);
        sendBroadcast(intent);
        return callLogId;
    }
}
