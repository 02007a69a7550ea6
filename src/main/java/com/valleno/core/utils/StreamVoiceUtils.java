package com.valleno.core.utils;

import android.content.Context;
import android.media.AudioManager;

import com.valleno.core.utils.common.EglBaseUtils;

/**
 * The room's sound on the device: the speaker button mutes or unmutes the call stream the room
 * plays on (STREAM_VOICE_CALL), beside muting the subscriptions themselves.
 */
public class StreamVoiceUtils {

    private static final StreamVoiceUtils INSTANCE = new StreamVoiceUtils();

    public static StreamVoiceUtils getInstance() {
        return INSTANCE;
    }

    public void openSpeaker() {
        audioManager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_UNMUTE, 0);
    }

    public void closeSpeaker() {
        audioManager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_MUTE, 0);
    }

    private AudioManager audioManager() {
        return (AudioManager) EglBaseUtils.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
