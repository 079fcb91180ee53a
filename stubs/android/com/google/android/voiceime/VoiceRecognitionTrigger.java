// Replacement for VoiceRecognitionTrigger of Google's voice input library
// (com.google.android.voiceime), which is not served by any registry. Only the members the app
// calls. It uses what the device has: an input method with a "voice" subtype, else an activity for
// RecognizerIntent.ACTION_RECOGNIZE_SPEECH, whose result is typed into the editor.
package com.google.android.voiceime;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.speech.RecognizerIntent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.List;

/**
 * Starts voice input for an input method service.
 */
public class VoiceRecognitionTrigger {
    /**
     * Told to check again whether voice input is available.
     */
    public interface Listener {
        void onVoiceImeEnabledStatusChange();
    }

    private static final String VOICE_MODE = "voice";
    private static final String ACTION_RESULTS = "com.google.android.voiceime.RESULTS";

    private final InputMethodService mService;
    private Listener mListener;
    /* recognized text not yet typed, since the keyboard was hidden */
    private String mPendingText;
    /* the voice input method found by findVoiceIme */
    private String mVoiceImeId;
    private InputMethodSubtype mVoiceSubtype;

    private final BroadcastReceiver mResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<String> texts = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (texts != null && !texts.isEmpty()) {
                mPendingText = texts.get(0);
                if (mService.isInputViewShown()) {
                    commitPendingText();
                }
            }
        }
    };

    public VoiceRecognitionTrigger(InputMethodService service) {
        mService = service;
    }

    /**
     * Receives the recognizer's results; the listener is told each time input starts.
     */
    public void register(Listener listener) {
        mListener = listener;
        mService.registerReceiver(mResultReceiver, new IntentFilter(ACTION_RESULTS));
    }

    public void unregister(Context context) {
        context.unregisterReceiver(mResultReceiver);
        mListener = null;
    }

    /**
     * True when a voice input method or a speech recognizer is installed.
     */
    public boolean isInstalled() {
        return findVoiceIme(false) || hasRecognizer();
    }

    /**
     * True when voice input can start: the voice input method is enabled, or a speech recognizer
     * is there.
     */
    public boolean isEnabled() {
        return findVoiceIme(true) || hasRecognizer();
    }

    /**
     * Types text recognized while the keyboard was hidden, and tells the listener to check
     * whether voice input became available or unavailable meanwhile.
     */
    public void onStartInputView() {
        commitPendingText();
        if (mListener != null) {
            mListener.onVoiceImeEnabledStatusChange();
        }
    }

    /**
     * Switches to the voice input method, or starts the speech recognizer.
     */
    public void startVoiceRecognition() {
        if (findVoiceIme(true)) {
            mService.switchInputMethod(mVoiceImeId, mVoiceSubtype);
        } else if (hasRecognizer()) {
            Intent results = new Intent(ACTION_RESULTS).setPackage(mService.getPackageName());
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Mutable, for the recognizer adds its results to it.
            intent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, PendingIntent.getBroadcast(
                    mService, 0, results,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mService.startActivity(intent);
        }
    }

    private void commitPendingText() {
        InputConnection ic = mService.getCurrentInputConnection();
        if (mPendingText != null && ic != null) {
            ic.commitText(mPendingText, 1);
            mPendingText = null;
        }
    }

    /**
     * Looks for an input method with a voice subtype among the installed or the enabled ones, and
     * keeps the first found for startVoiceRecognition.
     */
    private boolean findVoiceIme(boolean enabledOnly) {
        InputMethodManager imm = (InputMethodManager)mService.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> imes = enabledOnly
                ? imm.getEnabledInputMethodList() : imm.getInputMethodList();
        for (InputMethodInfo ime : imes) {
            for (int i = 0; i < ime.getSubtypeCount(); i++) {
                InputMethodSubtype subtype = ime.getSubtypeAt(i);
                if (VOICE_MODE.equals(subtype.getMode())) {
                    mVoiceImeId = ime.getId();
                    mVoiceSubtype = subtype;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasRecognizer() {
        return !mService.getPackageManager().queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
    }
}
