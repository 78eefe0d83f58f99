/*
 * Filters NOTIFY requests reported by the native handler. Only those whose event is exactly
 * "dialog" are forwarded, as a Bundle of account id and body text under event code 23; all others
 * are dropped.
 */
package app.sip.callback;

import android.os.Bundle;

import org.welrivel.jni.CustomNotifyHandlerCallback;
import org.welrivel.jni.pj_str_t;
import org.welrivel.utils.Log;

public class NotifyCallback extends CustomNotifyHandlerCallback {
    private SipEventBroadcaster eventSender;

    NotifyCallback(SipEventBroadcaster sender) {
        eventSender = sender;
    }


    @Override
    public void on_notify_received(int accId, pj_str_t from, pj_str_t event , pj_str_t body) {
        // With no broadcaster there is nowhere to send the event, so the notification is ignored.
        if (eventSender == null) {
            return;
        }
        String eventType = SipEventBroadcaster.toJavaString(event);
        // The match is exact and case-sensitive, so "presence" or "Dialog" returns before logging.
        if (!eventType.equals("dialog")) {
            return;
        }
        String dialog = SipEventBroadcaster.toJavaString(body);
        Log.d("NotifyEventReceiver", "NOTIFY with msg:" + dialog);
        Bundle data = new Bundle();
        // Stored as a long, and no call id is added.
        data.putLong("acc_id", accId);
        data.putString("message", dialog);
        // event code for a received dialog NOTIFY
        eventSender.sender.sendEvent(23, data);
    }

}
