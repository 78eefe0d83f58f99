/*
 * Turns SIP INFO and UPDATE messages reported by the native callback into Bundles holding the
 * account id, call id and body text. Each Bundle goes to the broadcaster's sender under a separate
 * event code, 27 for INFO and 25 for UPDATE.
 */
package app.sip.callback;

import android.os.Bundle;

import org.welrivel.jni.HookSipMessagesCallback;
import org.welrivel.jni.pj_str_t;

public class InfoUpdateCallback extends HookSipMessagesCallback {
    private SipEventBroadcaster eventSender;

    /**
     * Package-private, so only this package can wire it to a broadcaster; unlike
     * on_notify_received, the handlers here do not check it for null.
     */
    InfoUpdateCallback(SipEventBroadcaster sender) {
        eventSender = sender;
    }


    @Override
    public void on_info_received(int accId, int callId, pj_str_t body) {
        String msg = SipEventBroadcaster.toJavaString(body);
        Bundle data = new Bundle();
        // The int id is stored as a long, so receivers must read it with getLong.
        data.putLong("acc_id", accId);
        data.putInt("call_id", callId);
        data.putString("message", msg);
        // event code for a received INFO
        eventSender.sender.sendEvent(27, data);
    }

    @Override
    public void on_update_received(int accId, int callId, pj_str_t txt, pj_str_t body) {
        String msg = SipEventBroadcaster.toJavaString(body);
        Bundle data = new Bundle();
        data.putLong("acc_id", accId);
        data.putInt("call_id", callId);
        data.putString("message", msg);
        // event code for a received UPDATE
        eventSender.sender.sendEvent(25, data);
    }
}
