/*
 * Forwards a TextToSpeech utterance's end to a Handler as an empty message: 0 when done, 1 on
 * error.
 */
package net.ixletro.android.taskerm;

import android.os.Handler;
import android.speech.tts.UtteranceProgressListener;

/**
 * Tells the service's speech handler when an utterance ends: message 0 when done, 1 on error.
 */
public class MyUtteranceProgressListener extends UtteranceProgressListener {

    /**
     * Until setHandler is called, completion and error callbacks are dropped.
     */
    private Handler handler;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onStart(String utteranceId) {
    }

    @Override
    public void onDone(String utteranceId) {
        if (handler != null) {
            // The speech engine calls back on its own thread, and the Handler delivers the message
            // on its looper's thread.
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onError(String utteranceId) {
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }
}
