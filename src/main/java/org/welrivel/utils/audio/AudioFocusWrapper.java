/*
 * Declares the focus hooks the SIP service calls: init supplies the service and the AudioManager,
 * and the boolean of each focus or unFocus call picks ringtone or voice focus.
 */
package org.welrivel.utils.audio;

import android.media.AudioManager;

import org.welrivel.service.ABTOSipService;

/**
 * Takes and gives back audio focus for the SIP service: ringtone focus while a call rings, voice
 * focus while a call is up. Each focus call is matched by one unFocus call of the same kind.
 */
public abstract class AudioFocusWrapper {
    public abstract void init(ABTOSipService service, AudioManager audioManager);

    public abstract void focus(boolean isRingtone);

    public abstract void unFocus(boolean isRingtone);
}
