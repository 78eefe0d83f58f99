/*
 * Wraps a bound Android SIP service behind one shared manager. getInstance builds the manager and
 * registers two broadcast receivers; initialize starts and binds the service; and the connection
 * callback hands the service a Messenger, so service events arrive at eventHandler. eventHandler
 * decodes each event's Bundle by its what code, keeps per-call state (held flags, video window
 * mapping, timed hang-up tasks) and forwards the event to whichever listener field is set. The
 * public call-control methods return early or return a default while no service proxy is held, and
 * otherwise forward over the ISipService binder. Video views are tracked in two sparse arrays:
 * callVideos maps a call id to its window ids, and videoWindows maps a window id to its surface
 * callbacks and the calls using it.
 */
package sip.client;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.sms.AccountProfile;
import app.sms.CallInfo;
import app.sms.ISipService;
import app.sms.PresenceState;
import app.sms.PresenceState.SipEventType;
import app.sms.SipProfileState;
import app.sms.SmsMessage;

import sip.client.CallStatusListener.CallState;
import sip.client.StatusListener.MessageType;

import org.welrivel.db.DBProvider;
import org.welrivel.jni.pjsua;
import org.welrivel.service.ABTOSipService;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesWrapper;

public class SipServiceManager {

    /**
     * Keyed by call id. An entry is created by the first hold/media event for a call (code 3) and
     * removed by the disconnect event (code 2).
     */
    private SparseArray<CallVideoInfo> callVideos = new SparseArray<CallVideoInfo>();
    /**
     * Keyed by native window id. Entries are added by createVideoWindow and removed by
     * releaseVideoWindow once no call id is left on the window.
     */
    private SparseArray<VideoWindow> videoWindows = new SparseArray<VideoWindow>();
    /**
     * Static, so it is shared by every instance; the constructor overwrites it, and getInstance
     * compares against it by identity to decide whether to reuse the cached manager.
     */
    private static Context appContext;
    /**
     * Binder proxy. It is null until onServiceConnected and again after onServiceDisconnected;
     * most public methods test it and return early or return a default while it is null.
     */
    private ISipService service = null;

    /**
     * Each listener slot is read when its event arrives, so replacing a listener takes effect for
     * the next event; a null slot means the event is only logged.
     */
    private StatusListener initListener = null;
    private TimedEventListener incomingCallListener = null;
    private MessageListener connectListener = null;
    private CallStateListener disconnectListener = null;
    private CallStatusListener holdListener = null;
    private CallLifecycleListener registrationListener = null;
    private TripleStringListener messageListener = null;
    private CallStateListenerHolder messageStatusListener = null;
    private BooleanEventListener networkListener = null;
    private EmptyEventListener playbackListener = null;
    private TimedStatusListener remoteAlertingListener = null;
    private IdentityListener instantMessageListener = null;
    private CharListener dtmfListener = null;
    private CallLogListener callLogListener = null;
    private ExternalStatusListener presenceListener = null;
    private NotificationListener transferListener = null;
    private SipStatusListener zrtpListener = null;
    private IdentifiedEventListener mwiListener = null;
    private MessageTextListener sipNotifyListener = null;
    private IdTextListener sipUpdateListener = null;
    private IntTripleListener videoResolutionListener = null;
    private MessageTextListener sipInfoListener = null;

    /**
     * Created in the constructor. Video events read its "useMemoryVideoRenderer" preference each
     * time they arrive, and destroy releases it.
     */
    private SipConfiguration appSettings = null;

    /**
     * Set by hangUpWithStatus only after the service hangup call returns. The disconnect event
     * consumes it to mark the call log row as a local hang-up, then resets it.
     */
    private boolean localHangup = false;
    /**
     * Holds the result of the last bindService call, so destroy unbinds only when a binding was
     * made.
     */
    private boolean bound = false;

    /**
     * Native handles and parameters that are reapplied to pjsua on each SUCCESS init event; a
     * value of zero means there is nothing to apply.
     */
    private long mediaProtectionCallback = 0;
    private long mediaProtectionParam = 0;
    private long mediaRecordProcessing = 0;
    private long mediaPlaybackProcessing = 0;

    /**
     * The disconnect event removes the entry for a call still listed by the service, so a reused
     * call id starts without a stale flag.
     */
    private SparseBooleanArray mutedCalls = new SparseBooleanArray();
    /**
     * True after a call reported LOCAL_HOLD or REMOTE_HOLD. The hold event uses it to tell whether
     * a non-hold state is a change out of hold.
     */
    private SparseBooleanArray heldCalls = new SparseBooleanArray();


