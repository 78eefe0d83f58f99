/*
 * Turns the incoming-call broadcast into a started call screen, copying the call id and the remote
 * contact into the new intent. notifyIncomingCall works apart from the receiver: it builds an
 * answering intent for the same screen and wraps it in a high-importance notification, but returns
 * at once while the app is in the foreground.
 */
package util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ip.call.App;
import com.ip.call.CallActivity;

/**
 * Receives the SIP service's incoming-call broadcast and opens the call screen for it; posts the
 * incoming-call notification while the app is in the background.
 */
public class CallNotifier extends BroadcastReceiver {
    private static final String CHANNEL_ID = "incoming_calls";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent call = new Intent(context, CallActivity.class);
        call.putExtra("isIncoming", true);
        // A broadcast without call_id passes -1 on.
        call.putExtra("call_id", intent.getIntExtra("call_id", -1));
        call.putExtra("remote_contact", intent.getStringExtra("remote_contact"));
        // NEW_TASK is required to start an activity from a receiver's context, which has no task
        // of its own.
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(call);
    }

    /**
     * Its action opens the call screen again with KEY_PICK_UP_AUDIO, which answers at once.
     */
    public static void notifyIncomingCall(Context context, int callId) {
        if (App.getInstance().isAppForeground()) return;
        Intent answer = new Intent(context, CallActivity.class);
        // Only an Activity context contributes extras such as remote_contact; from any other
        // context that extra is absent, and the notification text becomes an empty string.
        if (context instanceof Activity) answer.putExtras(((Activity) context).getIntent());
        answer.putExtra("isIncoming", true);
        answer.putExtra("call_id", callId);
        answer.putExtra("KEY_PICK_UP_AUDIO", true);
        // CLEAR_TOP closes whatever sits above an existing call screen in its task, so that screen
        // comes to the top rather than another being stacked.
        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel again with the same id does not add a second one, so this can run on
        // every call.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Входящие вызовы", NotificationManager.IMPORTANCE_HIGH));
        // The request code is the call id, so each call gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id comes again.
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle("Входящий вызов")
                .setContentText(FormatUtils.formatContact(answer.getStringExtra("remote_contact")))
                .setCategory(Notification.CATEGORY_CALL)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, callId, answer,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        // With a fixed id, a newer incoming-call notification replaces the one shown before.
        manager.notify(NOTIFICATION_ID, notification);
    }
}
