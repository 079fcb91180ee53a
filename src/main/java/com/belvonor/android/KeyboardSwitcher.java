package com.belvonor.android;

import android.content.Context;

/**
 * Chooses the keyboard shown in the input view: the letters of the chosen layout (split on wide
 * screens), the symbols and shifted symbols, or the phone keys. Keyboards are built on first use
 * and kept until clearKeyboards.
 */
public class KeyboardSwitcher {
    static final int MODE_TEXT = 1;
    static final int MODE_PHONE = 3;
    static final int MODE_URL = 4;
    static final int MODE_EMAIL = 5;

    private Context mContext;
    private LatinKeyboardView mInputView;

    private int mMode = MODE_TEXT;
    private int mImeOptions;
    private boolean mSplit;

    private Keyboard mAlphabet;
    private Keyboard mSymbols;
    private Keyboard mSymbolsShift;

    public KeyboardSwitcher(Context context) {
        mContext = context;
    }

    public void setInputView(LatinKeyboardView inputView) {
        mInputView = inputView;
    }

    /**
     * Drops the built keyboards, so the next one shown is loaded again with the current settings.
     */
    public void clearKeyboards() {
        mAlphabet = null;
        mSymbols = null;
        mSymbolsShift = null;
    }

    /**
     * Shows the letters, or the phone keys in phone mode. The URL and email modes add their rows
     * to the letters.
     */
    public void setKeyboardMode(int mode, int imeOptions) {
        if (mode != mMode) {
            mAlphabet = null;
        }
        mMode = mode;
        mImeOptions = imeOptions;
        show(getAlphabet());
    }

    /**
     * Switches between the letters and the symbols.
     */
    public void toggleSymbols() {
        if (isAlphabetMode()) {
            show(getSymbols(false));
        } else {
            show(getAlphabet());
        }
    }

    /**
     * Switches between the symbols and the shifted symbols. The letters shift through the view.
     */
    public void toggleShift() {
        Keyboard current = mInputView.getKeyboard();
        if (current != null && current == mSymbols) {
            show(getSymbols(true));
        } else if (current != null && current == mSymbolsShift) {
            show(getSymbols(false));
        }
    }

    /**
     * True while the letters (or the phone keys that stand in for them) are shown.
     */
    public boolean isAlphabetMode() {
        Keyboard current = mInputView.getKeyboard();
        return current != null && current == mAlphabet;
    }

    public void setSplit(boolean split) {
        if (split == mSplit) {
            return;
        }
        mSplit = split;
        boolean alphabet = isAlphabetMode();
        mAlphabet = null;
        if (alphabet) {
            show(getAlphabet());
        }
    }

    private Keyboard getAlphabet() {
        if (mAlphabet == null) {
            if (mMode == MODE_PHONE) {
                mAlphabet = new Keyboard(mContext, R.xml.kbd_phone);
            } else {
                mAlphabet = new Keyboard(mContext, getLayoutId(), getRowMode());
            }
        }
        return mAlphabet;
    }

    private Keyboard getSymbols(boolean shifted) {
        if (shifted) {
            if (mSymbolsShift == null) {
                mSymbolsShift = new Keyboard(mContext, R.xml.kbd_symbols_shift);
            }
            return mSymbolsShift;
        }
        if (mSymbols == null) {
            mSymbols = new Keyboard(mContext, R.xml.kbd_symbols);
        }
        return mSymbols;
    }

    /**
     * The layout preference holds a value of the layouts array: "qwerty" or "qwertz".
     */
    private int getLayoutId() {
        String layout = App.prefs.getString("layout",
                mContext.getString(R.string.default_keyboard_layout));
        if (layout.equals("qwertz")) {
            return mSplit ? R.xml.kbd_qwertz_split : R.xml.kbd_qwertz;
        }
        return mSplit ? R.xml.kbd_qwerty_split : R.xml.kbd_qwerty;
    }

    /**
     * Rows with a keyboardMode attribute show only in fields of that kind.
     */
    private String getRowMode() {
        switch (mMode) {
            case MODE_URL:
                return "url";
            case MODE_EMAIL:
                return "email";
            default:
                return "";
        }
    }

    private void show(Keyboard keyboard) {
        // The input type is not known here; setImeOptions reads only the options.
        keyboard.setImeOptions(mContext.getResources(), 0, mImeOptions);
        mInputView.setKeyboard(keyboard);
    }
}