    /**
     * On connect, stores the proxy and registers the messenger. When no proxy was held before and
     * the stack is already running, it refreshes video devices and posts a success event, so the
     * init listener also fires when binding to a service that was already running.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Captured before the assignment. It is true on the first connect and also after
            // onServiceDisconnected has reset the field, so a reconnect repeats the success path.
            boolean isEmpty = service == null;
            service = ISipService.ISipServiceStub.asInterface(binder);
            // Runs on every connect, so the service always holds this manager's messenger, even
            // after a reconnect.
            registerMessenger();
            if (isEmpty) {
                try {
                    // When the stack is not started yet, no success event is posted from here.
                    if (service.isStarted()) {
                        service.refreshVideoDevices();
                        sendInitSuccess();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            Log.d("AbtoPhone", "service connected");
        }

        // After this, every public method that checks service returns early, and isServiceReady
        // reports false.
        public void onServiceDisconnected(ComponentName className) {
            service = null;
            Log.d("AbtoPhone", "service disconnected");
        }

        // Only logs; the service field keeps its last proxy.
        @Override
        public void onBindingDied(ComponentName name) {
            Log.e("AbtoPhone", "service binding dead");
        }

    };

    // Events sent by the SIP service through the messenger
    private Handler eventHandler = new Handler(){


        // Runs on the looper of the thread that built the manager, because the Handler uses the
        // no-argument constructor. Each case reads its fields from the Bundle by key, and a
        // missing key reads as 0, null or false, so listeners can receive zero ids. Code 9 and any
        // code outside 0 to 27 reach the default branch and are only logged.
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Incoming call. The account id travels as a long, and the raw SIP packet is
                // offered only to the detailed listener type.
                case 0: {
                    String remoteContact = message.getData().getString("remote_contact");
                    long accountId = message.getData().getLong("acc_id");
                    int callId = message.getData().getInt("call_id");
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: Incoming call %d from [%s] notify %b", callId, remoteContact, incomingCallListener != null));
                    if (incomingCallListener != null) {
                        // A DetailedTimedEventListener gets the extra "sipPacket" string; any
                        // other listener gets the three-argument callback.
                        if (incomingCallListener instanceof DetailedTimedEventListener) {
                            ((DetailedTimedEventListener) incomingCallListener).onDetailedTimedEvent(callId, remoteContact, accountId, message.getData().getString("sipPacket"));
                        } else {
                            incomingCallListener.onTimedEvent(callId, remoteContact, accountId);
                        }
                    }
                    break;
                }
                // Call connected. This optionally arms a timed hang-up before notifying
                // connectListener.
                case 1: {
                    int callId = message.getData().getInt("call_id");
                    String remoteContact = message.getData().getString("remote_contact");
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: Connect call %d from [%s] notify %b", callId, remoteContact, connectListener != null));

                    // When pjsua.get_tk_val() is true, each connected call gets an automatic
                    // hangUp 60 seconds later. hangUpTasks holds at most one pending task per call
                    // id.
                    if (pjsua.get_tk_val()) {
                        // Reads the same key as callId above. A value of -1 schedules nothing.
                        int  call_id = message.getData().getInt("call_id");
                        if (call_id != -1) {
                            HangUpTask hangUpTask = new HangUpTask(SipServiceManager.this, call_id, hangUpTasks);
                            // The previous task is fetched before put replaces it, so it can be
                            // removed from mainHandler. Otherwise a second connect event for the
                            // same call would leave two timers running.
                            Runnable task = hangUpTasks.get(call_id);
                            hangUpTasks.put(call_id, hangUpTask);
                            if (task != null) mainHandler.removeCallbacks(task);
                            // 60 * 1000L = 60000 ms, posted on mainHandler's looper.
                            mainHandler.postDelayed(hangUpTask, 60 * 1000L);
                        }
                    }

                    if (connectListener != null) {
                        if (connectListener instanceof DetailedMessageListener) {
                            ((DetailedMessageListener) connectListener).onDetailedMessage(callId, remoteContact, message.getData().getString("sipPacket"));
                        } else {
                            connectListener.onMessage(callId, remoteContact);
                        }
                    }
                    break;
                }
                // Call disconnected. This tears down video, notifies the listener, and then clears
                // per-call state only if the service still lists the call.
                case 2: {

                    int callLogId = message.getData().getInt("call_log_id");
                    int callId = message.getData().getInt("call_id");
                    int statusCode = message.getData().getInt("code");

                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: Disconnect call %d with status %d notify %b", callId, statusCode, disconnectListener != null));

                    // Clear video views
                    CallVideoInfo video = callVideos.get(callId);
                    // If the call had video: the memory renderer path only switches off the local
                    // surface by window id; otherwise both windows have their views detached and
                    // lose this call id.
                    if(video != null) {
                        if(appSettings.getPreferences().getPreferenceBooleanValue("useMemoryVideoRenderer")) {
                            ABTOSipService.setLocalVideoSurface(video.localWindowId, false, null);
                        } else {
                            // removeCall is true, so each window drops this call and is removed
                            // from videoWindows only when no other call id remains on it.
                            releaseVideoWindow(video.localWindowId, callId, true);
                            releaseVideoWindow(video.remoteWindowId, callId, true);
                        }
                        callVideos.remove(callId);
                    }

                    // The listener is notified before the call-list check, so it hears about the
                    // disconnect even when the service no longer lists the call.
                    if (disconnectListener != null) {
                        String statusText = message.getData().getString("message");
                        String remoteContact = message.getData().getString("remote_contact");
                        if(disconnectListener instanceof ExtendedCallStateListener) {
                            ((ExtendedCallStateListener)disconnectListener).onExtendedCallState(callId, remoteContact, statusCode, statusText, message.getData().getString("sipPacket"));
                        } else {
                            disconnectListener.onCallState(callId, remoteContact, statusCode, statusText);
                        }
                    }
                    // Stays false on RemoteException or when getCalls omits the id. In that case
                    // the call-log update, the flag cleanup and the timer cancel below are all
                    // skipped.
                    boolean containId = false;
                    try {
                        CallInfo[] callInfo = service.getCalls();
                        for (CallInfo info : callInfo) {
                            if (info.getCallId() == callId) {
                                containId = true;
                                break;
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    if (containId) {
                        // Example: with localHangup set and call_log_id 42, the row selected by
                        // "_id=?" with "42" gets is_local_hangup = 1. The application context must
                        // implement ProviderHolder, or the cast throws ClassCastException.
                        if (localHangup) {
                            ContentValues values = new ContentValues();
                            // Inside this branch localHangup is true, so the stored value is
                            // always 1.
                            values.put("is_local_hangup", localHangup ? 1 : 0);
                            AccountProfile.init(appContext.getApplicationContext());
                            ((ProviderHolder) (appContext.getApplicationContext())).getProvider().update(PresenceState.CALL_LOG_URI, values, "_id=?", new String[]{"" + callLogId});
                            // Reset so that the next disconnect is not recorded as local unless
                            // hangUpWithStatus runs again.
                            localHangup = false;
                        }

                        mutedCalls.delete(callId);
                        heldCalls.delete(callId);

                        // Cancels the pending automatic hang-up, so it cannot fire against a call
                        // id that may be reused.
                        if (pjsua.get_tk_val()) {
                            Runnable task = hangUpTasks.get(callId);
                            if (task != null) {
                                hangUpTasks.remove(callId);
                                mainHandler.removeCallbacks(task);
                            }
                        }

                    }

                    break;
                }
                // Hold state event. It also carries the current local and remote native window ids
                // for the call, which drive the video view bookkeeping.
                case 3: {
                    int isHeld= message.getData().getInt("is_held");
                    int localWindow = message.getData().getInt("localWndId");
                    int remoteWindow = message.getData().getInt("remoteWndId");
                    int callId =  message.getData().getInt("call_id");

                    // Read before heldCalls is updated below, so it reflects the state from the
                    // previous event.
                    boolean wasHold = heldCalls.get(callId, false);
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: Hold state for call %d with status %s [%b] notify %b",
                            callId, CallState.fromValue(isHeld).toString(),
                            wasHold,
                            holdListener != null));

                    CallVideoInfo video = callVideos.get(callId);

                    // Selects between two paths: with the memory renderer the native window is
                    // switched on directly; otherwise views are attached to the native window.
                    boolean useMemoryRenderer = appSettings.getPreferences().getPreferenceBooleanValue("useMemoryVideoRenderer");

                    //assign window id to call
                    if(video == null) {
                        // The first event for a call creates its record. Its view references start
                        // empty, so a window created below for this call takes an empty view
                        // reference.
                        video = new CallVideoInfo();
                        video.localWindowId = localWindow;
                        video.remoteWindowId = remoteWindow;
                        callVideos.put(callId, video);
                    } else {
                        // With the memory renderer the ids are simply overwritten. On the view
                        // path a changed id first releases the old window; for example, a local id
                        // changing from 2 to 5 detaches window 2 (removing it if no call is left
                        // on it) and then stores 5.
                        if(useMemoryRenderer) {
                            video.localWindowId = localWindow;
                            video.remoteWindowId = remoteWindow;
                        } else {
                            if(localWindow != video.localWindowId) {
                                int oldId = video.localWindowId;
                                releaseVideoWindow(oldId, callId, true);
                                video.localWindowId = localWindow;
                            }
                            if(remoteWindow != video.remoteWindowId) {
                                int oldId = video.remoteWindowId;
                                releaseVideoWindow(oldId, callId, true);
                                video.remoteWindowId = remoteWindow;
                            }
                        }
                    }

                    //assign callId to window
                    if(localWindow >= 0) {
                        // A negative window id means the call has no local video, so the whole
                        // block is skipped. A new window takes the call's localView reference, and
                        // a known window only gains the call id if it is not already listed.
                        VideoWindow window = videoWindows.get(localWindow);
                        if (window == null) {
                            window = createVideoWindow(localWindow, true);
                            window.view = video.localView;
                            window.callIds.add(callId);
                        } else if(!window.callIds.contains(callId)) {
                            window.callIds.add(callId);
                        }

                        // The memory renderer only enables the local window without a Surface.
                        // Otherwise the view is attached by its type; when the weak reference is
                        // cleared, neither instanceof test matches and nothing is attached.
                        if (useMemoryRenderer) {
                            ABTOSipService.setLocalVideoSurface(video.localWindowId, true, null);
                        } else {
                            if(window.view.get() instanceof SurfaceView) {
                                attachSurfaceView(localWindow, (SurfaceView)window.view.get(), true);
                            } else if(window.view.get() instanceof TextureView) {
                                attachTextureView(localWindow, (TextureView)window.view.get(), true);
                            }
                        }
                    }

                    // The remote window is handled like the local one, except that the memory
                    // renderer path does nothing for it.
                    if(remoteWindow >= 0) {
                        VideoWindow window = videoWindows.get(remoteWindow);
                        if (window == null) {
                            window = createVideoWindow(remoteWindow, false);
                            window.view = video.remoteView;
                            window.callIds.add(callId);
                        } else if(!window.callIds.contains(callId)) {
                            window.callIds.add(callId);
                        }

                        if (!useMemoryRenderer) {
                            // SurfaceView and TextureView are unrelated View classes, so at most
                            // one of these two ifs attaches.
                            if(window.view.get() instanceof SurfaceView) {
                                attachSurfaceView(remoteWindow, (SurfaceView)window.view.get(), false);
                            }
                            if(window.view.get() instanceof TextureView) {
                                attachTextureView(remoteWindow, (TextureView)window.view.get(), false);
                            }
                        }
                    }

                    // Any LOCAL_HOLD or REMOTE_HOLD state marks the call held and is reported.
                    // Another state is reported only when the call was held before. For example,
                    // hold then active gives two callbacks, while a second active gives none.
                    if (isHeld == CallState.LOCAL_HOLD.getValue() || isHeld == CallState.REMOTE_HOLD.getValue()) {
                        heldCalls.put(callId, true);
                        if (holdListener != null) holdListener.onCallStatus(callId, CallState.fromValue(isHeld));
                    } else if (wasHold) {
                        heldCalls.put(callId, false);
                        if (holdListener != null) holdListener.onCallStatus(callId, CallState.fromValue(isHeld));
                    }
                    break;
                }
                // Codes 4, 5 and 6 (registered, unregistered, registration failed) map to the
                // three callbacks of registrationListener.
                case 4: {
                    long accountId = message.getData().getLong("acc_id");
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: Registered acc %d notify %b", accountId, registrationListener != null));
                    if (registrationListener != null)
                        registrationListener.onCallConnected(accountId);

                    break;
                }
                case 5: {
                    long accountId = message.getData().getLong("acc_id");
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: Unregistered acc %d notify %b", accountId, registrationListener != null));
                    if (registrationListener != null)
                        registrationListener.onCallDisconnected(accountId);
                    break;
                }
                case 6: {
                    long accountId = message.getData().getLong("acc_id");
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: Register failed acc %d notify %b", accountId, registrationListener != null));
                    // Only the failure event carries a SIP status code and reason text.
                    if (registrationListener != null) {
                        int code = message.getData().getInt("status_code");
                        String reason = message.getData().getString("status_text");
                        registrationListener.onCallEvent(accountId, code, reason);
                    }
                    break;
                }
                // Incoming text message. In this case the account id is read with getString, and
                // the listener gets text, sender and that string in that order.
                case 7: {
                    String messageText = message.getData().getString("message");
                    String from = message.getData().getString("remote_contact");
                    String toCurrentAccount = message.getData().getString("acc_id");
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: Text message received from [%s]: [%s] notify %b", from, messageText, messageListener != null));
                    if(messageListener != null)
                        messageListener.onStrings(messageText, from, toCurrentAccount);
                    break;
                }
                case 8: {
                    MessageType initState = MessageType.fromValue(message.getData().getInt("init_state"));
                    String reason = message.getData().getString("message");
                    String initString = initState != null ? String.valueOf(initState.getValue()) : "null";
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: Initialize state [%s]: [%s] notify %b", initString, reason, initListener != null));
                    // An init_state value that MessageType does not know maps to null. It is then
                    // logged as "null" and the listener is not called.
                    if (initListener != null && initState != null)
                        initListener.onStatus(initState, reason);

                    // Every SUCCESS event seen while the service is running, including one posted
                    // by sendInitSuccess, re-applies the stored native hooks. The protection
                    // callback is set when either of its two values is nonzero.
                    if (initState == MessageType.SUCCESS && isServiceReady()) {
                        if (mediaProtectionCallback != 0 || mediaProtectionParam != 0) {
                            pjsua.set_media_protection_callback(mediaProtectionCallback, mediaProtectionParam);
                        }
                        if (mediaRecordProcessing != 0) {
                            pjsua.set_media_record_processing(mediaRecordProcessing);
                        }
                        if (mediaPlaybackProcessing != 0) {
                            pjsua.set_media_playback_processing(mediaPlaybackProcessing);
                        }
                    }
                    break;
                }
                // Network change. The type string and the connected flag are forwarded unchanged.
                case 10: {
                    String networkType = message.getData().getString("network_type");
                    boolean isConnected = message.getData().getBoolean("is_connected");
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: Network [%s] %s notify %b", networkType, isConnected ? "conntected" : "disconnected", networkListener != null));
                    if (networkListener != null) {
                        networkListener.onBooleanEvent(isConnected, networkType);
                    }
                    break;
                }
                // End of file playback. This carries no data.
                case 11: {
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: Play file finished notify %b", playbackListener != null));
                    if (playbackListener != null) {
                        playbackListener.onEvent();
                    }
                    break;
                }
                // Remote alerting. An account id of -1 is replaced by getCurrentAccountId, which
                // returns the first account row's id, or -1 when there is none.
                case 12: {
                    long accId = message.getData().getLong("acc_id");
                    int codeStatus = message.getData().getInt("status_code");
                    int callId = message.getData().getInt("call_id");

                    if (accId == -1) {
                        accId = getCurrentAccountId();
                    }

                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: Remote alerting call %d status %d notify %b", callId, codeStatus, remoteAlertingListener != null));
                    if (remoteAlertingListener != null)
                        remoteAlertingListener.onTimedStatus(callId, codeStatus, accId);

                    break;
                }

                // Instant message status. The first argument passed to the listener is the
                // "remote_contact" value; this case logs nothing.
                case 13: {
                    if (instantMessageListener != null) {
                        String message_id = message.getData().getString("remote_contact");
                        String msg = message.getData().getString("message");
                        int statusCode = message.getData().getInt("code");
                        instantMessageListener.onIdentity(message_id, statusCode, msg);
                    }
                    break;
                }
                // The int is narrowed to a char with a plain cast, for example 35 becomes '#'.
                case 14: {
                    int tone = message.getData().getInt("tone_digit");
                    int callId = message.getData().getInt("call_id");
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: Received DTMF call %d tone %d notify %b", callId, tone, dtmfListener != null));
                    if (dtmfListener != null) {
                        dtmfListener.onChar(callId, (char) tone);
                    }
                    break;
                }
                // Only logged. Defaults to -1 when the key is absent.
                case 15: {
                    int callId = message.getData().getInt("call_id", -1);
                    Log.d("AbtoPhone", "Event: Set call " + callId);
                    break;
                }
                // Presence update. status_code must be a valid ordinal of SipEventType, or
                // values()[state] throws ArrayIndexOutOfBoundsException.
                case 16: {
                    String buddyUri = message.getData().getString("remote_contact");
                    int state = message.getData().getInt("status_code");
                    String statusText = message.getData().getString("status_text");
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: Presence uri [%s] state %d note [%s] notify %b", buddyUri, state, statusText, presenceListener != null));

                    if(presenceListener != null) {
                        presenceListener.onExternalStatus(buddyUri, SipEventType.values()[state], statusText);
                    }
                    break;
                }
                // A message id of -1 is skipped. Otherwise getMessage loads the row, and it can
                // pass null to the listener when the provider has no such row.
                case 17: {
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: Message status notify %b", messageStatusListener != null));
                    if (messageStatusListener != null) {
                        long messageId = message.getData().getLong("message");
                        if (messageId != -1) {
                            SmsMessage msg = getMessage(messageId);
                            messageStatusListener.setCallStateListener(msg);
                        }
                    }

                    break;
                }
                // Transfer status (code 18) and transfer request (code 24) both go to
                // transferListener, through onNotifyDetailed and onNotify respectively.
                case 18: {
                    int callId = message.getData().getInt("call_id");
                    int statusCode = message.getData().getInt("status_code");
                    String statusText = message.getData().getString("status_text");
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: Transfer call %d status %d text [%s] notify %b", callId, statusCode, statusText, transferListener != null));
                    if (transferListener != null)
                        transferListener.onNotifyDetailed(callId, statusCode, statusText);

                    break;
                }
                // Codes 19, 21 and 22 all feed zrtpListener: SAS with a verified flag (a nonzero
                // int means verified), error code with subcode, and secure state.
                case 19: {
                    int callId = message.getData().getInt("call_id");
                    String sas = message.getData().getString("zrtp_sas");
                    boolean isVerified = message.getData().getInt("zrtp_sasi_verified") != 0;
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: ZRTP call %d SAS [%s] verified %b notify %b", callId, sas, isVerified, zrtpListener != null));
                    if (zrtpListener != null)
                        zrtpListener.onDetailChanged(callId, sas, isVerified);

                    break;
                }
                case 21: {
                    int callId = message.getData().getInt("call_id");
                    int zrtpErrorCode = message.getData().getInt("zrtp_error_code");
                    int zrtpErrorSubcode = message.getData().getInt("zrtp_error_subcode");
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: ZRTP call %d error %d subcode %d notify %b", callId, zrtpErrorCode, zrtpErrorSubcode, zrtpListener != null));
                    if (zrtpListener != null)
                        zrtpListener.onStatusChanged(callId, zrtpErrorCode, zrtpErrorSubcode);

                    break;
                }
                case 22: {
                    int callId = message.getData().getInt("call_id");
                    boolean secure = message.getData().getBoolean("zrtp_secure_state");
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: ZRTP call %d secured %b notify %b", callId, secure, zrtpListener != null));
                    if (zrtpListener != null)
                        zrtpListener.onFlagChanged(callId, secure);
                    break;
                }
                // Message-waiting event. The listener receives mime before body, the reverse of
                // the order they are read.
                case 20: {
                    long accId = message.getData().getLong("acc_id");
                    String body = message.getData().getString("message");
                    String mime = message.getData().getString("mime");
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: MWI acc %d text [%s] mime [%s] notify %b", accId, body, mime, mwiListener != null));
                    if (mwiListener != null)
                        mwiListener.onIdentifiedEvent(accId, mime, body);

                    break;
                }
                // The account id is only logged; the listener gets the body alone.
                case 23: {
                    long accId = message.getData().getLong("acc_id");
                    String body = message.getData().getString("message");
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: SIP NOTIFY acc %d body [%s] notify %b", accId, body, sipNotifyListener != null));
                    if (sipNotifyListener != null)
                        sipNotifyListener.onText(body);

                    break;
                }
                // The account id is read and discarded. The listener gets the call id and the
                // body.
                case 25: {
                    message.getData().getLong("acc_id");
                    int callId = message.getData().getInt("call_id");
                    String body = message.getData().getString("message");
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: SIP UPDATE call %d body [%s] notify %b", callId, body, sipUpdateListener != null));
                    if (sipUpdateListener != null)
                        sipUpdateListener.onIdText(callId, body);

                    break;
                }
                // SIP INFO uses the same listener type as SIP NOTIFY but its own field, so the two
                // can be handled apart.
                case 27: {
                    message.getData().getLong("acc_id");
                    int callId = message.getData().getInt("call_id");
                    String packet = message.getData().getString("message");
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: SIP INFO call %d packet [%s] notify %b", callId, packet, sipInfoListener != null));
                    if (sipInfoListener != null)
                        sipInfoListener.onText(packet);
                    break;
                }
                case 24: {
                    int callId = message.getData().getInt("call_id");
                    String toNumberOrSipUrl = message.getData().getString("remote_contact");
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: Transfer call %d request from [%s] notify %b", callId, toNumberOrSipUrl, transferListener != null));
                    if (transferListener != null) {
                        transferListener.onNotify(callId, toNumberOrSipUrl);
                    }

                    break;
                }
                // Video size change, forwarded as call id, width and height.
                case 26: {
                    int callId = message.getData().getInt("call_id");
                    int width = message.getData().getInt("fmt_width");
                    int height = message.getData().getInt("fmt_height");
                    Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Event: Video resolution call %d changed to %dx%d notify %b", callId, width, height, videoResolutionListener != null));
                    if(videoResolutionListener != null) {
                        videoResolutionListener.onThreeInts(callId, width, height);
                    }
                    break;
                }
                default:
                    Log.w("AbtoPhone", "Unknown event type");
                    break;
            }
        }

    };
    /**
     * Wraps eventHandler. registerMessenger gives it to the service, and sendInitSuccess posts
     * through it to itself, so both paths run through handleMessage on the same looper.
     */
    private final Messenger messenger = new Messenger(eventHandler);

