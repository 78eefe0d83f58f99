/*
 * Lists the operations the service's binder exposes; each declares RemoteException as a binder
 * interface does. The nested stub is both a Binder and the interface, so the service returns one
 * object from onBind and clients cast it back.
 */
package app.sms;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * What the SIP service offers its clients through its binder.
 */
public interface ISipService {
    boolean isStarted() throws RemoteException;

    void refreshVideoDevices() throws RemoteException;

    void handleIntent(Intent intent) throws RemoteException;

    CallInfo[] getCalls() throws RemoteException;

    void destroy() throws RemoteException;

    void register() throws RemoteException;

    void unregister() throws RemoteException;

    int makeCall(String uri, long accountId) throws RemoteException;

    /**
     * statusCode is passed unchanged to pjsua.call_answer as the SIP response code.
     */
    void answer(int callId, int statusCode, boolean withVideo) throws RemoteException;

    void hangup(int callId, int statusCode) throws RemoteException;

    void sendDtmf(int callId, int keyCode) throws RemoteException;

    void setMicrophoneMute(boolean mute) throws RemoteException;

    void setSpeakerphoneOn(boolean on) throws RemoteException;

    void stopRecording(int callId) throws RemoteException;

    void stopPlayback(int callId) throws RemoteException;

    SipProfileState getSipProfileState(long accountId) throws RemoteException;

    /** The service's binder; clients in the same process use it as the service itself. */
    abstract class ISipServiceStub extends Binder implements ISipService {
        public static ISipService asInterface(IBinder binder) {
            // A plain cast, so binder must be the stub object itself, not a proxy for one.
            return (ISipService) binder;
        }
    }
}
