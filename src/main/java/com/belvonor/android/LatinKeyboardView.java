package com.belvonor.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The keyboard view of the input method. It adds the long presses of the special keys: shift locks,
 * space reaches the listener, and the key with the microphone popup icon starts voice input.
 */
public class LatinKeyboardView extends KeyboardView {
    private Belvonor mService;

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes the service the listener for keys and gestures.
     */
    public void setService(Belvonor service) {
        mService = service;
        setOnKeyboardActionListener(service);
    }

    @Override
    protected boolean onLongPress(Keyboard.Key key, MotionEvent me) {
        int code = key.codes != null ? key.codes[0] : 0;

        // Only the service can start voice input; the settings screens' keyboards have none.
        if (key.popupIcon != null && mService != null) {
            mService.startVoiceRecognition();
            return true;
        } else if (code == getResources().getInteger(R.integer.keycode_shift)) {
            getOnKeyboardActionListener().onKey(AutoCorrect.generateKeyPress(
                    getResources().getInteger(R.integer.keycode_caps_lock)));
            return true;
        } else if (code == ' ') {
            getOnKeyboardActionListener().onLongPress(code);
            return true;
        }
        return super.onLongPress(key, me);
    }
}