    /**
     * Only getInstance calls this. It overwrites the static context used by every instance.
     */
    private SipServiceManager(Context appContext) {
        SipServiceManager.appContext = appContext;
        appSettings = new SipConfiguration(appContext);
    }

    /**
     * The manager that getInstance built for the current context.
     */
    private static SipServiceManager instance;

    /**
     * The first call for a context builds the manager and registers its two receivers; later calls
     * for the same context return that manager. A new context overwrites the static context
     * shared by all instances.
     */
    public static SipServiceManager getInstance(Context context) {
        // The context is compared by identity, so a different Context object, even for the same
        // app, builds a new manager with its own receivers and replaces the cached one.
        if (instance != null && appContext == context) return instance;
        Log.init(context);
        SipServiceManager manager = new SipServiceManager(context);
        CallLogReceiver callLogReceiver = new CallLogReceiver(manager);
        IntentFilter intentFilter = new IntentFilter("org.welrivel.calllog.ACTION_CALL_LOG_ADDED");
        // appContext is the static field that the constructor has just set to context.
        appContext.registerReceiver(callLogReceiver, intentFilter);

        // Listens for the standard shutdown broadcast plus a second power-off action string.
        final IntentFilter deviceShutdownIntentFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        deviceShutdownIntentFilter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
        ShutdownReceiver deviceShuttingDownReceiver = new ShutdownReceiver(manager);
        appContext.registerReceiver(deviceShuttingDownReceiver, deviceShutdownIntentFilter);
        // The cache is updated only after both receivers are registered.
        instance = manager;
        return manager;
    }

