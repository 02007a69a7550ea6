package com.valleno.core.utils.tts;

/**
 * Text-to-speech for the room's horn broadcasts.
 */
public interface WhyTTS {

    void speak(String text);

    void pause();

    void resume();

    void stop();

    void release();
}
