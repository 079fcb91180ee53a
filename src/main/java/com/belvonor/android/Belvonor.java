/*
 * Runs the on-screen and hardware keyboard as an input method: key presses go into a word composer
 * (or straight to the editor), and the typed word plus the text before the cursor are expanded by
 * an engine on a background thread into suggestions shown in the candidate bar. Soft keys arrive
 * through onKey. Hardware characters are sent raw in onKeyUp, then pulled back out in
 * onUpdateSelection and replayed through onKey. Each change ends in updateSuggestions, which asks
 * ExpansionThread for results; a null answer means an expansion was queued, and the thread later
 * posts updateSuggestions back to the UI handler to commit finished words. The engine loads
 * asynchronously in restartEngine and shows a banner while it is null. Dialogs attach to the
 * window token passed to setWindowToken, so none can appear before that call.
 */
package com.belvonor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.inputmethodservice.InputMethodService;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvonor.android.AutoCorrect.KeyOption;
import com.belvonor.engine.Engine;
import com.belvonor.engine.BelvonorException;
import com.belvonor.engine.Result;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.voiceime.VoiceRecognitionTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Input method for Belvonor.
 */
public class Belvonor extends InputMethodService implements
        KeyboardView.KeyboardListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Null while restartEngine is loading or after a load failure; set only in restartEngine's
     * onPostExecute on the UI thread. ExpansionThread.expand copies it into a local before use.
     */
    private Engine mEngine;
    /**
     * Tells a failed load apart from one still in progress: it picks the banner text in
     * nullEngineBanner and what the Belvonor button does, and onWindowShown retries the load while
     * it is true.
     */
    private boolean mEngineFailure = false;

    private LatinKeyboardView mInputView;
    private View mCandidateBar;
    private CandidateView mCandidateView;
    /**
     * Kept so that commitAppCompletion can look up the picked suggestion's index in this array and
     * commit that CompletionInfo.
     */
    private CompletionInfo[] mAppCompletions;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service
     * instance is alive.
     */
    private static Belvonor sInstance;

    /**
     * The word that learnWord just added although the engine did not know it. While it is set, the
     * Belvonor button offers to delete it; updateSuggestions and resetUI clear it.
     */
    private String mCreatingWord;

    /**
     * Counts DEL presses in a row toward the left-swipe hint; any other key resets it to 0.
     */
    private int mDeleteHintCount;

    /**
     * Key options of the composed word before the last commit. swipeLeft puts them back into the
     * composer after it deletes the committed text.
     */
    private List<List<AutoCorrect.KeyOption>> mLastInput;
    /**
     * Characters added by the last commit, or -1 after resetUndo; when positive, swipeLeft deletes
     * exactly this many characters instead of searching for a word boundary.
     */
    private int mLastCommitLen;
    /**
     * Text removed by swipeLeft, kept as key presses so swipeRight can restore it; null when
     * nothing can be redone.
     */
    private List<List<AutoCorrect.KeyOption>> mSwipeText;
    /**
     * True when mSwipeText came from the composer rather than from committed text, which makes
     * swipeRight compose it again instead of committing it.
     */
    private boolean mSwipeTextWasComposing;

    /**
     * mHWKId is the device whose KeyCharacterMap is cached in mHWKMap. mHWPendingCount counts
     * characters that onKeyUp sent to the editor and onUpdateSelection has not yet pulled back.
     */
    int mHWKId, mHWPendingCount;
    KeyCharacterMap mHWKMap;
    /**
     * The hardware character whose long press was already handled, so the matching onKeyUp does
     * not also send it; '\0' means none.
     */
    char mHWLongPressedChar;

    // true if ads are currently enabled
    private boolean mAdsEnabled;
    // whether ads may be shown once the window has been visible long enough
    private boolean mAdsAllowed;
    // activity used to inflate the ad view
    private Activity mAdActivity;

    private VoiceRecognitionTrigger mVoiceRecognitionTrigger;
    /**
     * Cached result of isInstalled && isEnabled, so a newly inflated input view can get the
     * current microphone state.
     */
    private boolean mSpeechEnabled;

    // description of the current editing window
    TextEntryState tes = new TextEntryState(this);
    /**
     * Shares tes with the service, so cursor moves predicted by the composer's commits and by this
     * class are tracked in one place.
     */
    private WordComposer mComposer = new WordComposer(this, tes);

    /**
     * True when the cursor sits at the start of a word, as atStartOfWord decides. Typed characters
     * then go into the composer; otherwise onCharacter sends them to the editor at once.
     */
    private boolean mComposing;
    /**
     * Needed to attach dialogs to the input method window; showDialog and checkDialogs do nothing
     * while it is null.
     */
    private IBinder mWindowToken;
    private Dialog mActiveDialog;
    /**
     * Uptime in ms when the window was last shown, or 0 while hidden; isWindowVisible tests it,
     * and onKey uses it to delay ads.
     */
    private long mWindowShowTime;

    private boolean mSplitEnabled;
    /**
     * Minimum input view width in pixels, read from resources, above which a split keyboard may be
     * used.
     */
    private int mSplitThreshold;

    public static final String logTag = "belvonor.android";

    /**
     * Number of characters before the cursor read as context. getContext reads this many plus the
     * composing word's length, so up to 100 characters remain after the composing part is cut off.
     */
    public static final int CONTEXT_LENGTH = 100;
    /**
     * 10 * 1000 = 10000 ms; onKey allows ads only once the window has been shown longer than this.
     */
    private final long AD_WAIT_TIME = 10 * 1000;

    private KeyboardSwitcher mKeyboardSwitcher;

    /**
     * Created in onCreate, so it is bound to the main thread; ExpansionThread posts
     * updateSuggestions through it.
     */
    private Handler mUIHandler;
    private ExpansionThread mExpansionThread;

    private SharedPreferences sp;
    private Resources mRes;
    private boolean mVibrateOn;
    private boolean mAutoCap;
    private boolean mAutoComplete;
    private boolean mAutoCorrect;
    private boolean mPredictionOn;
    private boolean mAppPredictionOn;
    /**
     * mTurbo picks Engine.TURBO_BEST over TURBO_OFF, and mTurboAll raises it to TURBO_ALL; both
     * are read in ExpansionThread.expand.
     */
    private boolean mTurbo, mTurboAll;

    /**
     * Holds one of the SHIFT_ constants. ExpansionThread sends it to the engine as the "shift"
     * setting and uses it in its cache key, so a change of shift alone gives new suggestions.
     */
    private int mShiftState;
    /**
     * True after the user pressed shift themselves. It stops updateShiftState from overriding
     * their choice until the next key, suggestion pick or resetUI clears it.
     */
    private boolean mManualShiftState;

    /**
     * Only compared and switched on here, but also passed as strings to the engine's shift
     * setting, so changing these values changes what the engine receives.
     */
    private static final int SHIFT_OFF = 1;
    private static final int SHIFT_FIRST = 3;
    private static final int SHIFT_LOCK = 4;

    /**
     * A language code paired with its display name, both taken from the same index of the two
     * resource arrays.
     */
    static class Lang {
        String code, name;

        Lang(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    public static Belvonor getInstance() {
        return sInstance;
    }

    /**
     * Pairs the two resource arrays by index, so language_codes must have at least as many entries
     * as language_names or the loop throws. Builds a new list on each call.
     */
    public static List<Lang> getLanguages() {
        Vector<Lang> result = new Vector<Lang>();
        String[] names = App.context.getResources().getStringArray(
                R.array.language_names);
        String[] codes = App.context.getResources().getStringArray(
                R.array.language_codes);
        for (int i = 0; i < names.length; i++) {
            result.add(new Lang(codes[i], names[i]));
        }
        return result;
    }

    /**
     * Rebuilds the whole language list on each call, then does a linear search by exact code
     * match.
     */
    public static boolean hasLanguage(String code) {
        for (Lang lang : getLanguages()) {
            if (lang.code.equals(code))
                return true;
        }
        return false;
    }

    /**
     * Returns the code itself when it is not in the arrays; for an unknown "xx" the result is
     * "xx", so callers always get a non-null label for a non-null code.
     */
    public static String getLanguageName(String code) {
        String[] names = App.context.getResources().getStringArray(
                R.array.language_names);
        String[] codes = App.context.getResources().getStringArray(
                R.array.language_codes);
        for (int i = 0; i < names.length; i++) {
            if (codes[i].equals(code)) {
                return names[i];
            }
        }
        return code;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate so getInstance works for anything that runs during the rest of
        // creation.
        sInstance = this;
        mRes = getResources();
        android.util.Log.i(logTag, "Belvonor.onCreate");
        super.onCreate();

        mUIHandler = new Handler();

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.registerOnSharedPreferenceChangeListener(this);
        mKeyboardSwitcher = new KeyboardSwitcher(this);

        // create views up front
        onCreateCandidatesView();
        onCreateInputView();

        mSplitEnabled = sp.getBoolean("split", false);
        mSplitThreshold = getResources()
                .getDimensionPixelSize(R.dimen.split_kbd_min_width);

        registerReceiver(mScreenOffReceiver, new IntentFilter(
                Intent.ACTION_SCREEN_OFF));

        // waitUntilInitialized blocks until onLooperPrepared has created the thread's handler.
        // getResults posts to that handler, so it must exist before the first suggestion request.
        mExpansionThread = new ExpansionThread();
        mExpansionThread.start();
        mExpansionThread.waitUntilInitialized();

        // Must come after the expansion thread exists, because restartEngine calls
        // mExpansionThread.clearResults.
        restartEngine();

        mVoiceRecognitionTrigger = new VoiceRecognitionTrigger(this);
        mVoiceRecognitionTrigger.register(new VoiceRecognitionTrigger.Listener() {
            public void onVoiceImeEnabledStatusChange() {
                updateVoiceImeStatus();
            }
        });
    }

    /**
     * Does nothing before the input view exists; onCreateInputView then applies the cached
     * mSpeechEnabled to the new view.
     */
    private void updateVoiceImeStatus() {
        if (mInputView == null) {
            return;
        }
        mSpeechEnabled = mVoiceRecognitionTrigger.isInstalled()
                && mVoiceRecognitionTrigger.isEnabled();
        mInputView.setSpeechEnabled(mSpeechEnabled);
    }

    /**
     * A language change first saves the user dictionary in the background and only then reloads
     * the engine; a split change re-checks the current width against the threshold.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("language")) {
            Log.d(logTag, "language changed");
            saveAndRestart();
        } else if (key.equals("split")) {
            mSplitEnabled = prefs.getBoolean("split", false);
            addressScreenWidth();
        }
    }

    public void saveAndRestart() {
        saveDictInBackground(this, new Runnable() {
            public void run() {
                restartEngine();
            }
        });
    }

    /**
     * Calls {@link EngineWrapper#saveUserDict} on a background thread, then
     * runs followup (if not null) on the UI thread.
     */
    public static void saveDictInBackground(Context context,
            final Runnable followup) {
        // doInBackground runs on a worker thread and onPostExecute on the UI thread, so followup
        // always runs on the UI thread, even after the save threw and was passed to
        // App.cantHappen.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... args) {
                try {
                    EngineWrapper.saveUserDict();
                } catch (BelvonorException e) {
                    App.cantHappen(e);
                }
                return null;
            }

            protected void onPostExecute(Void unused) {
                if (followup != null) {
                    followup.run();
                }
            }
        }.execute();
    }

    /**
     * Drops the old engine first so updateSuggestions stops expanding with it and the loading
     * banner shows. clearResults discards results cached from the old engine.
     */
    private void restartEngine() {
        Log.d(logTag, "Belvonor.restartEngine()");
        mEngine = null;
        mEngineFailure = false;
        nullEngineBanner();
        mExpansionThread.clearResults();

        // The task's field carries the loaded engine from doInBackground to onPostExecute; a
        // failure comes back as the returned exception.
        new AsyncTask<Void, Void, Exception>() {
            Engine engine;

            protected Exception doInBackground(Void... args) {
                try {
                    engine = EngineWrapper.getEngine();
                } catch (BelvonorException e) {
                    return e;
                }
                return null;
            }

            protected void onPostExecute(Exception result) {
                if (result != null) {
                    // Shows a dialog for every error except an EngineException whose message is
                    // banner_select_lang or lang_load_failed; those two are left to the
                    // select-language banner that nullEngineBanner shows once mEngineFailure is
                    // true.
                    if (!(result instanceof EngineWrapper.EngineException)
                            || (((EngineWrapper.EngineException)result)
                                    .getMsgID() != R.string.banner_select_lang && ((EngineWrapper.EngineException)result)
                                    .getMsgID() != R.string.lang_load_failed)) {
                        AlertDialog.Builder builder = newAlertBuilder(Belvonor.this);
                        builder.setMessage(result.getMessage());
                        builder.setPositiveButton(R.string.ok, null);
                        showDialog(builder.create());
                    }

                    mEngineFailure = true;
                    nullEngineBanner();

                    return;
                }

                // Clearing the candidate view removes the loading banner before the first
                // suggestions are asked for with the new engine.
                mEngineFailure = false;
                mEngine = engine;
                mCandidateView.clear();
                updateSuggestions();
            }
        }.execute();
    }

    private void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    /**
     * A service has no task of its own, so every activity it starts, including those from
     * startActivity(Class), gets FLAG_ACTIVITY_NEW_TASK.
     */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Clears the static instance first, then stops the receiver, the preference listener and
        // the expansion looper; the dictionary save runs afterwards on an AsyncTask.
        sInstance = null;
        android.util.Log.i(logTag, "Belvonor.onDestroy");
        unregisterReceiver(mScreenOffReceiver);
        sp.unregisterOnSharedPreferenceChangeListener(this);
        mExpansionThread.quit();
        saveDictInBackground(Belvonor.this, null);
        if (mVoiceRecognitionTrigger != null) {
            mVoiceRecognitionTrigger.unregister(Belvonor.this);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateSuggestions();
    }

    /**
     * The framework can call this again after onCreate. Each call replaces mInputView, rebinds the
     * keyboard switcher to it and clears its keyboards so they are rebuilt for the new view.
     */
    @Override
    public View onCreateInputView() {
        mInputView = (LatinKeyboardView)getLayoutInflater().inflate(
                R.layout.input, null);
        mKeyboardSwitcher.setInputView(mInputView);
        mKeyboardSwitcher.clearKeyboards();
        mKeyboardSwitcher.setKeyboardMode(KeyboardSwitcher.MODE_TEXT, 0);
        mInputView.setService(this);
        mInputView.setSpeechEnabled(mSpeechEnabled);
        return mInputView;
    }

    /**
     * Wires the Belvonor button and hands it to the candidate view, which can change the button's
     * face when it shows a banner.
     */
    @Override
    public View onCreateCandidatesView() {
        mCandidateBar = getLayoutInflater()
                .inflate(R.layout.candidates, null);

        ImageView button = (ImageView)mCandidateBar
                .findViewById(R.id.belvonor_button);

        button.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                onBelvonorButton();
            }
        });

        mCandidateView = (CandidateView)mCandidateBar
                .findViewById(R.id.candidates);
        mCandidateView.initialise(this, button);

        if (mEngine == null)
            nullEngineBanner();

        // Has an effect only if mAdsEnabled is still true from an earlier bar; it then clears the
        // new bar's ad frame and resets the flag.
        enableAds(false);

        return mCandidateBar;
    }

    @Override
    public void setCandidatesViewShown(boolean shown) {

        super.setCandidatesViewShown(shown);

        boolean isFullscreen = onEvaluateFullscreenMode();

        // The following two calls ensure that getCurrentInputHeight() is zero
        // when true is returned from onEvaluateFullscreenMode.
        setExtractViewShown(!isFullscreen);
        setExtractViewShown(isFullscreen);
    }

    /**
     * After a failure it shows the right-aligned select-language banner with the ok button face;
     * otherwise a centred loading banner.
     */
    private void nullEngineBanner() {
        if (mEngineFailure)
            mCandidateView.banner(getString(R.string.banner_select_lang),
                    Paint.Align.RIGHT, R.drawable.belvonor_button_face_ok);
        else
            mCandidateView.banner(getString(R.string.banner_loading), Paint.Align.CENTER);
    }

    /**
     * Uses getCurrentInputEditorInfo rather than the argument so the makeCompatible adjustment
     * applies. Preferences are read again for each field, so changes in settings take effect at
     * the next field.
     */
    @Override
    public void onStartInput(EditorInfo cachedInfo, boolean restarting) {
        EditorInfo attribute = getCurrentInputEditorInfo();

        Log.i(logTag, "onStartInput: "
                + IMEUtils.editorInfoToString(attribute) + ", restarting="
                + restarting);

        resetUI();
        setShiftState(SHIFT_OFF, false);

        mCandidateView.showExtraRows(false);

        tes.reset();
        tes.setSelection(new TextEntryState.Selection(attribute.initialSelStart,
                attribute.initialSelEnd));

        mVibrateOn = sp.getBoolean("vibrate_on", true);
        mAutoCap = sp.getBoolean("auto_cap", true);
        mAutoComplete = sp.getBoolean("auto_complete", true);
        mAutoCorrect = sp.getBoolean("auto_correct", true);

        // Moves the old single-string setting to two booleans: "turbo" gives prediction and turbo
        // both true, "none" gives both false, and any other value gives prediction true and turbo
        // false. Removing the key makes this run only once.
        String oldPrefMode = sp.getString("prediction_mode", "");
        if (oldPrefMode.length() > 0) {
            // shift older setting to new format
            SharedPreferences.Editor e = sp.edit();
            e.remove("prediction_mode");
            e.putBoolean("prediction", !oldPrefMode.equals("none"));
            e.putBoolean("turbo", oldPrefMode.equals("turbo"));
            e.commit();
        }

        mPredictionOn = sp.getBoolean("prediction", true);
        mAppPredictionOn = false;

        mTurbo = sp.getBoolean("turbo", true);
        mTurboAll = sp.getBoolean("turbo_all", false);

        // We are now going to initialize our state based on the type of
        // text being edited.
        if ((attribute.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            int v = attribute.inputType & InputType.TYPE_MASK_VARIATION;
            if (v == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || v == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    || v == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    || v == InputType.TYPE_TEXT_VARIATION_URI
                    || v == InputType.TYPE_TEXT_VARIATION_FILTER) {

                mPredictionOn = false;
            }
            if ((attribute.inputType & (InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE)) != 0) {
                mPredictionOn = false;
            }
            
            // E-mail and person-name fields get no automatic space from the composer; every other
            // text field has it turned back on, since the composer outlives single fields.
            if (v == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                    v == InputType.TYPE_TEXT_VARIATION_PERSON_NAME) {
                
                mComposer.enableAutoSpace(false);
            } else {
                mComposer.enableAutoSpace(true);
            }

        } else {
            mPredictionOn = false;
        }
        // With prediction off, this finishes composing, so later characters go straight to the
        // editor.
        updateSuggestions();
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);

        // Uses the service accessor instead of the attribute argument so the inputType has the
        // makeCompatible adjustment.
        EditorInfo editorInfo = getCurrentInputEditorInfo();

        if (mVoiceRecognitionTrigger != null) {
            mVoiceRecognitionTrigger.onStartInputView();
        }

        mKeyboardSwitcher.clearKeyboards();

        int mode = KeyboardSwitcher.MODE_TEXT;

        // The mode defaults to MODE_TEXT. Phone, URI and email fields pick other modes.
        switch (editorInfo.inputType & InputType.TYPE_MASK_CLASS) {
        case InputType.TYPE_CLASS_PHONE:
            mode = KeyboardSwitcher.MODE_PHONE;
            break;
        case InputType.TYPE_CLASS_TEXT:
            switch (editorInfo.inputType & InputType.TYPE_MASK_VARIATION) {
            case InputType.TYPE_TEXT_VARIATION_URI:
                mode = KeyboardSwitcher.MODE_URL;
                break;
            case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                mode = KeyboardSwitcher.MODE_EMAIL;
                break;
            }
            break;
        }

        // Sets the mode before updateShiftState and before the number and date switch to symbols,
        // so toggleSymbols starts from the layout just chosen.
        mKeyboardSwitcher.setKeyboardMode(mode, editorInfo.imeOptions);
        updateShiftState(editorInfo);

        int inputClass = editorInfo.inputType & InputType.TYPE_MASK_CLASS;
        if (inputClass == InputType.TYPE_CLASS_NUMBER
                || inputClass == InputType.TYPE_CLASS_DATETIME) {
            mKeyboardSwitcher.toggleSymbols();
        }

        mInputView.reset();

        // onStartInput reset mAppPredictionOn to false; it becomes true only for auto-complete
        // fields while fullscreen, where onDisplayCompletions then shows the app's completions.
        if ((editorInfo.inputType & EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
            mAppPredictionOn = isFullscreenMode();
        }
        setCandidatesViewShown(mPredictionOn);
    }

    @Override
    public void onFinishInput() {
        android.util.Log.i(logTag, "onFinishInput");
        resetUI();

        if (mInputView != null) {
            mInputView.reset();
        }
    }

    /**
     * Every caller here, the shift logic included, gets editor info adjusted by makeCompatible(5);
     * nothing is adjusted when there is no current editor.
     */
    @Override
    public EditorInfo getCurrentInputEditorInfo() {
        EditorInfo res = super.getCurrentInputEditorInfo();

        if (res != null) {
            res.makeCompatible(5);
        }

        return res;
    }

    /**
     * Fullscreen when the keyboard takes more than half the display height; for example 700 px of
     * 1280 gives 0.55 and returns true. Before layout the view height is 0, so the result is
     * false.
     */
    @Override
    public boolean onEvaluateFullscreenMode() {
        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();

        float kbdHeightRatio = ((float)mInputView.getHeight()) / d.getHeight();
        return (kbdHeightRatio > 0.5f);
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
            int newSelStart, int newSelEnd, int candidatesStart,
            int candidatesEnd) {

        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);

        TextEntryState.Selection sel = new TextEntryState.Selection(
                newSelStart, newSelEnd);
        TextEntryState.Selection can = new TextEntryState.Selection(
                candidatesStart, candidatesEnd);

        // Captured before tes.onUpdateSelection changes it, so the log shows what was expected.
        String expected = tes.toString();

        boolean valid = tes.onUpdateSelection(sel);

        boolean externalChange;

        // Any cursor move that tes did not predict, or any selection, counts as an external change
        // and resets composing and undo state below.
        if (!valid) {
            // cursor was moved in what we thought was an unexpected way
            Log.i(logTag, "Unexpected cursor movement: sel=" + sel
                    + ", candidates=" + can + ", expected=" + expected);

            externalChange = true;
        } else if (tes.getSelection().hasSelection()) {
            // reject any change after selection
            externalChange = true;
        } else if (mHWPendingCount > 0
                && newSelStart > 0
                && newSelStart == newSelEnd
                && (candidatesEnd == -1 || mHWPendingCount + candidatesEnd == newSelStart)) {
            // there is a hardware keyboard event pending and the cursor
            // behaved as expected
            InputConnection ic = getCurrentInputConnection();

            if (ic != null) {
                // Undoes the cursorMoved(1) that onKeyUp recorded for each pending character,
                // because the characters are about to be deleted and typed again.
                tes.cursorMoved(-mHWPendingCount);
                CharSequence chars;

                if (candidatesEnd == -1) {
                    // the pending characters are just before the cursor
                    chars = ic
                            .getTextBeforeCursor(mHWPendingCount, 0);
                    ic.deleteSurroundingText(mHWPendingCount, 0);
                } else {
                    // the pending characters follow the end of the candidates
                    ic.setSelection(candidatesEnd, candidatesEnd);
                    chars = ic
                            .getTextAfterCursor(mHWPendingCount, 0);
                    ic.deleteSurroundingText(0, mHWPendingCount);
                }

                // If the editor returned fewer characters than were sent, the pending text cannot
                // be replayed; it is handled as an external change and resetUI then zeroes the
                // count.
                if (chars == null || chars.length() != mHWPendingCount) {
                    Log.e(logTag, "Failed to get hardware keyboard characters");
                    externalChange = true;
                } else {
                    externalChange = false;
                    // Must be zeroed before the replay, because updateSuggestions returns early
                    // while mHWPendingCount is above 0 and the replayed keys would show no
                    // suggestions.
                    mHWPendingCount = 0;
                    
                    // feed the removed characters back in as key presses
                    for (char c : chars.toString().toCharArray()) {
                        onKey(AutoCorrect.generateKeyPress(c));
                    }
                }
            } else {
                externalChange = true;
            }
        } else {
            externalChange = false;
        }

        if (externalChange) {
            resetUI();
            updateSuggestions();
        }
    }

    /**
     * Drops cached expansions, leaves any composing text as it stands in the editor and clears
     * word, shift override, undo and hardware-key state. The loading or failure banner comes back
     * when there is no engine.
     */
    private void resetUI() {
        mExpansionThread.clearResults();
        finishComposing();
        tes.setAfterAutoSpace(false);
        mCreatingWord = null;
        mManualShiftState = false;
        mCandidateView.clear();
        if (mEngine == null) {
            nullEngineBanner();
        }
        resetUndo();
        mHWPendingCount = 0;
        mHWLongPressedChar = '\0';
    }

    /**
     * -1 marks that there is no last commit, so swipeLeft falls back to deleting the last
     * whitespace-delimited word.
     */
    private void resetUndo() {
        mSwipeText = null;
        mLastInput = null;
        mLastCommitLen = -1;
    }

    /**
     * finishComposingText keeps the composing text in the editor as plain text; the composer is
     * then emptied and mComposing cleared, so the next characters are not added to the old word.
     */
    private void finishComposing() {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.finishComposingText();
        }

        mComposer.reset();
        mComposing = false;
    }

    /**
     * Records the show time, loads statistics, retries a failed engine load and applies the
     * current sound and visual themes before any suggestions are drawn.
     */
    public void onWindowShown() {
        android.util.Log.d(logTag, "onWindowShown");

        mWindowShowTime = SystemClock.uptimeMillis();

        Stats.inc(Stats.Count.count_window_shown);
        tes.loadStats();

        if (mEngineFailure)
            restartEngine();

        mInputView.setSoundTheme(ThemeSettings.getCurrentTheme(this,
                "sound_theme"));
        mInputView.setVisualTheme(ThemeSettings.getCurrentTheme(this,
                "visual_theme"));

        mCandidateView.showExtraRows(false);

        // occasionally show a hint about the menu button
        if (App.checkInterval("last_menu_hint", 60 * 60, true)) {
            mCandidateView.banner(getString(R.string.menu), Paint.Align.RIGHT);
            updateShiftState();
            mComposing = atStartOfWord(getContext());
        } else {
            updateSuggestions();
        }
        App.resetInterval("last_menu_hint");

        checkDialogs();
        // Each showing starts with ads off and not allowed; onKey enables them only while
        // mAdsAllowed is true.
        enableAds(false);
        mAdsAllowed = false;
    }

    /**
     * Zeroing mWindowShowTime makes isWindowVisible false, which stops processComposer from
     * auto-completing while hidden; the user dictionary is saved in the background.
     */
    public void onWindowHidden() {
        android.util.Log.d(logTag, "onWindowHidden");

        mWindowShowTime = 0;
        tes.saveStats();
        resetUI();
        setShiftState(SHIFT_OFF, false);
        dismissDialog();
        Belvonor.saveDictInBackground(Belvonor.this, null);
    }

    private boolean isWindowVisible() {
        return mWindowShowTime > 0;
    }

    /**
     * Returns until a window token exists; setWindowToken calls this again. The install-language
     * dialog has priority over licensing messages.
     */
    private void checkDialogs() {
        if (mWindowToken == null) {
            return;
        }

        if (!BelvonorActivate.langSelectedAndInstalled()) {
            showDialog(BelvonorActivate.getInstallLangDialog(this));
        } else {
            // The stored ordinal is turned back into a Licensing.State. A change is stored at
            // once, so the pro confirmation appears only on the first check after the state became
            // PRO, and returning there skips the nag.
            Licensing.State lastState = Licensing.State.values()[App.prefs.getInt("last_licensing_state",
                    Licensing.State.NONE.ordinal())];
            Licensing.State licensingState = Licensing.getState();
            if (lastState != licensingState) {
                App.prefs
                        .edit()
                        .putInt("last_licensing_state",
                                licensingState.ordinal()).commit();
                if (licensingState == Licensing.State.PRO) {
                    AlertDialog.Builder builder = newAlertBuilder(this);
                    builder.setMessage(R.string.unlock_ok);
                    builder.setPositiveButton(R.string.ok, null);
                    showDialog(builder.create());
                    return;
                }
            }

            checkProNag();
        }
    }

    /**
     * Returns true when it showed a dialog. The nag needs state NONE, a passed "last_nag" interval
     * and a positive rounded character count.
     */
    private boolean checkProNag() {
        Licensing.State s = Licensing.getState();
        if (s == Licensing.State.NONE) {
            if (App.checkInterval("last_nag", 5 * 24 * 60 * 60, false)) {
                // Rounds the difference down to whole hundreds: 1234 out and 100 in give 1134 /
                // 100 * 100 = 1100, while a difference of 90 gives 0 and no nag.
                int nchars = (sp.getInt("count_chars_out", 0) - sp.getInt(
                        "count_chars_in", 0))
                        / 100 * 100;
                if (nchars > 0) {
                    showProNag(nchars);
                    App.resetInterval("last_nag");
                    return true;
                }
            }
        } else if (s == Licensing.State.GRANDFATHERED) {
            // The grandfathered notice appears once; the stored flag stops it on later checks.
            boolean shown = sp.getBoolean("grandfather_shown", false);
            if (!shown) {
                AlertDialog.Builder builder = newAlertBuilder(this);
                builder.setMessage(R.string.grandfather);
                builder.setPositiveButton(R.string.ok, null);
                showDialog(builder.create());
                sp.edit().putBoolean("grandfather_shown", true).commit();
                return true;
            }
        }

        return false;
    }

    private void showProNag(int nchars) {
        AlertDialog.Builder builder = newAlertBuilder(this);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(App.getText(R.string.nag, nchars));
        sb.append(getString(R.string.pro_features));
        builder.setMessage(sb);
        builder.setPositiveButton(R.string.upgrade,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        Licensing.upgrade(Belvonor.this);
                    }
                });
        builder.setNeutralButton(R.string.rate_us,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        App.launchGooglePlay(Belvonor.this, getPackageName());
                    }
                });
        builder.setNegativeButton(R.string.close, null);

        // The movement method is set after showDialog because the dialog's message TextView can
        // only be found once the dialog has been shown, which makes the links in the message
        // clickable.
        Dialog dlg = builder.create();
        showDialog(dlg);
        ((TextView)dlg.findViewById(android.R.id.message))
                .setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Only one dialog is tracked, so a dialog still showing is dismissed before the new one
     * replaces it in mActiveDialog.
     */
    void showDialog(Dialog dialog) {
        if (mWindowToken == null) {
            Log.e(logTag, "Cannot show dialog without a window token");
            return;
        }

        if (mActiveDialog != null && mActiveDialog.isShowing()) {
            Log.w(logTag, "Multiple dialogs shown in IME");
            dismissDialog();
        }

        mActiveDialog = dialog;
        Window window = mActiveDialog.getWindow();
        // FLAG_ALT_FOCUSABLE_IM inverts how the dialog window's focusability relates to input
        // methods, so it can be shown from inside the input method window.
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        WindowManager.LayoutParams lp = window.getAttributes();
        // The token and TYPE_APPLICATION_ATTACHED_DIALOG attach the dialog to the input method
        // window; a service has no activity window to host it.
        lp.token = mWindowToken;
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(lp);

        dialog.show();
    }

    private void dismissDialog() {
        if (mActiveDialog != null && mActiveDialog.isShowing()) {
            mActiveDialog.dismiss();
        }
    }

    /**
     * Shows the completions supplied by the app as suggestions.
     */
    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {
        // Ignored unless onStartInputView turned app prediction on. A null array clears and hides
        // the candidate bar.
        if (!mAppPredictionOn) {
            return;
        }

        mAppCompletions = completions;
        if (completions == null) {
            mCandidateView.clear();
            setCandidatesViewShown(false);
            return;
        }

        // Each completion with non-empty text becomes a Result with an empty second string,
        // unknown source and 0; entries that are null or empty are left out.
        Vector<Result> list = new Vector<Result>(completions.length);
        for (int i = 0; i < (completions != null ? completions.length : 0); i++) {
            CompletionInfo ci = completions[i];
            if (ci != null && ci.getText() != null && ci.getText().length() > 0) {
                list.add(new Result(ci.getText(), "", Result.UNKNOWN_SOURCE, 0));
            }
        }

        mCandidateView.setSuggestions(list);
        setCandidatesViewShown(true);
    }

    /**
     * Outside fullscreen the application's content area ends at the top of the visible input area,
     * which includes the candidate bar.
     */
    @Override
    public void onComputeInsets(InputMethodService.Insets outInsets) {
        super.onComputeInsets(outInsets);
        if (!isFullscreenMode()) {
            outInsets.contentTopInsets = outInsets.visibleTopInsets;
        }
    }

    /**
     * For printable characters the key-down only handles long presses (repeat count 1); the
     * character itself is sent on key-up. DEL becomes the soft keyboard's delete code, and its
     * key-up is swallowed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        char pressedChar = getUnicodeForKey(event);

        if (pressedChar > 0) {
            setCandidatesViewShown(mPredictionOn);

            if (event.getRepeatCount() != 0) {
                if (event.getRepeatCount() == 1) {
                    // A long-pressed space learns the composed word or inserts a plain space, as
                    // onLongPress decides.
                    if (pressedChar == ' ') {
                        onLongPress(' ');
                        mHWLongPressedChar = pressedChar;
                    } else {
                        // Other keys show their alternates popup, upper-cased with Locale.US for
                        // an upper-case key. mHWLongPressedChar is set only when the popup
                        // appears, so without a popup the key-up still sends the character.
                        String alternates = Keyboard.getAutoAlternates(this,
                                pressedChar);
                        if (Character.isUpperCase(pressedChar)) {
                            alternates = alternates.toUpperCase(Locale.US);
                        }
                        if (alternates.length() > 0 && mWindowToken != null) {
                            mInputView.showPopupKeyboard(mCandidateView,
                                    R.xml.kbd_popup_empty, alternates, false,
                                    false);
                            mHWLongPressedChar = pressedChar;
                        }
                    }
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consumed only when the input view handles back itself; otherwise the framework's
            // default handling runs.
            if (event.getRepeatCount() == 0 && mInputView.handleBack()) {
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            onKey(AutoCorrect.generateKeyPress(mRes
                    .getInteger(R.integer.keycode_del)));
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends the key as a raw down and up pair to the editor and counts it as pending, so
     * onUpdateSelection can pull it back into the composer. The tes.cursorMoved(1) makes that
     * cursor move look expected.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        char pressedChar = getUnicodeForKey(event);

        if (pressedChar > 0) {
            if (pressedChar != mHWLongPressedChar) {
                InputConnection ic = getCurrentInputConnection();
                if (ic != null) {
                    tes.cursorMoved(1);
                    ic.sendKeyEvent(KeyEvent.changeAction(event, KeyEvent.ACTION_DOWN));
                    ic.sendKeyEvent(event);
                    mHWPendingCount++;
                }
            } 
            // Cleared on every printable key-up, so only the one release that matches a handled
            // long press is suppressed.
            mHWLongPressedChar = '\0';
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Caches the KeyCharacterMap per device and reloads it when events come from a different
     * device; get returns 0 for keys that print nothing, which callers test with pressedChar > 0.
     */
    private char getUnicodeForKey(KeyEvent event) {
        if (mHWKMap == null || mHWKId != event.getDeviceId()) {
            mHWKId = event.getDeviceId();
            mHWKMap = KeyCharacterMap.load(mHWKId);
        }

        return (char)mHWKMap.get(event.getKeyCode(), event.getMetaState());
    }

    /**
     * Undo by swipe. A composed word is moved into mSwipeText and cleared. Otherwise committed
     * text before the cursor is deleted and kept. Does nothing while the composer has a backlog of
     * words still to commit.
     */
    public void swipeLeft() {
        if (mComposer.hasBacklog()) {
            return;
        }

        if (mComposer.getFirstWordLen() > 0) {
            mSwipeTextWasComposing = true;
            mSwipeText = mComposer.getFirstWord();
            mComposer.clear();
        } else {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                CharSequence beforeChars = ic.getTextBeforeCursor(CONTEXT_LENGTH, 0);
                String before = beforeChars != null ? beforeChars.toString() : null;

                if (before != null) {
                    int numToDelete;

                    // Without a last commit, it deletes trailing whitespace plus the word before
                    // it: for "hello world  " i falls from 13 past two spaces to 11, then past
                    // "world" to 6, so 13 - 6 = 7 characters go.
                    if (mLastInput == null || mLastCommitLen <= 0) {
                        int i;

                        for (i = before.length(); i > 0
                                && Character.isWhitespace(before.charAt(i - 1)); --i) {
                            ;
                        }

                        for (; i > 0 && !Character.isWhitespace(before.charAt(i - 1)); --i) {
                            ;
                        }

                        numToDelete = before.length() - i;
                    } else {
                        numToDelete = mLastCommitLen;
                    }

                    mSwipeTextWasComposing = false;
                    mSwipeText = AutoCorrect
                            .generateKeyPresses(before.substring(before.length()
                                    - numToDelete));

                    // Records the move in tes before deleting, so the coming onUpdateSelection
                    // counts as expected.
                    tes.cursorMoved(-numToDelete);
                    ic.deleteSurroundingText(numToDelete, 0);

                    // After undoing a commit, the keys typed before it go back into the composer,
                    // so the user can pick a different suggestion for them.
                    if (mLastInput != null) {
                        // put the original input back into the composer
                        mComposer.appendAll(mLastInput);
                        mLastInput = null;
                    }
                }
            }
        }
        updateSuggestions();
    }

    /**
     * Redo by swipe; with nothing to redo it picks the first suggestion instead. Returns at once
     * while the composer has a backlog.
     */
    public void swipeRight() {
        if (mComposer.hasBacklog()) {
            return;
        }

        if (mSwipeText != null) {
            mExpansionThread.clearResults();

            // If there was composing, re-compose it now. If there wasn't,
            // commit it now.
            if (mSwipeTextWasComposing && mComposer.length() == 0) {
                mComposer.appendAll(mSwipeText);
            } else {
                mLastInput = mComposer.getFirstWord();
                commit(WordComposer.formatWord(mSwipeText), false);
            }
            mSwipeText = null;
            updateSuggestions();
        } else {
            List<Result> results = mCandidateView.getSuggestions();
            if (!results.isEmpty()) {
                pickSuggestion(0, results.get(0));
            }
        }
    }

    /**
     * Collapses the extra suggestion rows first; otherwise it turns prediction off, and with
     * prediction already off it hides the keyboard.
     */
    public void swipeDown() {
        if (mCandidateView.showingExtraRows()) {
            mCandidateView.showExtraRows(false);
        } else if (mPredictionOn) {
            toggleExpansion();
        } else {
            hideWindow();
        }
    }

    /**
     * Turns prediction back on when it is off; otherwise it opens the extra rows, but never in
     * fullscreen or when they are already open.
     */
    public void swipeUp() {
        if (!mPredictionOn) {
            toggleExpansion();
        } else if (!isFullscreenMode() && !mCandidateView.showingExtraRows()) {
            mCandidateView.showExtraRows(true);
        }
    }

    /**
     * Split is used only when the setting is on and the input view is wider than the dimension
     * threshold; shift is applied again because the keyboard may have been swapped.
     */
    private void addressScreenWidth() {
        int widthPx = mInputView.getWidth();
        mKeyboardSwitcher.setSplit(mSplitEnabled && widthPx > mSplitThreshold);
        updateShiftState();
    }

    public void onScreenWidthChanged(int w, int h) {
        addressScreenWidth();
    }

    /**
     * Finishes composing first so the text goes after the composed word. The cursor move is
     * recorded in tes before the commit, for onUpdateSelection to match.
     */
    public void onText(CharSequence text) {
        finishComposing();
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            tes.cursorMoved(text.length());
            ic.commitText(text, 1);
        }
        updateSuggestions();
    }

    public void onPress(int primaryCode) {
        vibrate();
    }

    public void onRelease(int primaryCode) {
    }

    /**
     * Only the space key has a long-press action: learn the composed word as typed, or insert a
     * space when there is none. Skipped while a backlog is pending.
     */
    public void onLongPress(int primaryCode) {
        if (primaryCode == ' ') {
            if (mComposer.hasBacklog()) {
                return;
            }

            if (mComposer.getFirstWordLen() > 0) {
                learnWord();
            } else {
                forceSpace();
            }
        }
    }

    // Implementation of KeyboardListener

    public void onKey(List<KeyOption> keyOptions) {
        mManualShiftState = false;

        resetUndo();

        int primaryCode = keyOptions.get(0).code;
        long now = SystemClock.uptimeMillis();
        // Ads need mAdsAllowed, no fullscreen, a visible window and more than AD_WAIT_TIME since
        // it was shown; enableAds does nothing when that does not change the current state.
        boolean adsShow = mAdsAllowed && !isFullscreenMode()
                && (mWindowShowTime > 0)
                && (now - mWindowShowTime > AD_WAIT_TIME);
        enableAds(adsShow);

        if (primaryCode < 0) {
            if (primaryCode == mRes.getInteger(R.integer.keycode_del)) {
                onBackspace();
            } else if (primaryCode == mRes.getInteger(R.integer.keycode_shift)) {
                onShift();
            } else if (primaryCode == mRes
                    .getInteger(R.integer.keycode_caps_lock)) {
                onShiftLongPress();
            } else if (primaryCode == mRes.getInteger(R.integer.keycode_mode)) {
                toggleKeyboardMode();
            } else {
                sendDownUpKeyEvents(-primaryCode);
            }
        } else {
            onCharacter(keyOptions);
        }

        // Shows the candidate bar per mPredictionOn after every key and re-runs auto-caps, which
        // does nothing after a manual shift.
        setCandidatesViewShown(mPredictionOn);
        updateShiftState();

        // DEL presses are counted only while the hint is unseen. The hint shows from the fifth
        // press on, once composing with an empty composer, and is stored so it is not shown again.
        if (primaryCode == mRes.getInteger(R.integer.keycode_del)) {
            // if they press DEL a few times when nothing seems to
            // happen, tell them they can swipe left.
            if (!sp.getBoolean("shown_hint_leftswipe", false)) {
                mDeleteHintCount++;
            }
            if (mDeleteHintCount >= 5 && mComposing
                    && mComposer.length() == 0) {
                new App.Toast(R.string.hint_leftswipe).show();
                sp.edit().putBoolean("shown_hint_leftswipe", true).commit();
                mDeleteHintCount = 0;
            }
        } else {
            mDeleteHintCount = 0;
        }
    }

    /**
     * Deletes from the composer while composing. Otherwise a selection is collapsed and its text
     * deleted, or one character before the cursor goes, two when the code point is supplementary
     * (U+1F600 gives 2 chars).
     */
    private void onBackspace() {
        mExpansionThread.clearResults();

        if (mComposing && mComposer.length() > 0) {
            mComposer.deleteLast();
        } else {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                TextEntryState.Selection sel = tes.getSelection();

                if (sel.hasSelection()) {
                    // tes learns of the collapsed selection before the editor does, so the
                    // selection update that follows is expected.
                    tes.setSelection(new TextEntryState.Selection(sel
                            .getStart()));
                    ic.setSelection(sel.getStart(), sel.getStart());
                    ic.deleteSurroundingText(0, sel.getEnd() - sel.getStart());
                } else {
                    String context = getContext();
                    if (context.length() > 0) {
                        int charsToDelete = context.codePointBefore(context.length()) > 0xffff ? 2 : 1;
                        tes.cursorMoved(-charsToDelete);
                        ic.deleteSurroundingText(charsToDelete, 0);
                    }
                }
            }
        }

        updateSuggestions();
    }

    /**
     * When the view is shifted, every key option is upper-cased, not only the first, so
     * autocorrect alternatives keep the case too.
     */
    private void onCharacter(List<KeyOption> keyOptions) {
        if (mInputView != null && mInputView.isShifted()) {
            for (KeyOption option : keyOptions) {
                option.code = Character.toUpperCase(option.code);
            }
        }

        tes.typedCharacter();
        int primaryCode = keyOptions.get(0).code;

        if (mComposing) {
            EditorInfo ei = getCurrentInputEditorInfo();
            int ime_action = ei.imeOptions & EditorInfo.IME_MASK_ACTION;

            // Enter in a field with a real editor action and no NO_ENTER_ACTION flag ends
            // composing and goes to the editor at once; any other character while composing is
            // appended to the composer.
            if ((primaryCode == '\n') && (ime_action != EditorInfo.IME_ACTION_UNSPECIFIED)
                    && (ime_action != EditorInfo.IME_ACTION_NONE)
                    && ((ei.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0)) {
                finishComposing();
                sendKeyCode(primaryCode);
            } else {
                mComposer.append(keyOptions);
            }
        } else {
            sendKeyCode(primaryCode);
        }

        updateSuggestions();
    }

    /**
     * Character.toChars gives two chars for a supplementary code point, and tes records one cursor
     * move for each.
     */
    public void sendKeyCode(int primaryCode) {
        for (char c : Character.toChars(primaryCode)) {
            tes.cursorMoved(1);
            super.sendKeyChar(c);
        }
    }

    /**
     * In the alphabet layout a tap cycles OFF to FIRST to LOCK and back to OFF. Other layouts only
     * toggle the switcher's shift.
     */
    private void onShift() {
        if (!mKeyboardSwitcher.isAlphabetMode()) {
            mKeyboardSwitcher.toggleShift();
        } else {
            int newShift = SHIFT_OFF;

            switch (mShiftState) {
            case SHIFT_OFF:
                newShift = SHIFT_FIRST;
                break;
            case SHIFT_FIRST:
                newShift = SHIFT_LOCK;
                break;
            case SHIFT_LOCK:
                newShift = SHIFT_OFF;
                break;
            }
            setShiftState(newShift, true);
        }
    }

    /**
     * A long press goes straight to LOCK from OFF or FIRST and unlocks from LOCK.
     */
    private void onShiftLongPress() {
        if (!mKeyboardSwitcher.isAlphabetMode()) {
            mKeyboardSwitcher.toggleShift();
        } else {
            int newShift = SHIFT_OFF;

            switch (mShiftState) {
            case SHIFT_OFF:
            case SHIFT_FIRST:
                newShift = SHIFT_LOCK;
                break;
            case SHIFT_LOCK:
                newShift = SHIFT_OFF;
                break;
            }

            setShiftState(newShift, true);
        }
    }

    private void setShiftState(int shiftState, boolean manual) {
        mShiftState = shiftState;
        mManualShiftState = manual;

        boolean shifted = false;
        boolean shiftLocked = false;

        // LOCK falls through into FIRST, so a locked keyboard is always shifted too.
        switch (shiftState) {
        case SHIFT_LOCK:
            shiftLocked = true;
            // fall through
        case SHIFT_FIRST:
            shifted = true;
            break;
        case SHIFT_OFF:
            break;
        }

        // The view only shows the state in alphabet mode; toggleKeyboardMode applies it again on
        // return from symbols.
        if (mInputView != null && mKeyboardSwitcher.isAlphabetMode()) {
            mInputView.setShifted(shifted);
            mInputView.getKeyboard().setShiftLocked(shiftLocked);
        }

        // Only manual changes refresh suggestions, because shift is part of ExpansionThread's
        // cache key. Automatic changes come from updateSuggestions itself, and a refresh there
        // would recurse.
        if (manual)
            updateSuggestions(); // update shift preview
    }

    private void updateShiftState() {
        updateShiftState(getCurrentInputEditorInfo());
    }

    /**
     * Auto-caps apply only when enabled, not locked and not manually set: a non-zero
     * getCursorCapsMode gives SHIFT_FIRST, anything else SHIFT_OFF. No input connection or a
     * TYPE_NULL field leaves the state as it is.
     */
    private void updateShiftState(EditorInfo attribute) {
        if (mManualShiftState) {
            return;
        }

        if (mAutoCap && mShiftState != SHIFT_LOCK && attribute != null) {
            InputConnection ic = getCurrentInputConnection();
            EditorInfo editorInfo = getCurrentInputEditorInfo();

            if (ic != null && editorInfo != null
                    && editorInfo.inputType != InputType.TYPE_NULL) {
                int caps = ic.getCursorCapsMode(attribute.inputType);
                setShiftState(caps != 0 ? SHIFT_FIRST : SHIFT_OFF, false);
            }
        }
    }

    /**
     * Shift is applied again on return to alphabet mode because setShiftState does not update the
     * view while symbols are shown.
     */
    private void toggleKeyboardMode() {
        mKeyboardSwitcher.toggleSymbols();

        if (mKeyboardSwitcher.isAlphabetMode()) {
            setShiftState(mShiftState, false);
        }
    }

    // commit the composed word as typed and learn it
    private void learnWord() {
        // An empty composed word leaves everything as it is.
        String word = mComposer.getFirstWordStr();

        if (word.length() == 0) {
            return;
        }

        mManualShiftState = false;
        resetUndo();
        // Records in tes that the suggestions were skipped, then commits the word exactly as
        // typed.
        tes.bypassedSuggestions(word);
        commit(word);

        mExpansionThread.clearResults();

        try {
            // queryWord returning 0 marks a word unknown to the engine. It is still recorded, and
            // mCreatingWord lets the Belvonor button offer to delete it.
            if (mEngine.queryWord(word) != 0) {
                mEngine.useWordInContext(word);
                updateSuggestions();
            } else {
                mEngine.useWordInContext(word);
                mCreatingWord = word;
                mCandidateView.banner(getString(R.string.banner_word_learned),
                        Paint.Align.RIGHT, R.drawable.belvonor_button_face_question);
            }
        } catch (BelvonorException e) {
            // After an engine error the usual suggestions are shown instead of the learned-word
            // banner.
            App.cantHappen(e);
            updateSuggestions();
        }
    }

    // insert space but do not learn word (spacebar long press or hardware
    // keyboard)
    private void forceSpace() {
        // The space is sent straight to the editor, so the composer learns nothing from it.
        tes.typedCharacter();
        sendKeyCode(' ');
        updateSuggestions();
    }

    /**
     * Runs on every getContext call. When the context ends in a space, the last
     * whitespace-separated word is matched against fixed commands; split drops trailing empty
     * strings, so "a CMD " yields "CMD". A match runs again on each read while the word is still
     * last.
     */
    private boolean checkDebugCodes(String context) {
        if (!context.endsWith(" ")) {
            return false;
        }

        String[] words = context.split("\\s+");
        if (words.length == 0) {
            return false;
        }
        String command = words[words.length - 1];

        if (command.equals("UUDDDBON")) {
            EngineWrapper.setDebugMode(true);
        } else if (command.equals("UUDDDBOFF")) {
            EngineWrapper.setDebugMode(false);
        } else if (command.equals("UUDDADSON")) {
            enableAds(true);
        } else if (command.equals("UUDDADSOFF")) {
            enableAds(false);
        } else if (command.equals("UUDDPRONAG")) {
            showProNag(42);
        } else if (command.equals("UUDDHINT")) {
            sp.edit().remove("shown_hint_leftswipe").commit();
        } else if (Licensing.getState() == Licensing.State.NONE
                && Licensing.OFFLINE_CODES.contains(command)) {
            App.prefs.edit().putString("unlock_code", command).commit();
            new App.Toast(R.string.unlock_ok).show();
        } else {
            return false;
        }

        return true;
    }

    /**
     * Does nothing when the state is unchanged. The early returns leave mAdsEnabled false, so a
     * later call tries again.
     */
    private void enableAds(boolean enable) {
        if (enable == mAdsEnabled) {
            return;
        }

        final ViewGroup frame = (ViewGroup)mCandidateBar
                .findViewById(R.id.adFrame);

        if (enable) {
            if (frame.getChildCount() != 0) {
                Log.e(logTag, "adFrame already has a child");
                return;
            }

            if (mAdActivity == null) {
                Log.e(logTag, "No ad activity");
                return;
            }

            // The ad view is inflated with mAdActivity's inflater and added to the frame; the
            // listener shows the frame when an ad arrives and hides it on failure.
            mAdActivity.getLayoutInflater().inflate(R.layout.admob, frame);
            AdView ad = (AdView)frame.getChildAt(0);
            ad.setAdListener(new AdListener() {
                public void onReceiveAd(Ad ad) {
                    frame.setVisibility(View.VISIBLE);
                }

                public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
                    frame.setVisibility(View.GONE);
                }

                public void onPresentScreen(Ad ad) {
                }

                public void onDismissScreen(Ad ad) {
                }

                public void onLeaveApplication(Ad ad) {
                }
            });

            AdRequest adRequest = new AdRequest();
            // test devices
            adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
            adRequest.addTestDevice("YOUR_TEST_DEVICE_ID_1");
            adRequest.addTestDevice("YOUR_TEST_DEVICE_ID_2");
            ad.loadAd(adRequest);
        } else {
            // Stops any load still running, then empties and hides the frame so a later enable
            // finds it without children.
            AdView ad = (AdView)frame.getChildAt(0);
            if (ad != null) {
                ad.stopLoading();
            }
            frame.removeAllViews();
            frame.setVisibility(View.GONE);
        }

        mAdsEnabled = enable;
    }

    void setAdActivity(Activity adActivity) {
        mAdActivity = adActivity;
    }

    /**
     * Ignored while a backlog is pending. The current word goes to mLastInput so swipeLeft can
     * undo the pick, and then either the app's completion or the engine suggestion is committed.
     */
    public void pickSuggestion(int index, Result suggestion) {
        if (mComposer.hasBacklog()) {
            return;
        }

        mManualShiftState = false;
        resetUndo();

        mLastInput = mComposer.getFirstWord();
        
        mInputView.playSound(0, true);
        vibrate();

        if (mAppPredictionOn) {
            commitAppCompletion(index);
        } else {
            // Engine picks are recorded in tes with the typed word and index, then learned in
            // context unless the engine made the word up.
            tes.pickedSuggestion(mComposer.getFirstWordStr(), suggestion
                    .getText(), index);
            usedSuggestion(suggestion);
            commit(suggestion.getText());
        }

        updateSuggestions();
    }

    /**
     * Words that carry the GENERATED_WORDS source flag are not recorded as used.
     */
    private void usedSuggestion(Result res) {
        if ((res.getSourceFlags() & Result.GENERATED_WORDS) == 0) {
            try {
                mEngine.useWordInContext(res.getText());
            } catch (BelvonorException e) {
                App.cantHappen(e);
            }
        }
    }

    /**
     * Builds up to two items. Save or delete abbreviation appears only with a composed word;
     * delete or reset word appears only for user words. With neither, no dialog is shown.
     */
    public void showSuggestionMenu(int index, final Result suggestion) {
        if (mComposer.hasBacklog()) {
            return;
        }

        int f = suggestion.getSourceFlags();
        final boolean userAbbrev = (f & Result.USER_ABBREVS) != 0;
        final boolean userWord = (f & Result.USER_WORDS) != 0;
        final boolean mainWord = (f & Result.MAIN_WORDS) != 0;
        final String input = mComposer.getFirstWordStr();

        Vector<String> labels = new Vector<String>();

        // Stays -1 when the item is left out, so no clicked index can match it. For typed "brb"
        // and a user word without abbreviation flag the items are save abbreviation at 0 and
        // delete word at 1.
        int POS_SAVE_OR_DEL_ABBREV = -1;
        if (input.length() > 0) {
            if (userAbbrev) {
                labels.add(getString(R.string.menu_del_abbrev, input));
            } else {
                labels.add(getString(R.string.menu_save_abbrev, input));
            }
            POS_SAVE_OR_DEL_ABBREV = labels.size() - 1;
        }

        int POS_DEL_WORD = -1;
        if (userWord) {
            labels.add(getString(mainWord ? R.string.menu_reset_word
                    : R.string.menu_del_word));
            POS_DEL_WORD = labels.size() - 1;
        }

        if (labels.isEmpty()) {
            return;
        }

        AlertDialog.Builder builder = newAlertBuilder(this);
        builder.setTitle(suggestion.getText());
        builder.setNegativeButton(android.R.string.cancel, null);

        // Final copies so the anonymous listener can read the positions.
        final int POS_SAVE_OR_DEL_ABBREV_ = POS_SAVE_OR_DEL_ABBREV;
        final int POS_DEL_WORD_ = POS_DEL_WORD;
        builder.setItems(labels.toArray(new CharSequence[0]),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();

                        if (item == POS_SAVE_OR_DEL_ABBREV_) {
                            try {
                                if (userAbbrev) {
                                    mEngine.delAbbrev(input, suggestion.getText(), input);
                                } else {
                                    // Saving the abbreviation records the suggestion in context
                                    // with the typed input.
                                    mEngine.useWordInContext(suggestion.getText(), input);
                                }
                            } catch (BelvonorException e) {
                                App.cantHappen(e);
                            }
                        } else if (item == POS_DEL_WORD_) {
                            try {
                                mEngine.delWord(suggestion.getText(), input);
                            } catch (BelvonorException e) {
                                App.cantHappen(e);
                            }
                        }
                        // Cached results may still hold the changed word, so they are dropped
                        // before the suggestions are fetched again.
                        mExpansionThread.clearResults();
                        updateSuggestions();
                    }
                });

        showDialog(builder.create());
    }

    /**
     * Dialogs held back for lack of a token can appear now that it has arrived.
     */
    public void setWindowToken(IBinder token) {
        mWindowToken = token;
        checkDialogs();
    }

    /**
     * The central refresh: it clears the candidates, lets processComposer commit finished words
     * when the cursor is at a word start, then sets mComposing again from the context, which the
     * commits may have changed.
     */
    private void updateSuggestions() {
        if (mHWPendingCount > 0) {
            // wait until the pending hardware keyboard characters are handled
            return;
        }
        // Clearing this makes the Belvonor button show the main menu again instead of the
        // learned-word dialog.
        mCreatingWord = null;
        updateShiftState();

        if (mEngine != null && mPredictionOn) {
            mCandidateView.clear();

            if (atStartOfWord(getContext())) {
                processComposer();
            }

            mComposing = atStartOfWord(getContext());
        } else {
            // Without an engine or with prediction off, composing ends, so onCharacter sends
            // characters straight to the editor.
            finishComposing();
        }
    }

    /**
     * Loops while results for the first composed word are ready and more words are waiting behind
     * it. A false from predictWord means an expansion was queued; its posted updateSuggestions
     * resumes the loop.
     */
    private void processComposer() {
        for (;;) {
            List<List<KeyOption>> inputKeys = mComposer.getFirstWord();
            String firstWord = WordComposer.formatWord(inputKeys);
            updateShiftState();

            if (!predictWord(inputKeys) || !mComposer.hasBacklog()) {
                break;
            }

            resetUndo();

            int separator = mComposer.getFirstSeparator();
            List<Result> sugs = mCandidateView.getSuggestions();

            // Auto-complete needs the window visible, at least one suggestion, and either a space
            // separator or a non-empty word. A bare punctuation separator after no word therefore
            // commits as typed in the last branch.
            if (mAutoComplete && isWindowVisible()
                    && sugs.size() > 0
                    && (separator == ' ' || inputKeys.size() > 0)) {
                // automatically finish the word with the first suggestion
                Result result0 = sugs.get(0);
                tes.autoCompleted(firstWord, result0.getText());

                mCandidateView.clear();

                usedSuggestion(result0);
                commit(result0.getText());
                // Set after commit because resetUndo above cleared it; swipeLeft can then bring
                // back the typed keys.
                mLastInput = inputKeys;
            } else if (inputKeys.size() > 0 && sugs.size() == 0) {
                // create a new word if there are no suggestions
                learnWord();

                // Stops when learning the word emptied the composer, since nothing remains to
                // predict.
                if (mComposer.length() == 0) {
                    break;
                }
            } else {
                commit(firstWord);
            }
        }
    }

    /**
     * Returns true when suggestions are known (cached results or deliberately none), false when an
     * expansion was queued and results will come later.
     */
    private boolean predictWord(List<List<AutoCorrect.KeyOption>> sequence) {
        mCandidateView.clear();

        // nothing to predict right after an automatic space following
        // punctuation
        if (tes.getAfterAutoSpace() && sequence.size() == 0) {
            String context = getContext();
            if (context.length() > 2
                    && context.charAt(context.length() - 1) == ' '
                    && isIn(context.charAt(context.length() - 2),
                            R.string.punct_before_autospace)) {
                return true;
            }
        }

        // Null means the expansion thread has only just queued this input and context.
        Vector<Result> results = mExpansionThread.getResults(sequence,
                getContext());
        if (results != null) {
            mCandidateView.setSuggestions(results);
            return true;
        }

        return false;
    }

    private void commit(String word) {
        commit(word, true);
    }

    /**
     * The composer performs the commit; its return value is kept as mLastCommitLen for swipeLeft.
     */
    private void commit(String word, boolean checkCaps) {
        mLastCommitLen = mComposer.commit(word, checkCaps);
    }

    /**
     * Indexes outside the stored completions, or a null array, commit nothing.
     */
    private void commitAppCompletion(int index) {
        if (mAppCompletions != null && index >= 0
                && index < mAppCompletions.length) {
            InputConnection ic = getCurrentInputConnection();

            if (ic != null) {
                ic.commitCompletion(mAppCompletions[index]);
            }
        }
    }

    /**
     * Reads CONTEXT_LENGTH plus the composing length and cuts the composing text off the end: with
     * "hel" composed, up to 103 chars are read and "abc hel" becomes "abc ". Math.max keeps the
     * cut from going negative when fewer chars came back.
     */
    private String getContext() {
        String context;
        InputConnection ic = getCurrentInputConnection();

        if (ic != null) {
            String compText = mComposer.getFirstWordStr();
            CharSequence cs = ic
                    .getTextBeforeCursor(CONTEXT_LENGTH + compText.length(), 0);
            if (cs != null) {
                context = cs.toString().substring(0,
                        Math.max(0, cs.length() - compText.length()));
            } else {
                context = "";
            }
        } else {
            context = "";
        }

        checkDebugCodes(context);
        return context;
    }

    /**
     * Removes NUL and surrogate characters.
     */
    private String filterUnencodableChars(String context) {
        StringBuilder buf = new StringBuilder(context.length());
        for (int i = 0; i < context.length(); i++) {
            char c = context.charAt(i);
            if (c != 0 && !Character.isLowSurrogate(c) && !Character.isHighSurrogate(c)) {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * The flags ignore the view and system haptic settings, so only the vibrate_on preference
     * decides.
     */
    private void vibrate() {
        if (mVibrateOn) {
            mCandidateView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                            | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    /**
     * Without an engine it opens language settings after a failure, or asks the user to wait while
     * loading. Then, in order: the learned-word dialog, a wait notice during a backlog, and the
     * main menu.
     */
    private void onBelvonorButton() {
        if (mEngine == null) {
            if (mEngineFailure) {
                BelvonorSettings.launch(this, "language");
            } else {
                new App.Toast(R.string.please_wait).show();
            }
            return;
        }

        final String word = mCreatingWord;
        if (word != null) {
            AlertDialog.Builder builder = newAlertBuilder(this);
            builder.setTitle(word);
            builder.setMessage(R.string.word_saved);
            builder.setPositiveButton(R.string.menu_del_word,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            try {
                                mEngine.delWord(word, word);
                            } catch (BelvonorException e) {
                                App.cantHappen(e);
                            }
                            mExpansionThread.clearResults();
                            updateSuggestions();
                        }
                    });
            builder.setNeutralButton(R.string.edit_dict,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            startActivity(DictEditor.class);
                        }
                    });
            builder.setNegativeButton(R.string.close, null);
            showDialog(builder.create());
            // Clears mCreatingWord and restores the suggestions, so the next press shows the main
            // menu.
            updateSuggestions();
        } else if (mComposer.hasBacklog()) {
            new App.Toast(R.string.please_wait).show();
        } else {
            showMainMenu();
        }
    }

    /**
     * The insert button is relabelled with an add icon when a word is being composed. The window
     * changes below take effect when showDialog calls setAttributes.
     */
    public void showMainMenu() {
        Stats.inc(Stats.Count.count_keyboard_menu);

        Dialog dlg = createDialog(this, R.layout.input_menu);

        ViewGroup content = (ViewGroup) dlg.findViewById(android.R.id.content);
        setMenuListeners(content);

        Button insert = (Button) dlg.findViewById(R.id.menu_insert);
        if (mComposer.getFirstWordLen() > 0) {
            insert.setText(R.string.menu_insert_text);
            insert.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_menu_add, 0, 0);
        }

        WindowManager.LayoutParams wlp = dlg.getWindow().getAttributes();
        wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        wlp.y = getResources().getDimensionPixelOffset(
                R.dimen.input_menu_margin);
        wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wlp.dimAmount = 0.6f;
        showDialog(dlg);
    }

    /**
     * Walks the layout tree, so any Button at any depth dismisses the dialog and dispatches on its
     * view id.
     */
    private void setMenuListeners(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) {
                Button b = (Button) child;
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dismissDialog();
                        onMenuItemSelected(view.getId());
                    }
                });
            } else if (child instanceof ViewGroup) {
                setMenuListeners((ViewGroup) child);
            }
        }
    }

    /**
     * Insert acts like a spacebar long press (learn the word or insert a space) and explains the
     * result in a long toast; it does nothing while a backlog is pending.
     */
    private void onMenuItemSelected(int item) {
        switch (item) {
        case R.id.menu_settings:
            startActivity(BelvonorSettings.class);
            break;
        case R.id.menu_switch_lang:
            switchLang();
            break;
        case R.id.menu_onoff:
            toggleExpansion();
            break;
        case R.id.menu_dict_editor:
            startActivity(DictEditor.class);
            break;
        case R.id.menu_insert:
            if (mComposer.hasBacklog()) {
                return;
            }

            if (mComposer.getFirstWordLen() > 0) {
                learnWord();
                new App.Toast(R.string.menu_insert_text_popup)
                        .setDuration(Toast.LENGTH_LONG).show();
            } else {
                forceSpace();
                new App.Toast(R.string.menu_insert_space_popup)
                        .setDuration(Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.menu_more:
            startActivity(BelvonorLauncher.class);
            break;
        }
    }

    /**
     * Lists only installed languages. The checked index stays -1 when the current language is not
     * installed, so nothing is checked.
     */
    private void switchLang() {
        Stats.inc(Stats.Count.count_keyboard_switch_language);
        AlertDialog.Builder builder = newAlertBuilder(this);
        builder.setTitle(R.string.menu_switch_lang);

        String[] codes = getResources().getStringArray(R.array.language_codes);
        String[] names = getResources().getStringArray(R.array.language_names);

        final List<String> installedCodes = new ArrayList<String>();
        List<String> installedNames = new ArrayList<String>();

        String selectedCode = sp.getString("language", "");

        int selectedInstalledIndex = -1;

        for (int i = 0; i < codes.length; i++) {
            if (BelvonorActivate.langInstalled(codes[i])) {
                installedCodes.add(codes[i]);
                installedNames.add(names[i]);

                if (codes[i].equals(selectedCode)) {
                    selectedInstalledIndex = installedCodes.size() - 1;
                }
            }
        }

        builder.setSingleChoiceItems(
                installedNames.toArray(new String[0]),
                selectedInstalledIndex, new DialogInterface.OnClickListener() {
                    // Writing the preference triggers onSharedPreferenceChanged, which saves the
                    // dictionary and restarts the engine with the new language.
                    public void onClick(DialogInterface dialogInterface, int item) {
                        dialogInterface.dismiss();
                        sp.edit()
                                .putString("language", installedCodes.get(item))
                                .commit();
                    }
                });
        builder.setPositiveButton(R.string.lang_add_remove,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        BelvonorSettings.launch(Belvonor.this,
                                "lang_add_remove");
                    }
                });
        builder.setNegativeButton(R.string.close, null);
        showDialog(builder.create());
    }

    /**
     * Starts recognition when the trigger exists and reports it installed, and shows a toast when
     * not.
     */
    public void startVoiceRecognition() {
        if (mVoiceRecognitionTrigger != null
                && mVoiceRecognitionTrigger.isInstalled()) {
            mVoiceRecognitionTrigger.startVoiceRecognition();
        } else {
            Toast.makeText(this, R.string.speech_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    void resetKeyboard() {
        Log.d(logTag, "Belvonor.resetKeyboard");
        mKeyboardSwitcher.clearKeyboards();
    }

    /**
     * Null is never a word start and empty always is. A trailing whitespace or opening_punct
     * character starts a word; one from whitespace_opening_punct does so only at the very start or
     * after whitespace.
     */
    private boolean atStartOfWord(String context) {
        if (context == null) {
            return false;
        }

        if (context.length() == 0) {
            return true;
        }

        char last = context.charAt(context.length() - 1);
        if (Character.isWhitespace(last) || isIn(last, R.string.opening_punct)) {
            return true;
        } else if (isIn(last, R.string.whitespace_opening_punct)) {
            return context.length() == 1
                    || Character.isWhitespace(context.charAt(context.length() - 2));
        }

        return false;
    }

    /**
     * Letters, digits and characters in internal_punct keep a word together; every other code
     * point separates words.
     */
    public static boolean isWordSeparator(int code) {
        return !Character.isLetter(code) && !Character.isDigit(code)
                && !isIn(code, R.string.internal_punct);
    }

    /**
     * Turns the code point into a string, so supplementary characters are matched whole; the
     * resource string is read on every call.
     */
    public static boolean isIn(int code, int resId) {
        return App.context.getString(resId).contains(
                new String(Character.toChars(code)));
    }

    /**
     * Turning prediction off shows a toast on how to turn it back on; the refresh then finishes or
     * resumes composing to match.
     */
    private void toggleExpansion() {
        mPredictionOn = !mPredictionOn;
        setCandidatesViewShown(mPredictionOn);
        if (!mPredictionOn) {
            Toast.makeText(this, R.string.swipe_up_expansion_on, Toast.LENGTH_SHORT).show();
        }
        updateSuggestions();
    }

    /**
     * Wraps the context in AppTheme and sets a default title and icon, which callers may replace
     * with setTitle.
     */
    public static AlertDialog.Builder newAlertBuilder(Context context) {
        ContextThemeWrapper workingContext = contextThemeWrapper(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(workingContext);
        builder.setTitle(R.string.ime_name);
        builder.setIcon(R.drawable.belvonor_icon_32);
        return builder;
    }

    public static Dialog createDialog(Context context, int contentLayoutId) {
        return createDialog(context, contentLayoutId, 0);
    }
    
    /**
     * Inflates the content into the shared dialog shell. A footer layout id of 0 hides the button
     * area.
     */
    public static Dialog createDialog(Context context, int contentLayoutId, int footerLayoutId) {
        ContextThemeWrapper workingContext = contextThemeWrapper(context);
        LayoutInflater inflater = LayoutInflater.from(workingContext);
        Dialog dlg = new Dialog(workingContext);
        dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        dlg.setContentView(R.layout.dialog);
        inflater.inflate(contentLayoutId, (FrameLayout) dlg.findViewById(R.id.dialog_content));
        
        FrameLayout buttons = (FrameLayout) dlg.findViewById(R.id.dialog_buttons);
        if (footerLayoutId != 0) {
            inflater.inflate(footerLayoutId, buttons);
        } else {
            buttons.setVisibility(View.GONE);
        }
        return dlg;
    }

    /**
     * Returns a themed inflater, so the input view and candidate bar are inflated with AppTheme.
     */
    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(contextThemeWrapper());
    }

    private ContextThemeWrapper contextThemeWrapper() {
        return contextThemeWrapper(this);
    }

    private static ContextThemeWrapper contextThemeWrapper(Context context) {
        return new ContextThemeWrapper(context, R.style.AppTheme);
    }

    /**
     * Expands input on a background thread. getResults returns the cached
     * results if [context, input, shift state] is unchanged; otherwise it
     * interrupts any running expansion, queues a new one and returns null.
     */
    private class ExpansionThread extends HandlerThread {
        /**
         * Created on the expansion thread in onLooperPrepared; callers must wait in
         * waitUntilInitialized before using it.
         */
        public Handler mHandler;

        /**
         * Input, context and shift state of the last request form the cache key for mResults; null
         * input means no request.
         */
        private List<List<AutoCorrect.KeyOption>> mSavedInput;
        private String mSavedContext;
        private int mSavedShiftState;
        private Vector<Result> mResults;

        private static final int MSG_EXPAND = 1;

        /**
         * Interrupting a thread that has not started has no effect, so here clearResults only sets
         * the empty state.
         */
        public ExpansionThread() {
            super("ExpansionThread");
            clearResults();
        }

        /**
         * Like getResults, stops a running expansion before taking the lock that it holds.
         */
        public void clearResults() {
            interrupt();
            if (mEngine != null)
                mEngine.interrupt();
            synchronized (this) {
                mSavedInput = null;
                mSavedContext = null;
                mSavedShiftState = Engine.SHIFT_UNKNOWN;
                mResults = null;
            }
        }

        /**
         * Synchronized so that notifyAll can wake the thread blocked in waitUntilInitialized once
         * mHandler is set.
         */
        @Override
        protected synchronized void onLooperPrepared() {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case MSG_EXPAND:
                        expand();
                        break;
                    }
                }
            };

            notifyAll();
        }

        /**
         * Swallows interrupts and keeps waiting until the handler exists.
         */
        public synchronized void waitUntilInitialized() {
            while (mHandler == null) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                }
            }
        }

        /**
         * The cache matches only when input, context and shift state all equal the saved ones; it
         * then returns mResults, which is still null while that expansion runs, and queues nothing
         * new.
         */
        public Vector<Result> getResults(List<List<AutoCorrect.KeyOption>> input, String context) {
            if (input.equals(mSavedInput) && context.equals(mSavedContext)
                    && mShiftState == mSavedShiftState) {
                return mResults;
            }

            // stop any running expansion early
            interrupt();
            mEngine.interrupt();

            synchronized (this) {
                mResults = null;
                mSavedInput = input;
                mSavedContext = context;
                mSavedShiftState = mShiftState;
                // Drops any queued request before posting this one, so at most one expansion waits
                // at a time.
                mHandler.removeMessages(MSG_EXPAND);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_EXPAND));
                return null;
            }
        }

        /**
         * Holds the monitor for the whole expansion. Callers therefore interrupt the thread and
         * the engine before locking, so they are not blocked until it ends.
         */
        private synchronized void expand() {
            // Clears interrupts sent while no expansion was running, which would otherwise end the
            // sleep below at once.
            Thread.interrupted(); // throw away any interrupts

            int turboLevel;

            if (mSavedInput == null) {
                return;
            }

            // The second argument is true when autocorrect is off, so the input is formatted
            // differently for the engine.
            String fullInput = WordComposer.formatWord(mSavedInput, !mAutoCorrect);
            
            Engine engine = mEngine;
            if (engine == null) {
                return;
            }

            // Turbo preferences become an engine level: off, best, or all when turbo_all is also
            // set.
            if (!mTurbo) {
                turboLevel = Engine.TURBO_OFF;
            } else {
                turboLevel = mTurboAll ? Engine.TURBO_ALL : Engine.TURBO_BEST;
            }

            try {
                // The "expand_delay" preference is a delay in ms before expanding; a non-numeric
                // value is caught below and gives no results.
                Thread.sleep(Integer.parseInt(App.prefs.getString(
                        "expand_delay", "0")));

                if (mSavedContext == null) {
                    App.crash("#4734");
                }
                engine.setSetting("context", filterUnencodableChars(mSavedContext));

                engine.setSetting("turbo", Integer.toString(turboLevel));

                engine.setSetting("shift", Integer.toString(mSavedShiftState));
                
                mResults = engine.expand(fullInput);

                // When TURBO_BEST finds nothing, the same input is expanded again with TURBO_ALL.
                if (mResults != null && mResults.size() == 0
                        && turboLevel == Engine.TURBO_BEST) {
                    engine.setSetting("turbo", Integer.toString(Engine.TURBO_ALL));
                    mResults = engine.expand(fullInput);
                }

            } catch (InterruptedException ex) {
                mResults = null;
            } catch (Exception e) {
                App.cantHappen(e);
                mResults = null;
            }

            // Drops any request still queued, since the result just computed belongs to the latest
            // saved key.
            mHandler.removeMessages(MSG_EXPAND);

            // Only a completed expansion posts a refresh; the UI thread's next getResults call
            // with the same key then gets the cached results.
            if (mResults != null) {
                mUIHandler.post(new Runnable() {
                    public void run() {
                        updateSuggestions();
                    }
                });
            }
        }
    }

    private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Hides the keyboard when the screen goes off.
            requestHideSelf(0);
        }
    };

}