    /**
     * Created with the no-argument constructor, so timed hang-ups run on the looper of the thread
     * that built the manager.
     */
    private Handler mainHandler = new Handler();

    /**
     * Call id to pending automatic hang-up. It is filled by the connect event and cleared by the
     * disconnect event or by the task itself.
     */
    private SparseArray<Runnable> hangUpTasks = new SparseArray<Runnable>();
    /**
     * A one-shot task: it removes its own map entry, hangs the call up, and drops its references
     * to the map and the manager.
     */
    private static class HangUpTask implements Runnable {
        private int callId;
        private SipServiceManager manager;
        private SparseArray<Runnable> tasks;

        public HangUpTask(SipServiceManager manager, int id, SparseArray<Runnable> task) {
            super();
            callId = id;
            this.manager = manager;
            tasks = task;
        }

        @Override
        public void run() {
            // Removed first, so the disconnect event that follows the hang-up finds no task left
            // to cancel.
            tasks.remove(callId);
            tasks = null;
            try {
                // A RemoteException is only printed. The manager reference is cleared either way.
                manager.hangUp(callId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            manager = null;
        }
    }

    /**
     * On device shutdown it marks the app as quit in preferences and then destroys the manager.
     */
    private static class ShutdownReceiver extends BroadcastReceiver {
        private SipServiceManager manager;

        public ShutdownReceiver(SipServiceManager manager) {
            this.manager = manager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Compared ignoring case, against the same two actions the filter registers.
            if (action.equalsIgnoreCase(Intent.ACTION_SHUTDOWN)
                    || action.equalsIgnoreCase("android.intent.action.QUICKBOOT_POWEROFF")) {
                try {
                    Log.d("Shutdown", "Device Shutdown");
                    // initialize sets the same preference back to false.
                    PreferencesWrapper prefWrapper = new PreferencesWrapper(context);
                    prefWrapper.setPreferenceBooleanValue("has_been_quit", true);
                    if (manager.getAppSettings().getAccount(manager.getCurrentAccountId()) != null) {
                        manager.hasNetworkConnection();
                    }
                    // After destroy the method returns. A RemoteException from the account check
                    // or from destroy is printed instead.
                    manager.destroy();
                    return;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Forwards the call log id from the broadcast to the manager's callLogListener. The id is -1
     * when the extra is missing.
     */
    private static class CallLogReceiver extends BroadcastReceiver {

        private SipServiceManager manager;

        public CallLogReceiver(SipServiceManager manager) {
            this.manager = manager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("org.welrivel.calllog.ACTION_CALL_LOG_ADDED")) {
                if (manager.callLogListener != null) {
                    long callLogId = intent.getLongExtra("call_log_id", -1);
                    manager.callLogListener.onCallLogAdded(callLogId);
                }

            }
        }

    }

    /**
     * One per native window id. It holds the two callbacks built for that id, the attached view
     * (weakly) and every call id sharing the window.
     */
    private class VideoWindow {
        public SurfaceHolder.Callback surfaceCallback;
        public TextureView.SurfaceTextureListener textureListener;
        /**
         * Weak, so a discarded view is not kept alive. Once it is cleared, the attach branches in
         * the hold event skip the window.
         */
        public WeakReference<View> view;
        public ArrayList<Integer> callIds;

        public VideoWindow() {
            callIds = new ArrayList<Integer>();
            view = new WeakReference<View>(null);
        }
    }

    /**
     * Per-call video record. A window id of -1 means the call has no window on that side.
     */
    private class CallVideoInfo {
        public WeakReference<View> localView;
        public WeakReference<View> remoteView;
        public int localWindowId;
        public int remoteWindowId;

        public CallVideoInfo() {
            localView = new WeakReference<View>(null);
            remoteView = new WeakReference<View>(null);
            localWindowId = -1;
            remoteWindowId = -1;
        }
    }

    /**
     * Returns false when there is no proxy, when the stack is not started, or when the binder call
     * throws.
     */
    private boolean isServiceReady() {
        try {
            Log.d("AbtoPhone", "Service " + (service != null ? "not" : "is") + " null");
            return service != null && service.isStarted();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks mobile first and then Wi-Fi. It returns true when either is in state CONNECTED, and
     * false when neither is or any exception occurs.
     */
    private boolean hasNetworkConnection() {
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo == null || netInfo.getState() != NetworkInfo.State.CONNECTED) {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo == null || netInfo.getState() != NetworkInfo.State.CONNECTED) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Post an initialization success event to the own event handler.
     */
    private void sendInitSuccess() {
        // The event is built as code 8 with SUCCESS. It is handled asynchronously by case 8, so
        // the init listener and the native hooks run after the current caller returns.
        Bundle bundle = new Bundle();
        bundle.putInt("init_state", MessageType.SUCCESS.getValue());
        bundle.putString("message", "Initialization success");
        Message message = Message.obtain();
        message.what = 8;
        message.getData().putAll(bundle);
        try {
            // Message.obtain(message) sends a copy carrying the same what and data.
            messenger.send(Message.obtain(message));
        } catch (RemoteException e) {
            Log.w(SipServiceManager.class.getName(), "Exception sending message", e);
        } catch (RuntimeException e) {
            Log.w(SipServiceManager.class.getName(), "Exception Message.obtain", e);
        }
    }

    /**
     * Hand the event messenger over to the bound service.
     */
    private void registerMessenger() {
        // Nothing is sent while no proxy is held; onServiceConnected calls this again after
        // binding.
        if (service != null) {
            Intent intent = new Intent("org.welrivel.action.SET_MESSENGER");
            intent.putExtra("EXTRA_MESSENGER", messenger);
            try {
                service.handleIntent(intent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pushes a "surface gone" state to native code by calling the window's own destroyed callback,
     * detaches the callback from the view, and clears the view reference. With removeCall, the
     * call id is dropped and an empty window is forgotten.
     */
    private void releaseVideoWindow(int windowId, int callId, boolean removeCall) {
        if (windowId < 0) return;

        VideoWindow window = videoWindows.get(windowId);
        if (window == null) return;

        View view = window.view.get();
        if (view != null) {
            if (view instanceof SurfaceView) {
                // The null holder is accepted because the callback ignores its argument and only
                // uses windowId.
                window.surfaceCallback.surfaceDestroyed(null);
                ((SurfaceView) view).getHolder().removeCallback(window.surfaceCallback);
            } else if (view instanceof TextureView) {
                window.textureListener.onSurfaceTextureDestroyed(null);
                ((TextureView) view).setSurfaceTextureListener(null);
            }
        }
        // Cleared even when removeCall is false, so a later hold event with this window finds no
        // view to attach.
        window.view = new WeakReference<View>(null);

        if (removeCall) {
            // Integer.valueOf selects remove(Object), not remove(int index); for example, call id
            // 3 removes the value 3 rather than the fourth element.
            window.callIds.remove(Integer.valueOf(callId));
            if (window.callIds.size() == 0) {
                videoWindows.remove(windowId);
            }
        }
    }

    /**
     * Each setter replaces the previous listener, and passing null silences that event.
     */
    public void setRegistrationListener(CallLifecycleListener listener) {
        registrationListener = listener;
    }

    public void setHoldListener(CallStatusListener listener) {
        holdListener = listener;
    }

    public void setInitListener(StatusListener listener) {
        initListener = listener;
    }

    public void setDisconnectListener(CallStateListener listener) {
        disconnectListener = listener;
    }

    public void setConnectListener(MessageListener listener) {
        connectListener = listener;
    }

    public void setRemoteAlertingListener(TimedStatusListener listener) {
        remoteAlertingListener = listener;
    }

    public void setDtmfListener(CharListener listener) {
        dtmfListener = listener;
    }

    /**
     * Get ABTO-SDK java version
     *
     * @return java version
     */
    public String getVersion() {
        return "20211102";
    }

    /**
     * Initialize java service.
     *
     * @param keepAlive
     */
    public void initialize(boolean keepAlive) {
        // When a proxy is held and the stack is running, this only refreshes video devices, posts
        // success and returns. Otherwise it starts the service, binds to it and clears the quit
        // flag.
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: initialize sticky %b", keepAlive));

        if (service != null) {
            if (serviceConnection == null) {
                bindSipService(false, true);
            } else {
                try {
                    if (service.isStarted()) {
                        Log.d("AbtoPhone", "already initialized, refresh video list");
                        service.refreshVideoDevices();
                        sendInitSuccess();
                        return;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d("AbtoPhone", "Start ABTO Service");
        Intent serviceIntent = new Intent(appContext, ABTOSipService.class);
        serviceIntent.putExtra("startSip", true);
        serviceIntent.putExtra("SERVICE_START_STICKY", keepAlive);
        serviceIntent.setAction("org.welrivel.service.ABTOSipService");
        // The service is started before binding, so it is also started, and not only bound, when
        // it runs.
        appContext.startService(serviceIntent);
        // If binding fails, onServiceConnected never runs, so the messenger is never registered
        // and no events arrive.
        bound = appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            Log.e("AbtoPhone", "Bind failed");
        }

        Log.d("AbtoSDK", "build: 20211102");
        Log.d("AbtoSDK", "API level: " + Build.VERSION.SDK_INT);
        Log.d("AbtoSDK", "Device: " + Build.MANUFACTURER + " ! " + Build.MODEL + " ! " + Build.PRODUCT);

        PreferencesWrapper prefWrapper = new PreferencesWrapper(appContext);
        // Cleared here and set to true by the shutdown receiver.
        prefWrapper.setPreferenceBooleanValue("has_been_quit", false);
    }

    /**
     * Binds with the given extras without calling startService first.
     */
    private void bindSipService(boolean startSip, boolean sticky) {
        Intent serviceIntent = new Intent(appContext, ABTOSipService.class);
        serviceIntent.putExtra("startSip", startSip);
        serviceIntent.putExtra("SERVICE_START_STICKY", sticky);
        serviceIntent.setAction("org.welrivel.service.ABTOSipService");
        bound = appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The callbacks capture windowId and isLocal, so each window keeps routing surfaces to its own
     * native id. The window is stored in videoWindows before it is returned, so the attach methods
     * can find it by id.
     */
    private VideoWindow createVideoWindow(final int windowId, final boolean isLocal) {
        VideoWindow window = new VideoWindow();
        window.surfaceCallback = new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.e(getClass().toString(), "holder surfaceChanged: " + String.valueOf(width) + "x" + String.valueOf(height));
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (isLocal) {
                    // The local side also passes an enable flag: true with a surface, false when
                    // the surface goes away.
                    ABTOSipService.setLocalVideoSurface(windowId, true, holder.getSurface());
                } else {
                    ABTOSipService.setRemoteVideoSurface(windowId, holder.getSurface());
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (isLocal) {
                    ABTOSipService.setLocalVideoSurface(windowId, false, null);
                } else {
                    ABTOSipService.setRemoteVideoSurface(windowId, null);
                }
            }
        };
        window.textureListener = new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface,
                                                  int width, int height) {
                if (isLocal) {
                    // Wraps the texture in a new Surface each time it becomes available.
                    ABTOSipService.setLocalVideoSurface(windowId, true, new Surface(surface));
                } else {
                    ABTOSipService.setRemoteVideoSurface(windowId, new Surface(surface));
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (isLocal) {
                    ABTOSipService.setLocalVideoSurface(windowId, false, null);
                } else {
                    ABTOSipService.setRemoteVideoSurface(windowId, null);
                }
                // Under the TextureView contract, returning false means the view does not release
                // the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                                    int width, int height) {
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        };
        videoWindows.put(windowId, window);
        return window;
    }

    /**
     * Stores the view, registers the window callback for future surface changes, and then pushes
     * the current state at once: a valid surface is reported as created, and anything else as
     * destroyed, which clears the native surface.
     */
    private void attachSurfaceView(int windowId, SurfaceView surface, boolean isLocal) {
        if(windowId < 0) return;

        VideoWindow window = videoWindows.get(windowId);
        if (window == null) return;

        window.view = new WeakReference<View>(surface);

        Surface surf = null;

        if (surface != null) {
            surf = surface.getHolder().getSurface();
            surface.getHolder().addCallback(window.surfaceCallback);
        }

        if (surf != null && surf.isValid()) {
            window.surfaceCallback.surfaceCreated(surface.getHolder());
        } else {
            window.surfaceCallback.surfaceDestroyed(null);
        }
    }

    /**
     * Same as attachSurfaceView for a TextureView. The size passed is 0x0 because the listener
     * ignores it.
     */
    private void attachTextureView(int windowId, TextureView surface, boolean isLocal) {
        if(windowId < 0) return;

        VideoWindow window = videoWindows.get(windowId);
        if (window == null) return;

        window.view = new WeakReference<View>(surface);
        if (surface != null) surface.setSurfaceTextureListener(window.textureListener);
        if (surface != null && surface.isAvailable() && surface.getSurfaceTexture() != null) {
            window.textureListener.onSurfaceTextureAvailable(surface.getSurfaceTexture(), 0, 0);
        } else {
            window.textureListener.onSurfaceTextureDestroyed(null);
        }
    }

    /**
     * Destroy the java service, unbind from it and release the settings.
     * Call initialize again before using the service next time.
     */
    public void destroy() throws RemoteException {
        // Order: stop the service through the binder, unbind if bound, then release the settings.
        // A RemoteException from the first step skips the other two.
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: destroy"));
        if (service != null) service.destroy();
        if (bound) {
            appContext.unbindService(serviceConnection);
            bound = false;
        }
        appSettings.release();
    }

    /**
     * Check if sip stack is started or not
     *
     * @return true if started
     */
    public boolean isInitialized() {
        // Same test as the event handler uses before applying native hooks.
        return isServiceReady();
    }

    /**
     * Register your account settings against sip stack
     *
     */
    public void register() throws RemoteException {
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: register"));
        // A no-op while unbound. A RemoteException from the service reaches the caller.
        if (service == null) {
            return;
        }

        service.register();
    }

    /**
     * Unregister your account settings from sip stack
     *
     */
    public void unregister() throws RemoteException {
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: unregister"));
        if (service == null) {
            return;
        }

        service.unregister();
    }

    /**
     * Make a new outgoing call
     *
     * @param sipUri
     * @param accountId
     */
    public int startCall(String sipUri, long accountId) throws RemoteException {
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: startCall [%s]", sipUri));
        // Returns -1 while unbound, otherwise the call id that the service returns.
        if (service == null) {
            return -1;
        }

        return service.makeCall(sipUri, accountId);
    }

    /**
     * Answer the call with the given status code.
     *
     * @param callId
     * @param statusCode
     * @param withVideo
     */
    public void answerCall(int callId, int statusCode, boolean withVideo) throws RemoteException {
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: answerCall call %d with status %d and video %b", callId, statusCode, withVideo));
        // The call is answered only when it is in an answerable state. Video is used only when
        // both the caller asks for it and the settings enable it.
        if (service == null) {
            return;
        }

        if (callId != -1 && canAnswerCall(callId)) {
            service.answer(callId, statusCode, withVideo && getAppSettings().isVideoEnabled());
        }
    }

    /**
     * Check call can be answered
     *
     * @param callId
     * @return true if call can be answered
     */
    public boolean canAnswerCall(int callId) {
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: canAnswerCall call %d", callId));
        // False for an unknown call id, while unbound, or when the binder throws. Otherwise the
        // state must be INCOMING or EARLY.
        boolean canAnswer = false;
        if (service == null) {
            return false;
        }
        try {
            CallInfo[] calls = service.getCalls();
            for (CallInfo call : calls) {
                if (call.getCallId() == callId) {
                    int state = call.getCallState();
                    // call states that can still be answered
                    canAnswer = state == pjsua.PJSIP_INV_STATE_INCOMING || state == pjsua.PJSIP_INV_STATE_EARLY;
                    break;
                }
            }
        } catch (RemoteException e) {
            Log.e("AbtoPhone", e.getMessage());
            canAnswer = false;
        }
        return canAnswer;
    }

    /**
     * Terminate the call
     *
     * @param callId
     */
    public void hangUp(int callId) throws RemoteException {
        // Status 0 is handed to hangUpWithStatus.
        hangUpWithStatus(callId, 0);
    }

    /**
     * Terminate the call with specific status
     *
     * @param callId
     * @param statusCode
     */
    public void hangUpWithStatus(int callId, int statusCode) throws RemoteException {
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: hangUp call %d with status %d", callId, statusCode));
        // Order matters: recording and playback are stopped while the call is still active (each
        // checks isActiveCall), the speaker and mute are reset globally, and only then is the call
        // hung up and localHangup set.
        if (service == null) {
            return;
        }

        if (callId == -1) {
            return;
        }

        stopRecording(callId);
        stopPlayback(callId);

        setSpeakerphoneOn(false);
        setMicrophoneMute(false);

        service.hangup(callId, statusCode);
        // Set only when hangup returns without throwing, so a failed hang-up is not recorded as
        // local.
        localHangup = true;
    }

    /**
     * Reject an incoming call with status 486.
     *
     * @param callId
     */
    public void rejectCall(int callId) throws RemoteException {
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: rejectCall call %d", callId));
        // Uses SIP status 486, Busy Here. Unlike hangUpWithStatus, it leaves recording, audio
        // routing and localHangup untouched.
        if (service == null) {
            return;
        }

        if (callId != -1 && isActiveCall(callId)) {
            service.hangup(callId, 486);
        }
    }

    /**
     * Send touch tone from a given character
     *
     * @param callId
     * @param tone
     */
    public void sendToneChar(int callId, char tone) throws RemoteException {
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: sendTone to call %d with char %c", callId, tone));

        // Maps a keypad character to its Android key code, the tone code that the service takes.
        // Letters are case-insensitive. Any other character, 'e' included, returns without
        // sending.
        int code = 0;
        switch (tone) {
            case '1':
                code = KeyEvent.KEYCODE_1;
                break;
            case '2':
                code = KeyEvent.KEYCODE_2;
                break;
            case '3':
                code = KeyEvent.KEYCODE_3;
                break;
            case '4':
                code = KeyEvent.KEYCODE_4;
                break;
            case '5':
                code = KeyEvent.KEYCODE_5;
                break;
            case '6':
                code = KeyEvent.KEYCODE_6;
                break;
            case '7':
                code = KeyEvent.KEYCODE_7;
                break;
            case '8':
                code = KeyEvent.KEYCODE_8;
                break;
            case '9':
                code = KeyEvent.KEYCODE_9;
                break;
            case '0':
                code = KeyEvent.KEYCODE_0;
                break;
            case '*':
                code = KeyEvent.KEYCODE_STAR;
                break;
            case '#':
                code = KeyEvent.KEYCODE_POUND;
                break;
            case 'a':
            case 'A':
                code = KeyEvent.KEYCODE_A;
                break;
            case 'b':
            case 'B':
                code = KeyEvent.KEYCODE_B;
                break;
            case 'c':
            case 'C':
                code = KeyEvent.KEYCODE_C;
                break;
            case 'd':
            case 'D':
                code = KeyEvent.KEYCODE_D;
                break;
            case 'f':
            case 'F':
                code = KeyEvent.KEYCODE_F;
                break;
            default:
                return;
        }

        // For example, '5' maps to KeyEvent.KEYCODE_5; sendToneCode then checks that the call is
        // active.
        sendToneCode(callId, code);
    }

    /**
     * Send touch tone from a given code
     *
     * @param callId
     * @param code
     */
    public void sendToneCode(int callId, int code) throws RemoteException {
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: sendTone to call %d with code %d", callId, code));
        // Silently ignored while unbound, for call id -1, or for a call that is not active.
        if (service == null) {
            return;
        }

        if (callId != -1 && isActiveCall(callId)) {
            service.sendDtmf(callId, code);
        }
    }

    /**
     * Check whether the call is known to the service and still active.
     *
     * @return true if the call is listed by the service and is active
     */
    public boolean isActiveCall(int callId) {
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: isActiveCall call %d", callId));
        // The call must be listed by getCalls and not ended. A RemoteException gives false.
        if (service == null) {
            return false;
        }

        try {
            CallInfo[] info = service.getCalls();
            for (CallInfo element : info) {
                if (!element.isEnded() && element.getCallId() == callId) {
                    return true;
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Turn on or off microphone
     *
     * @param status
     */
    public void setMicrophoneMute(boolean status) throws RemoteException {
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: setMicrophoneMute %b", status));
        // Applies to the device audio as a whole, not to one call; mutedCalls is not updated here.
        if (service == null) {
            return;
        }

        service.setMicrophoneMute(status);
    }

    /**
     * Stop recording play.
     *
     * @param callId - recorded call id
     */
    public void stopRecording(int callId) throws RemoteException {
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: stopRecording of calll %d", callId));
        // Skipped for id -1 or a call that is not active, which lets hangUpWithStatus call it
        // unconditionally.
        if (service == null) {
            return;
        }

        if (callId != -1 && isActiveCall(callId)) {
            service.stopRecording(callId);
        }
    }

    /**
     * Stop playback play.
     *
     * @param callId - played call id
     */
    public void stopPlayback(int callId) throws RemoteException {
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: stopPlayback to calll %d", callId));
        // Same guards as stopRecording.
        if (service == null) {
            return;
        }

        if (callId != -1 && isActiveCall(callId)) {
            service.stopPlayback(callId);
        }
    }

    /**
     * Turn on or off speaker
     *
     * @param status
     */
    public void setSpeakerphoneOn(boolean status) throws RemoteException {
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: setSpeakerphoneOn %b", status));
        // Global audio route setting, reset to off by every hangUpWithStatus.
        if (service == null) {
            return;
        }

        service.setSpeakerphoneOn(status);
    }

    /**
     * Get application settings
     *
     * @return application settings. Never null
     */
    public SipConfiguration getAppSettings() {
        // The instance built in the constructor; destroy releases it but this getter still returns
        // it.
        return appSettings;
    }

    /**
     * Get current account id.
     */
    public long getCurrentAccountId() {
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: getCurrentAccountId"));
        // Returns the id of the first row of the accounts query (null sort order), or -1 when the
        // cursor is null, empty or throws. The cursor is closed in finally.
        long accountId = -1;
        List<AccountProfile> accounts = new ArrayList<AccountProfile>();

        AccountProfile.init(appContext.getApplicationContext());
        Uri accountsUri = AccountProfile.ACCOUNT_URI;
        Cursor cAccounts = ((ProviderHolder) (appContext.getApplicationContext())).getProvider().query(accountsUri, DBProvider.ACCOUNT_PROJECTION, null, null, null);

        try {
            if (cAccounts != null && cAccounts.getCount() > 0) {
                for (cAccounts.moveToFirst(); !cAccounts.isAfterLast(); cAccounts.moveToNext()) {
                    accounts.add(new AccountProfile(cAccounts));
                    // The break ends the loop after one row, so the list only ever holds one
                    // profile.
                    accountId = accounts.get(accounts.size() - 1).id;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("Login Screen", "Error on looping over sip profiles", e);
        } finally {
            if (cAccounts != null) {
                cAccounts.close();
            }
        }

        return accountId;
    }

    /**
     * Get message by identifier
     *
     * @param messageId message id
     * @return SmsMessage object
     */
    public SmsMessage getMessage(long messageId) {
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: getMessage by id %d", messageId));

        // Example: message id 7 is appended to messagesPrefixUri as its last path segment. Only
        // the first row is read, and null is returned when there is none or when reading throws.
        SmsMessage message = null;
        SmsMessage.initUris(appContext.getApplicationContext());
        Uri messageUri = ContentUris.withAppendedId(SmsMessage.messagesPrefixUri, messageId);
        Cursor cMessages = ((ProviderHolder) (appContext.getApplicationContext())).getProvider().query(messageUri, null, null, null, null);

        try {
            if (cMessages != null && cMessages.getCount() > 0) {
                for (cMessages.moveToFirst(); !cMessages.isAfterLast(); cMessages.moveToNext()) {
                    message = new SmsMessage(cMessages);
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("Login Screen", "Error on looping over sip profiles", e);
        } finally {
            if (cMessages != null) {
                cMessages.close();
            }
        }

        return message;
    }

    /**
     * Get sip profile state by accId
     *
     * @param accId profile id
     * @return <code>SipProfileState</code>
     */
    public SipProfileState getSipProfileState(long accId) throws RemoteException {
        Log.d("AbtoPhone", String.format(Locale.ENGLISH, "Method: getSipProfileState acc %d", accId));
        // Null while unbound; otherwise the service's state object for the given account id.
        if (service == null) {
            return null;
        }

        return service.getSipProfileState(accId);
    }

}
