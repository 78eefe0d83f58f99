/*
 * Manages Android audio focus on API 26 and later for two kinds of audio, ringtone and call, and
 * counts nested focus and unFocus calls for each kind. init must run first: it stores the service
 * and AudioManager, names the media button receiver and builds one transient focus request per
 * kind. focus requests that kind's focus on its first call and registers the media button receiver
 * once. unFocus decrements the matching counter, abandons that kind's request when its counter
 * reaches zero, and unregisters the receiver when both counters are zero.
 */
package org.welrivel.utils.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import media.MediaButtonReceiver;

import org.welrivel.service.ABTOSipService;
import org.welrivel.utils.Log;

@TargetApi(value = Build.VERSION_CODES.O)
public class AudioFocus26 extends AudioFocusWrapper {
    protected static final String THIS_FILE = "AudioFocus 26";

    private ABTOSipService service;
    private AudioManager audioManager;
    private ComponentName headsetButtonReceiverName;

    /**
     * Built once in init and reused by every focus and unFocus call, so a request and its later
     * abandon use the same object.
     */
    private AudioFocusRequest ringtoneAudioFocusRequest, voiceAudioFocusRequest, currentFocusRequest;
    private boolean isFocused = false;
    /**
     * Nesting depths per kind; unFocus calls must balance focus calls of the same kind for the
     * counters to return to zero.
     */
    private int ringtoneFocused = 0, callFocused = 0;

    @SuppressLint("RestrictedApi")
    @Override
    public void focus(boolean isRingtone) {
        Log.d(THIS_FILE, "Focus again " + isFocused);
        AudioFocusRequest newFocusRequest = null;

        if (isRingtone) {
            // The counter is incremented before the check, so a skipped call still counts and its
            // unFocus stays balanced. For example, with callFocused at 1, focus(true) makes
            // ringtoneFocused 1 and returns without requesting ringtone focus.
            if (++ringtoneFocused > 1 || callFocused > 0)
                return;
            newFocusRequest = ringtoneAudioFocusRequest;
        } else {
            // Only the first call for a call, moving the counter from 0 to 1, goes on; nested
            // calls just deepen the count.
            if (++callFocused > 1)
                return;
            newFocusRequest = voiceAudioFocusRequest;
        }

        // The receiver is shared by both kinds, so isFocused makes sure it is registered only once
        // while either kind holds focus.
        if (!isFocused) {
            MediaButtonReceiver.setService(service.getContext());
            audioManager.registerMediaButtonEventReceiver(headsetButtonReceiverName);
            isFocused = true;
        }

        // newFocusRequest is null only when init has not built the requests yet.
        if (newFocusRequest != null) {
            int res = audioManager.requestAudioFocus(newFocusRequest);
            Log.d(THIS_FILE, "Focus gain res = " + res);
        }
    }

    @Override
    public void init(ABTOSipService service, AudioManager audioManager) {
        this.service = service;
        this.audioManager = audioManager;

        headsetButtonReceiverName = new ComponentName(this.service.getPackageName(), MediaButtonReceiver.class.getName());

        // Both requests ask for transient gain and differ only in their attributes: ringtone usage
        // with music content, or voice communication usage with speech content.
        ringtoneAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .build();

        voiceAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .build();
        currentFocusRequest = null;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void unFocus(boolean isRingtone) {
        if (isRingtone) {
            --ringtoneFocused;
        } else {
            --callFocused;
        }

        // Each flag is true when the matching counter has dropped to zero.
        boolean ringtoneReleased = (ringtoneFocused == 0);
        boolean callReleased = (callFocused == 0);
        // Abandons only the kind being released, so a ringtone release leaves an active call's
        // request in place.
        if (isRingtone && ringtoneReleased) {
            int res = audioManager.abandonAudioFocusRequest(ringtoneAudioFocusRequest);
            Log.d(THIS_FILE, "Focus gain res = " + res);
        } else {
            if (!isRingtone && callReleased) {
                int res = audioManager.abandonAudioFocusRequest(voiceAudioFocusRequest);
                Log.d(THIS_FILE, "Focus gain res = " + res);
            }
        }

        // Release the media button receiver only once nothing holds focus any more
        if (ringtoneReleased && callReleased) {
            // The isFocused check stops a second unregister when both counters are already zero,
            // for example after an unbalanced extra unFocus.
            if (isFocused) {
                MediaButtonReceiver.setService(null);
                audioManager.unregisterMediaButtonEventReceiver(headsetButtonReceiverName);
                isFocused = false;
            }
        }
    }

    private AudioManager.OnAudioFocusChangeListener focusChangedListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            String message;
            // Turns the focus change code into its constant name for the log, and logs any other
            // code as AUDIOFOCUS_INVALID.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    message = "AUDIOFOCUS_GAIN";
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    message = "AUDIOFOCUS_LOSS_TRANSIENT";
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    message = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    message = "AUDIOFOCUS_LOSS";
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    message = "AUDIOFOCUS_GAIN_TRANSIENT";
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    message = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    message = "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";
                    break;
                default:
                    message = "AUDIOFOCUS_INVALID";
                    break;
            }
            Log.d(THIS_FILE, "onAudioFocusChange: " + message);
        }
    };
}
