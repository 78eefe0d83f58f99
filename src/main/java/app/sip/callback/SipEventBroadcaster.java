/*
 * Construction installs two engine callbacks, each handed this object so their events reach the
 * service in sender.
 */
package app.sip.callback;

import org.welrivel.jni.pj_str_t;
import org.welrivel.jni.pjsua;
import org.welrivel.service.ABTOSipService;

/**
 * Registers the INFO / UPDATE and NOTIFY callbacks with the engine; they send their events
 * through the service.
 */
public class SipEventBroadcaster {
    final ABTOSipService sender;

    public SipEventBroadcaster(ABTOSipService sender) {
        this.sender = sender;
        pjsua.set_hook_callback(new InfoUpdateCallback(this));
        pjsua.set_notify_callback(new NotifyCallback(this));
    }

    /**
     * An empty string stands in when the struct or its pointer is null.
     */
    public static String toJavaString(pj_str_t text) {
        return text == null || text.getPtr() == null ? "" : text.getPtr();
    }
}
