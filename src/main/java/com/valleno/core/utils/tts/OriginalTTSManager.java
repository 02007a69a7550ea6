/*
 * One TextToSpeech engine for the whole process, created on the first getInstance call and dropped
 * by release. speak remembers the text it was given, and pause leaves that text in place. stop
 * forgets the text, so a resume after stop says nothing. After release, the next getInstance
 * builds a new engine.
 */
package com.valleno.core.utils.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * WhyTTS on the system's TextToSpeech. Pause stops the voice and keeps the text; resume speaks
 * that text again from the start.
 */
public class OriginalTTSManager implements WhyTTS {

    private static OriginalTTSManager instance;

    private final TextToSpeech textToSpeech;
    private String text;

    private OriginalTTSManager(Context context) {
        // The application context keeps the engine from holding on to whichever activity first
        // asked for it.
        textToSpeech = new TextToSpeech(context.getApplicationContext(), status -> {
        });
    }

    public static synchronized OriginalTTSManager getInstance(Context context) {
        if (instance == null) {
            instance = new OriginalTTSManager(context);
        }
        return instance;
    }

    @Override
    public void speak(String text) {
        this.text = text;
        // QUEUE_FLUSH drops whatever is playing or queued, so a new broadcast replaces the old
        // one. Every call uses the utterance id "horn".
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "horn");
    }

    @Override
    public void pause() {
        textToSpeech.stop();
    }

    @Override
    public void resume() {
        if (text != null) {
            speak(text);
        }
    }

    @Override
    public void stop() {
        // Clearing text before stopping is what makes a later resume do nothing.
        text = null;
        textToSpeech.stop();
    }

    @Override
    public void release() {
        // This is the same lock as the static synchronized getInstance, so getInstance cannot run
        // between shutdown and clearing instance.
        synchronized (OriginalTTSManager.class) {
            textToSpeech.shutdown();
            instance = null;
        }
    }
}
