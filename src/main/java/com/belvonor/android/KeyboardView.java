/*
 * Renders a Keyboard's keys into an off-screen bitmap and turns touches into key events for a
 * KeyboardListener. A touch goes from onTouchEvent, which folds multi-pointer events into
 * single-pointer ones, to onModifiedTouchEvent. There the AutoCorrect singleton turns the point
 * into weighted key options, and the current key is tracked for preview, debouncing, repeat and
 * long press. On release the key goes out through sendKeyPress. mHandler runs the delayed work:
 * removing the preview, auto-repeat and long press. A long press inflates a second KeyboardView as
 * a popup mini keyboard whose MiniKeyboardListener routes events back here, and in hold-and-slide
 * mode this view forwards its own moves to it. Themes are loaded on the first draw, and repaints
 * redraw only the dirty region, often a single key.
 */
package com.belvonor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A view that renders a virtual {@link Keyboard}. It handles rendering of keys and detecting key presses and
 * touch movements.
 */
public class KeyboardView extends View implements AutoCorrect.Client {
    /**
     * Delay in milliseconds before a long press fires or a repeatable key starts repeating, used
     * when the "long_press_delay" preference is absent; onModifiedTouchEvent reads that preference
     * as a float and truncates it to int.
     */
    public static final int DEFAULT_LONG_PRESS_DELAY = 500;
    /**
     * Sentinel key index meaning no key; indexToCode maps it to code 0, which keyDown and keyUp
     * ignore, and sendKeyPress drops it.
     */
    private static final int NOT_A_KEY = -1;
    /**
     * Marks an entry in mSoundIDsUp that has no sound; playSound skips such entries and plays
     * nothing if the fallback in slot 0 is also this value.
     */
    private static final int INVALID_SOUND_ID = -1;
    /**
     * On release, if the finger spent less than this many milliseconds on the final key, and less
     * than on the key before it, the ACTION_UP branch credits the earlier key instead.
     */
    private static final int DEBOUNCE_TIME = 70; // milliseconds
    /**
     * Spacing of MSG_REPEAT messages once a repeatable key has been held past the long-press
     * delay; 50 ms gives about 20 repeats per second.
     */
    private static final int REPEAT_INTERVAL = 50; // ~20 keys per second
    /**
     * Delay before MSG_REMOVE_PREVIEW hides the preview after the finger leaves all keys; showKey
     * cancels the pending removal if another key is previewed within this time.
     */
    private static final int DELAY_AFTER_PREVIEW = 70;
    /**
     * Values of the style's typeface attribute, mapped to platform typefaces by getTypeface; any
     * other value, including the default 0, gives Typeface.DEFAULT.
     */
    private static final int SERIF = 2;
    private static final int SANS = 1;
    private static final int MONO = 3;
    /**
     * A popup whose characters number at most this many code points opens in hold-and-slide mode,
     * where the finger that held the key goes on to choose on the popup; a null character list
     * also counts as hold-and-slide.
     */
    private static final int POPUP_MAX_SLIDE_CHARS = 9;
    /**
     * Message codes handled by mHandler; removeMessages cancels repeat, long press and
     * show-preview but leaves a pending preview removal in place.
     */
    private static final int MSG_SHOW_PREVIEW = 1;
    private static final int MSG_REMOVE_PREVIEW = 2;
    private static final int MSG_REPEAT = 3;
    private static final int MSG_LONGPRESS = 4;
    /**
     * Drawable state given to the preview background when the previewed key has popup characters,
     * so the background can show that a long press is possible.
     */
    private static final int[] LONG_PRESSABLE_STATE_SET =
            {R.attr.state_long_pressable};

    /**
     * Sound name prefixes, index-aligned with mSoundCodes built in setSoundTheme: slot 0 is the
     * fallback for every other key, slot 1 return, slot 2 space, slots 3 to 6 the four arrow key
     * codes (all using the space sounds), slot 7 delete, and slots 8 and 9 shift and mode (both
     * using the shift sounds). Each name is looked up as "<theme>_<name>_down" and
     * "<theme>_<name>_up" raw resources.
     */
    private static final String[] SOUND_NAMES = new String[]{
            "standard",
            "return",
            "space",
            "space",
            "space",
            "space",
            "space",
            "delete",
            "shift",
            "shift"
    };

    /**
     * Listener for virtual keyboard events.
     */
    public interface KeyboardListener {
        /**
         * Called when the text for a virtual text key is to be sent.
         *
         * @param text the text to be sent
         */
        void onText(CharSequence text);

        /**
         * Called when a virtual key is pressed.
         *
         * @param keyOptions The options of possible key presses.
         */
        void onKey(List<AutoCorrect.KeyOption> keyOptions);

        /**
         * Called when a virtual key is pressed.
         *
         * @param code The code of the key that was pressed.
         */
        void onPress(int code);

        /**
         * Called when a virtual key is released.
         *
         * @param code The code of the key being released.
         */
        void onRelease(int code);

        /**
         * Called when user performs a left swipe gesture anywhere on the keyboard surface.
         */
        void swipeLeft();

        /**
         * Called when user performs a right swipe gesture anywhere on the keyboard surface.
         */
        void swipeRight();

        /**
         * Called when user performs an up swipe gesture anywhere on the keyboard surface.
         */
        void swipeUp();

        /**
         * Called when user performs a down swipe gesture anywhere on the keyboard surface.
         */
        void swipeDown();

        /**
         * Called if the width of the view has changed.
         *
         * @param newWidth The new width.
         * @param oldWidth The old width.
         */
        void onScreenWidthChanged(int newWidth, int oldWidth);

        /**
         * Called when a virtual key has been pressed for a long time.
         *
         * @param code The code of the key that was pressed.
         */
        void onLongPress(int code);
    }

    /**
     * How sendKeyPress treats a press: NORMAL_UP sends onKey and then the key-up; REPEAT, used for
     * each auto-repeat tick, sends only onKey; REPEAT_UP, used when a repeating key is released,
     * sends only the key-up because the repeats already delivered the key.
     */
    enum KeyMode {
        NORMAL_UP,
        REPEAT,
        REPEAT_UP
    }

    /* Listener for virtual keyboard events. */
    private KeyboardListener mKeyboardActionListener = new BaseKeyboardListener();
    private Keyboard mKeyboard;
    /**
     * Chooses popupIcon over popupIconAlt when keys with a popup icon are drawn; setSpeechEnabled
     * changes it and forces a full redraw.
     */
    boolean speechEnabled;
    /**
     * Shared AutoCorrect instance that maps a touch point to weighted key options through the
     * Client callbacks getKeyCode and isAutoCorrectable.
     */
    private AutoCorrect mAutoCorrect = AutoCorrect.getInstance();
    /**
     * Name of the loaded sound theme; null until onDraw first loads the saved theme.
     */
    private String mSoundTheme;
    /**
     * Name of the loaded visual theme; null until onDraw first loads it, and reloadVisualTheme
     * sets it to null briefly to force a reload.
     */
    private String mVisualTheme;
    /**
     * Key index currently shown as pressed and previewed, owned by showPreview; it is kept apart
     * from mCurrentKey, which the touch logic moves and debounces.
     */
    private int mCurrentKeyIndex = NOT_A_KEY;
    private int mLabelTextSize;
    private int mKeyTextSize;
    private int mKeyTextColor;
    private int mKeyTextColorSpecial;
    private int mAltTextSize;
    private int mAltTextColor;
    private int mAltTextColorSpecial;
    private int mKeyTextStyle;
    private int mLabelTextStyle;
    private int mAltTextStyle;
    private int mPreviewTextSizeLarge;
    private float mShadowRadius;
    private int mShadowColor;
    private float mShadowOffsetX;
    private float mShadowOffsetY;
    private int mTypeface;
    private SoundPool mSoundPool;
    /**
     * Key codes that have their own sounds, one per SOUND_NAMES slot; replaced by setSoundTheme.
     */
    private int[] mSoundCodes = new int[SOUND_NAMES.length];
    /**
     * SoundPool ids per slot for key-down sounds; slots without their own resource copy slot 0.
     */
    private int[] mSoundIDsDown = new int[SOUND_NAMES.length];
    /**
     * SoundPool ids per slot for key-up sounds; slots without their own resource copy slot 0,
     * which may be INVALID_SOUND_ID.
     */
    private int[] mSoundIDsUp = new int[SOUND_NAMES.length];
    /* Key to be aborted. */
    private boolean mAbortKey;
    /**
     * When true, the autocorrect points are drawn over the keys, the key preview is not shown and
     * a long press opens no popup.
     */
    private boolean mAutoCorrectVisible = false;
    /**
     * Key most recently passed to invalidateKey; onBufferDrawInner draws only this key when the
     * clip fits inside it, then clears it.
     */
    private Keyboard.Key mInvalidatedKey;
    /* Graphics */
    private Bitmap mBuffer;
    /**
     * Snapshot of the keyboard's keys taken in setKeyboard; positions in this array are the "key
     * index" used throughout, including as the code field of AutoCorrect.KeyOption values that
     * have not yet gone through indexesToCodes.
     */
    private Keyboard.Key[] mKeys;
    /* Main keyboard key background */
    private Drawable mKeyBackground;
    /**
     * Reused by onBufferDrawInner to read the canvas clip without allocating.
     */
    private Rect mClipRegion = new Rect(0, 0, 0, 0);
    /* Preview placed above the pressed key */
    private boolean mShowPreview;
    private TextView mPreviewText;
    private ImageView mPreviewIcon;
    private View mPreviewView;
    /**
     * Height of the preview popup in pixels, read from the style; showKey also uses it to lift the
     * popup above the key.
     */
    private int mPreviewHeight;
    private PopupWindow mPreviewPopup;
    /**
     * Vertical shift added to the preview popup's position, read from the style.
     */
    private int mPreviewOffset;
    /* Popup mini keyboard */
    private PopupWindow mMiniKeyboardPopup;
    /* Layout resource for the popup keyboard content */
    private int mPopupLayout;
    /**
     * The KeyboardView inside the current popup, created anew by each showPopupKeyboard call; this
     * view forwards hold-and-slide touches to it.
     */
    KeyboardView mMiniKeyboardView = null;
    /**
     * True from showPopupKeyboard until dismissPopupKeyboard; while set, this view dims itself,
     * ignores flings and does no key handling of its own except cancel.
     */
    private boolean mMiniKeyboardOnScreen;
    /**
     * When true with a popup on screen, onModifiedTouchEvent moves this view's move and up events
     * into the popup's coordinates and hands them to it.
     */
    private boolean mMiniKeyboardHoldAndSlide;
    /* Points gathered for autocorrect visualization */
    List<AutoCorrect.Point> mAutoCorrectPoints;
    /* Debug output of autocorrect */
    private TextView mDebugView;
    /**
     * View that popups are shown against; it is this view for the main keyboard, and for a mini
     * keyboard it is the parent passed to showPopupKeyboard.
     */
    private View mPopupParent;
    /**
     * Position of the last single-pointer event, used to send a synthetic up for the first finger
     * when a second finger lands.
     */
    private float mOldPointerX;
    private float mOldPointerY;
    /**
     * Set when the keyboard or drawing inputs change; onBufferDraw then checks the bitmap size and
     * repaints everything.
     */
    private boolean mKeyboardChanged;
    /**
     * Pointer count of the previous event, compared in onTouchEvent to spot fingers landing or
     * lifting.
     */
    private int mOldPointerCount = 1;
    /**
     * Key index the touch logic considers under the finger; MSG_REPEAT repeats it and
     * MSG_LONGPRESS opens its popup.
     */
    private int mCurrentKey = NOT_A_KEY;
    /**
     * True while a repeatable key is held, which freezes key tracking on move and makes release
     * use KeyMode.REPEAT_UP.
     */
    private boolean mRepeating;
    /* For debouncing key changes while sliding */
    private int mLastKey;
    /**
     * Milliseconds the finger spent on mLastKey.
     */
    private long mLastKeyTime;
    /**
     * Milliseconds the finger has spent on mCurrentKey so far, updated on each move.
     */
    private long mCurrentKeyTime;
    /**
     * Event time of the previous down or move, used to add up time per key.
     */
    private long mLastMoveTime;
    /**
     * Touch point recorded for mLastKey, restored when the debounce falls back to that key.
     */
    private float mLastCodeX;
    private float mLastCodeY;
    /**
     * Padding-adjusted, vertically corrected point of the previous event, used by the public
     * autoCorrect() and recorded as mLastCodeX/Y when the key changes.
     */
    private float mLastX;
    private float mLastY;
    /**
     * True for events built from pointer-count changes; the fling listener refuses to report
     * swipes for them.
     */
    private boolean mPossiblePoly;
    private GestureDetector mGestureDetector;
    /* Vertical distance above the finger */
    private int mVerticalCorrection;
    /* Used to detect silent mode */
    private AudioManager mAudioManager;
    /**
     * Opacity of the black overlay drawn over this view while a popup keyboard is shown.
     */
    private float mBackgroundDimAmount;
    /**
     * Event time of the last down, used to compute time on the first key entered during a move.
     */
    private long mDownTime;
    /**
     * Union of areas to repaint into mBuffer, grown by invalidateKey and invalidateAllKeys and
     * emptied after each buffer draw.
     */
    private Rect mDirtyRect = new Rect();
    /**
     * Set by invalidateKey and invalidateAllKeys so the next onDraw repaints the buffer instead of
     * just copying it.
     */
    private boolean mDrawPending;
    /**
     * Canvas bound to mBuffer, recreated together with it in onBufferDraw.
     */
    private Canvas mCanvas;
    /**
     * Runs the delayed work posted by the touch and preview code; the no-argument Handler is bound
     * to the looper of the thread that creates the view.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PREVIEW:
                    // arg1 carries a key index; showKey ignores indexes outside mKeys.
                    showKey(msg.arg1);
                    break;

                case MSG_REMOVE_PREVIEW:
                    if (mPreviewPopup != null) {
                        mPreviewPopup.dismiss();
                    }
                    break;

                case MSG_REPEAT:
                    // repeatKey always returns true, so the repeat chain keeps rescheduling itself
                    // until removeMessages runs on release, cancel, a fling or setKeyboard.
                    if (repeatKey(mCurrentKey)) {
                        Message repeat = Message.obtain(this, MSG_REPEAT);
                        sendMessageDelayed(repeat, REPEAT_INTERVAL);
                    }
                    break;
                case MSG_LONGPRESS:
                    // obj is the MotionEvent copy made when the long press was scheduled on down
                    // or move.
                    openPopupIfRequired((MotionEvent) msg.obj);
                    break;
            }
        }
    };
    /**
     * One-shot action that onDraw runs and clears on the next draw; onLongPress uses it on the
     * mini keyboard to feed the first slide position once the popup is drawn.
     */
    private Runnable mFirstDrawCallback;
    /**
     * Default shared preferences, read for the text scale factors in applyStyle and for
     * "show_keypress" in showKey.
     */
    SharedPreferences sp;

    public KeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Setup order matters: the preferences must exist before applyStyle reads the text scale
     * factors, and the preview popup must exist before applyStyle dismisses and configures it.
     */
    public KeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        sp = PreferenceManager.getDefaultSharedPreferences(getContext());

        mPopupParent = this;
        mPreviewPopup = new PopupWindow(context);
        mPreviewPopup.setClippingEnabled(false);
        mMiniKeyboardPopup = new PopupWindow(context);
        mMiniKeyboardPopup.setBackgroundDrawable(null);
        mMiniKeyboardPopup.setClippingEnabled(false);

        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        applyStyle(R.style.KeyboardView);

        // With 0.5, the overlay drawn while a popup is open has alpha 127, half-black.
        mBackgroundDimAmount = 0.5f;

        AutoCorrectSettings.loadPrefs();

        // The detector only reports flings; long presses come from MSG_LONGPRESS instead.
        initGestureDetector();
    }

    /**
     * Mini keyboards are recognised by their listener type, which only showPopupKeyboard installs;
     * such views play no sounds and never autocorrect.
     */
    private boolean isMiniKeyboard() {
        return mKeyboardActionListener instanceof MiniKeyboardListener;
    }

    /**
     * Pixels per density-independent pixel, scaling the fling speed threshold and the size of
     * autocorrect dots.
     */
    private float screenDensity() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Builds the code table, creates a fresh SoundPool and loads each slot's down and up sounds,
     * falling back to slot 0 when a slot has none. If slot 0 has no down sound, the pool is
     * released and set to null, which makes playSound do nothing. The early return compares the
     * name by reference.
     */
    public void setSoundTheme(String soundTheme) {
        if (soundTheme == mSoundTheme) {
            return;
        }
        mSoundTheme = soundTheme;

        Resources r = getResources();
        // Index-aligned with SOUND_NAMES; slot 0 holds 0 and is never matched, since playSound
        // starts matching at slot 1 and keyDown/keyUp never pass code 0.
        mSoundCodes = new int[]{0,
                '\n',
                ' ',
                r.getInteger(R.integer.keycode_up),
                r.getInteger(R.integer.keycode_down),
                r.getInteger(R.integer.keycode_left),
                r.getInteger(R.integer.keycode_right),
                r.getInteger(R.integer.keycode_del),
                r.getInteger(R.integer.keycode_shift),
                r.getInteger(R.integer.keycode_mode),};

        // Create a new soundpool, and stop any previously playing sounds.
        if (mSoundPool != null) {
            mSoundPool.release();
        }
        // With one stream, a newly played sound takes over from one still playing, as SoundPool
        // stops an existing stream when maxStreams is reached.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);

        for (int i = 0; i < SOUND_NAMES.length; i++) {
            int downSoundId = getSound(SOUND_NAMES[i] + "_down");
            int upSoundId = getSound(SOUND_NAMES[i] + "_up");

            if (downSoundId != 0) {
                mSoundIDsDown[i] = mSoundPool.load(getContext(), downSoundId, 1);
            } else {
                if (i == 0) {
                    // if we can't find the default sound name, disable sounds
                    mSoundPool.release();
                    mSoundPool = null;
                    return;
                }
                // default to default sound for down and up
                mSoundIDsDown[i] = mSoundIDsDown[0];
            }

            if (upSoundId != 0) {
                mSoundIDsUp[i] = mSoundPool.load(getContext(), upSoundId, 1);
            } else {
                if (i == 0) {
                    // if we can't find the default up sound, disable up sounds
                    mSoundIDsUp[i] = INVALID_SOUND_ID;
                } else {
                    // default to default sound for down and up
                    mSoundIDsUp[i] = mSoundIDsUp[0];
                }
            }
        }
    }

    /**
     * Looks up "<theme>_<name>" among the app's raw resources; getIdentifier returns 0 when no
     * such resource exists, which setSoundTheme treats as missing.
     */
    private int getSound(String soundName) {
        Context context = getContext();
        Resources r = context.getResources();
        return r.getIdentifier(mSoundTheme + "_" + soundName,
                "raw", context.getPackageName());
    }

    /**
     * Plays the slot whose code equals keyCode, or slot 0 when none matches or the matching slot
     * has no sound. For example, a down on '\n' plays mSoundIDsDown[1], while a letter matches no
     * slot and plays mSoundIDsDown[0]. Sounds are skipped when sounds are disabled, the ringer is
     * not in normal mode, or this is a mini keyboard.
     */
    public void playSound(int keyCode, boolean down) {
        if (mSoundPool == null || silentMode() || isMiniKeyboard()) {
            return;
        }

        int soundIDs[];
        int defaultSoundID;
        if (down) {
            soundIDs = mSoundIDsDown;
            defaultSoundID = mSoundIDsDown[0];
        } else {
            soundIDs = mSoundIDsUp;
            defaultSoundID = mSoundIDsUp[0];
        }

        int soundId = defaultSoundID;
        for (int i = 1; i < mSoundCodes.length; i++) {
            if (keyCode == mSoundCodes[i]) {
                int id = soundIDs[i];
                if (id != INVALID_SOUND_ID) {
                    soundId = id;
                    break;
                }
            }
        }

        if (soundId != INVALID_SOUND_ID) {
            mSoundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }

    /**
     * Loads "<theme>_key" as the key background and "<theme>_background" as the view background,
     * then applies a style of the same name if one exists. If either drawable is missing, the
     * recursive call loads the default theme fully, and this call then continues with mVisualTheme
     * already changed to that default.
     */
    public void setVisualTheme(String visualTheme) {
        if (visualTheme == mVisualTheme) {
            return;
        }
        mVisualTheme = visualTheme;

        Context context = getContext();
        Resources r = context.getResources();
        String packageName = context.getPackageName();

        try {
            mKeyBackground = r.getDrawable(r.getIdentifier(mVisualTheme + "_key",
                    "drawable", packageName));
            setBackgroundResource(r.getIdentifier(mVisualTheme + "_background",
                    "drawable", packageName));
        } catch (Resources.NotFoundException e) {
            setVisualTheme(ThemeSettings.getDefaultTheme(context, "visual_theme"));
        }
        int styleId = r.getIdentifier(mVisualTheme, "style",
                packageName);
        if (styleId != 0) {
            applyStyle(styleId);
        }
        invalidateAllKeys();
    }

    /**
     * Clearing the name first defeats the early return in setVisualTheme, so resources and style
     * are applied again under the same name.
     */
    public void reloadVisualTheme() {
        String oldTheme = mVisualTheme;
        mVisualTheme = null;
        setVisualTheme(oldTheme);
    }

    /**
     * Copies the attributes present in the given style into fields; getIndex only visits
     * attributes the style defines, so the others keep their earlier values. A theme style
     * therefore layers on top of the base KeyboardView style applied in the constructor. The
     * attributes are read through App.context rather than the view's own context.
     */
    private void applyStyle(int styleId) {
        LayoutInflater inflate = (LayoutInflater) App.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TypedArray a
                = App.context.obtainStyledAttributes(null,
                R.styleable.KeyboardView, 0, styleId);

        int n = a.getIndexCount();
        int previewLayout = 0;

        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);

            switch (attr) {
                case R.styleable.KeyboardView_verticalCorrection:
                    mVerticalCorrection = a.getDimensionPixelOffset(attr, mVerticalCorrection);
                    break;
                case R.styleable.KeyboardView_keyPreviewLayout:
                    previewLayout = a.getResourceId(attr, previewLayout);
                    break;
                case R.styleable.KeyboardView_keyPreviewOffset:
                    mPreviewOffset = a.getDimensionPixelOffset(attr, mPreviewOffset);
                    break;
                case R.styleable.KeyboardView_keyPreviewHeight:
                    mPreviewHeight = a.getDimensionPixelSize(attr, mPreviewHeight);
                    break;
                case R.styleable.KeyboardView_labelTextSize:
                    mLabelTextSize = a.getDimensionPixelSize(attr, mLabelTextSize);
                    break;
                case R.styleable.KeyboardView_keyTextSize:
                    mKeyTextSize = a.getDimensionPixelSize(attr, mKeyTextSize);
                    // The compound assignment truncates back to int: a 48 px size with a scale of
                    // 1.1 gives 52.8, stored as 52.
                    mKeyTextSize *= sp.getFloat("keytext_scale", 1.0f);
                    break;
                case R.styleable.KeyboardView_keyTextStyle:
                    mKeyTextStyle = a.getInt(attr, mKeyTextStyle);
                    break;
                case R.styleable.KeyboardView_labelTextStyle:
                    mLabelTextStyle = a.getInt(attr, mLabelTextStyle);
                    break;
                case R.styleable.KeyboardView_altTextStyle:
                    mAltTextStyle = a.getInt(attr, mAltTextStyle);
                    break;
                case R.styleable.KeyboardView_keyTextColor:
                    mKeyTextColor = a.getColor(attr, mKeyTextColor);
                    break;
                case R.styleable.KeyboardView_altTextColor:
                    mAltTextColor = a.getColor(attr, mAltTextColor);
                    break;
                case R.styleable.KeyboardView_altTextSize:
                    mAltTextSize = a.getDimensionPixelSize(attr, mAltTextSize);
                    // Scaled the same way as the key text size, truncating to whole pixels.
                    mAltTextSize *= sp.getFloat("altkeytext_scale", 1.0f);
                    break;
                case R.styleable.KeyboardView_popupLayout:
                    mPopupLayout = a.getResourceId(attr, mPopupLayout);
                    break;
                case R.styleable.KeyboardView_shadowColor:
                    mShadowColor = a.getColor(attr, mShadowColor);
                    break;
                case R.styleable.KeyboardView_shadowRadius:
                    mShadowRadius = a.getFloat(attr, mShadowRadius);
                    break;
                case R.styleable.KeyboardView_shadowOffsetX:
                    mShadowOffsetX = a.getDimension(attr, mShadowOffsetX);
                    break;
                case R.styleable.KeyboardView_shadowOffsetY:
                    mShadowOffsetY = a.getDimension(attr, mShadowOffsetY);
                    break;
                case R.styleable.KeyboardView_typeface:
                    mTypeface = a.getInt(attr, mTypeface);
                    break;
            }
        }

        // Special colors start as the normal ones, so a style that sets only keyTextColor also
        // recolors special keys.
        mKeyTextColorSpecial = mKeyTextColor;
        mAltTextColorSpecial = mAltTextColor;

        // Special colors default to the normal ones, so read them after those
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);

            switch (attr) {
                case R.styleable.KeyboardView_keyTextColorSpecial:
                    mKeyTextColorSpecial = a.getColor(attr, mKeyTextColorSpecial);
                    break;
                case R.styleable.KeyboardView_altTextColorSpecial:
                    mAltTextColorSpecial = a.getColor(attr, mAltTextColorSpecial);
                    break;
            }
        }

        a.recycle();

        // The preview is dismissed before its content view may be replaced by a new inflation;
        // without a preview layout in this style, previews are turned off.
        mPreviewPopup.dismiss();
        if (previewLayout != 0) {
            mPreviewView = inflate.inflate(previewLayout, null);
            mPreviewText = (TextView) mPreviewView.findViewById(R.id.text);
            mPreviewTextSizeLarge = (int) mPreviewText.getTextSize();
            mPreviewIcon = (ImageView) mPreviewView.findViewById(R.id.icon);
            mPreviewPopup.setContentView(mPreviewView);
            mPreviewPopup.setBackgroundDrawable(null);
            mShowPreview = true;
        } else {
            mShowPreview = false;
        }
        // Touch events are not delivered to the preview popup, which sits over the keys.
        mPreviewPopup.setTouchable(false);
    }

    private void initGestureDetector() {
        mGestureDetector = new GestureDetector(getContext(),
                new android.view.GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX,
                                           float velocityY) {
                        // Either event may be null when the detector lacks a matching down event;
                        // no swipe is reported then.
                        if (me1 == null || me2 == null) {
                            return false;
                        }

                        if (mPossiblePoly) {
                            return false;
                        }

                        if (mMiniKeyboardOnScreen) {
                            return false;
                        }

                        float deltaX = me2.getX() - me1.getX();
                        float deltaY = me2.getY() - me1.getY();
                        // Swipe thresholds scale with the view: on a 1080 x 600 px view with
                        // density 2.75, a horizontal swipe must travel over 108 px and a vertical
                        // one over 120 px, both at more than 1375 px/s.
                        int hDist = getWidth() / 10;
                        int vDist = getHeight() / 5;
                        float minVelocity = screenDensity() * 500;

                        // Only the dominant direction counts: a horizontal swipe needs horizontal
                        // speed above the minimum and above the vertical speed, and the vertical
                        // branch mirrors this.
                        if (Math.abs(velocityX) > minVelocity && Math.abs(velocityX) > Math.abs(velocityY)) {
                            if (deltaX > hDist) {
                                mKeyboardActionListener.swipeRight();
                                return true;
                            }
                            if (deltaX < -hDist) {
                                mKeyboardActionListener.swipeLeft();
                                return true;
                            }
                        } else if (Math.abs(velocityY) > minVelocity && Math.abs(velocityY) > Math.abs(velocityX)) {
                            if (deltaY > vDist) {
                                mKeyboardActionListener.swipeDown();
                                return true;
                            }
                            if (deltaY < -vDist) {
                                mKeyboardActionListener.swipeUp();
                                return true;
                            }
                        }

                        return false;
                    }
                });
        mGestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * Attaches a keyboard listener to this view. The listener will be called when the user selects keys in
     * the
     * keyboard, among other things.
     *
     * @param listener the KeyboardListener for this view
     */
    public void setOnKeyboardActionListener(KeyboardListener listener) {
        // Replacing the listener also changes isMiniKeyboard, which depends on the listener's
        // type.
        mKeyboardActionListener = listener;
    }

    protected KeyboardListener getOnKeyboardActionListener() {
        return mKeyboardActionListener;
    }

    /**
     * Attaches a keyboard to this view. The keyboard can be switched at any time, and the view will
     * re-layout itself to accommodate the keyboard.
     *
     * @param keyboard the keyboard to display in this view
     */
    public void setKeyboard(Keyboard keyboard) {
        // Releases and hides the preview of the old keyboard's key before the key array is
        // replaced.
        if (mKeyboard != null) {
            showPreview(NOT_A_KEY);
        }
        // Remove any pending messages
        removeMessages();
        mKeyboard = keyboard;
        // The key array is a snapshot; any key index still held in mCurrentKey or a pending
        // message refers to the old keyboard, which is why messages are removed first.
        mKeys = mKeyboard.getKeys().toArray(new Keyboard.Key[0]);
        requestLayout();
        mKeyboardChanged = true;
        invalidateAllKeys();
        // Any gesture in progress is ignored from here until the next down.
        mAbortKey = true;
    }

    /**
     * Returns the current keyboard being displayed by this view.
     *
     * @return the currently attached keyboard
     */
    public Keyboard getKeyboard() {
        return mKeyboard;
    }

    /**
     * Sets whether the keyboard is in the shifted state and requests a redraw.
     *
     * @param shifted whether or not to enable the state
     * @return true if the shifted state changed, false otherwise
     */
    public boolean setShifted(boolean shifted) {
        if (mKeyboard != null && mKeyboard.setShifted(shifted)) {
            invalidateAllKeys();
            return true;
        }
        return false;
    }

    /**
     * Returns the state of the shifted state of the keyboard, if any.
     *
     * @return true if the keyboard is in the shifted state, false otherwise or if no keyboard is attached
     */
    public boolean isShifted() {
        if (mKeyboard != null) {
            return mKeyboard.isShifted();
        }
        return false;
    }

    /**
     * Enables or disables the key feedback popup. This is a popup that shows a magnified version of the
     * depressed key.
     *
     * @param previewEnabled whether or not to enable the key feedback popup
     * @see #isPreviewEnabled()
     */
    public void setPreviewEnabled(boolean previewEnabled) {
        mShowPreview = previewEnabled;
    }

    /**
     * Returns the enabled state of the key feedback popup.
     *
     * @return whether or not the key feedback popup is enabled
     * @see #setPreviewEnabled(boolean)
     */
    public boolean isPreviewEnabled() {
        return mShowPreview;
    }

    /**
     * When shifted, uppercases labels shorter than three characters that start with a lowercase
     * letter: "a" becomes "A" and "ab" becomes "AB", while "abc" is left as is. Locale.US keeps
     * the result independent of the device's default locale. It needs an attached keyboard.
     */
    private String adjustCase(CharSequence label) {
        if (label == null) {
            return null;
        }
        if (mKeyboard.isShifted() && label.length() < 3
                && Character.isLowerCase(label.charAt(0))) {
            return label.toString().toUpperCase(Locale.US);
        }
        return label.toString();
    }

    /**
     * Width is the keyboard width plus padding unless the parent constrains it to less than ten
     * pixels above that: with a keyboard 1080 px wide, no padding and a 1085 px limit, the view
     * takes 1085; with a 1200 px limit it stays 1080. Height is always the keyboard height plus
     * padding.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Round up a little
        if (mKeyboard == null) {
            setMeasuredDimension(getPaddingLeft() + getPaddingRight(), getPaddingTop()
                    + getPaddingBottom());
        } else {
            int width = mKeyboard.getWidth() + getPaddingLeft() + getPaddingRight();
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                    && MeasureSpec.getSize(widthMeasureSpec) < width + 10) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            setMeasuredDimension(width, mKeyboard.getHeight() + getPaddingTop()
                    + getPaddingBottom());
        }
    }

    /**
     * A width change is reported to the listener; any size change drops the bitmap, so the next
     * draw creates one of the new size.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            mKeyboardActionListener.onScreenWidthChanged(w, oldw);
        }

        // Give up on buffer draw, in case of height change, too
        mBuffer = null;
    }

    /**
     * The saved themes are loaded here on the first draw, and later again whenever a name has been
     * cleared. The first-draw callback runs before the keys are painted, and the bitmap is
     * repainted only when something was invalidated or it is missing.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSoundTheme == null) {
            setSoundTheme(ThemeSettings.getCurrentTheme(getContext(), "sound_theme"));
        }
        if (mVisualTheme == null) {
            setVisualTheme(ThemeSettings.getCurrentTheme(getContext(), "visual_theme"));
        }
        if (mFirstDrawCallback != null) {
            mFirstDrawCallback.run();
            mFirstDrawCallback = null;
        }
        if (mDrawPending || mBuffer == null || mKeyboardChanged) {
            onBufferDraw();
        }
        canvas.drawBitmap(mBuffer, 0, 0, null);
    }

    /**
     * The bitmap is recreated only when missing, or when the keyboard changed and the view size
     * differs; for example, a keyboard switch at the same size keeps the bitmap but still repaints
     * every key. Drawing is clipped to mDirtyRect, so only invalidated areas change.
     */
    private void onBufferDraw() {
        if (mBuffer == null || mKeyboardChanged) {
            if (mBuffer == null
                    || (mKeyboardChanged && (mBuffer.getWidth() != getWidth() || mBuffer
                    .getHeight() != getHeight()))) {
                // Make sure our bitmap is at least 1x1
                final int width = Math.max(1, getWidth());
                final int height = Math.max(1, getHeight());
                mBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mBuffer);
            }
            invalidateAllKeys();
            mKeyboardChanged = false;
        }

        mCanvas.save();
        mCanvas.clipRect(mDirtyRect);
        onBufferDrawInner(mCanvas);
        mCanvas.restore();

        mDrawPending = false;
        mDirtyRect.setEmpty();
    }

    /**
     * Paints the keys that fall in the current clip onto the bitmap, then the autocorrect dots and
     * the dim overlay. The clear on the first line honours the clip set by onBufferDraw, so areas
     * outside the dirty region keep their earlier pixels.
     */
    private void onBufferDrawInner(Canvas canvas) {
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        if (mKeyboard == null) {
            return;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(mKeyTextSize);
        // Text height is taken as size minus descent; adding half of it to a y position places the
        // baseline so that the glyphs sit roughly centred on that position.
        float keyTextHeight = paint.getTextSize() - paint.descent();
        paint.setTextSize(mLabelTextSize);
        float labelTextHeight = paint.getTextSize() - paint.descent();
        paint.setTextSize(mAltTextSize);
        float altTextHeight = paint.getTextSize() - paint.descent();
        Rect padding = new Rect(0, 0, 0, 0);

        // Draw all the keys
        final boolean drawSingleKey = mInvalidatedKey != null
                && canvas.getClipBounds(mClipRegion)
                && mInvalidatedKey.x + getPaddingLeft() - 1 <= mClipRegion.left
                && mInvalidatedKey.y + getPaddingTop() - 1 <= mClipRegion.top
                && mInvalidatedKey.x + mInvalidatedKey.width + getPaddingLeft() + 1 >= mClipRegion.right
                && mInvalidatedKey.y + mInvalidatedKey.height + getPaddingTop() + 1 >= mClipRegion.bottom;

        String hiddenAlternates = App.context.getString(R.string.hidden_alternates);
        String unhiddenAlternates = App.context.getString(R.string.unhidden_alternates);

        // When the clip lies within the invalidated key give or take one pixel, only that key is
        // drawn; otherwise every key is drawn, because the clip may span several keys.
        for (int i = 0; i < mKeys.length; i++) {
            final Keyboard.Key key = mKeys[i];
            if (drawSingleKey && mInvalidatedKey != key) {
                continue;
            }
            int[] drawableState = key.getCurrentDrawableState();
            // Keys marked special use the special text colors read in applyStyle's second pass.
            int keyTextColor = (key.isSpecial() ? mKeyTextColorSpecial : mKeyTextColor);
            int altTextColor = (key.isSpecial() ? mAltTextColorSpecial : mAltTextColor);
            mKeyBackground.setState(drawableState);

            // Switch the character to uppercase if shift is pressed
            String label = adjustCase(key.label);

            mKeyBackground.getPadding(padding);

            final Rect bounds = mKeyBackground.getBounds();
            // The background bounds are only reset when the key size differs from the last key
            // drawn, which is common within a row of equal keys.
            if (key.width != bounds.right
                    || key.height != bounds.bottom) {
                mKeyBackground.setBounds(0, 0, Math.round(key.width), Math.round(key.height));
            }
            // Drawing happens in key-local coordinates from here; the translate at the end of the
            // loop undoes this and the padding shift below.
            canvas.translate(getPaddingLeft() + key.x, getPaddingTop() + key.y);
            mKeyBackground.draw(canvas);

            canvas.translate(padding.left, padding.top);
            float width = key.width - padding.left - padding.right;
            float height = key.height - padding.top - padding.bottom;

            String mainLabel = null;
            String alt1Label = null;
            String alt2Label = null;

            KeyLayout keyLayout = null;

            if (label != null) {
                boolean includeAlt = true;

                // Labels of more than one code point take the whole key unless the key has a popup
                // icon, so no alternates are drawn next to them.
                if (label.codePointCount(0, label.length()) > 1 && key.popupIcon == null) {
                    includeAlt = false;
                }
                keyLayout = new KeyLayout(width, height, includeAlt);

                float textHeight;

                // Multi-character labels of keys without output text use the smaller label size
                // and style; single characters and text keys use the key text size.
                if (label.codePointCount(0, label.length()) > 1 && key.text == null) {
                    paint.setTextSize(mLabelTextSize);
                    paint.setTypeface(Typeface.create(getTypeface(mTypeface), mLabelTextStyle));
                    textHeight = labelTextHeight;
                } else {
                    paint.setTextSize(mKeyTextSize);
                    paint.setTypeface(Typeface.create(getTypeface(mTypeface), mKeyTextStyle));
                    textHeight = keyTextHeight;
                }

                mainLabel = label;

                paint.setColor(keyTextColor);
                paint.setShadowLayer(mShadowRadius, mShadowOffsetX, mShadowOffsetY, mShadowColor);
                canvas.drawText(mainLabel, keyLayout.mainX, keyLayout.mainY + textHeight / 2, paint);
                paint.setShadowLayer(0, 0, 0, 0);

                // Picks up to two popup characters to hint on the key: those listed as unhidden
                // alternates, or those that are neither letters nor listed as hidden. For example,
                // with no lists in play, popup characters "é1!" show "1" and "!".
                if (keyLayout.includeAlt && !TextUtils.isEmpty(key.popupCharacters)) {
                    for (int j = 0; j < key.popupCharacters.length(); j++) {
                        String alt = String.valueOf(key.popupCharacters.charAt(j));

                        if (unhiddenAlternates.contains(alt)
                                || (!hiddenAlternates.contains(alt) && !Character.isLetter(alt.charAt(0)))) {
                            if (alt1Label == null) {
                                alt1Label = alt;
                            } else {
                                alt2Label = alt;
                                break;
                            }
                        }
                    }

                    // When the key has popup characters but none qualifies for display, "..."
                    // tells the user that a long press still offers choices.
                    if (alt1Label == null) {
                        alt1Label = "...";
                    }
                }
            } else if (key.icon != null) {
                // The return key keeps room for an alternate and shows ":-)" in it; other icon
                // keys centre the icon.
                if (key.codes != null && key.codes[0] == '\n') {
                    keyLayout = new KeyLayout(width, height, true);
                    alt1Label = ":-)";
                } else {
                    keyLayout = new KeyLayout(width, height, false);
                }

                // The icon is tinted to the key's text color, so icons match the labels in every
                // theme.
                key.icon.setColorFilter(colorShiftFilter(keyTextColor));
                float iconX = keyLayout.mainX - key.icon.getIntrinsicWidth() / 2;
                float iconY = keyLayout.mainY - key.icon.getIntrinsicHeight() / 2;
                canvas.translate(iconX, iconY);
                key.icon.setBounds(0, 0, key.icon.getIntrinsicWidth(), key.icon.getIntrinsicHeight());
                key.icon.draw(canvas);
                canvas.translate(-iconX, -iconY);
            }

            // Two alternates use the two alternate positions of KeyLayout; a single one is centred
            // in the alternate area.
            if (alt1Label != null) {
                paint.setColor(altTextColor);
                paint.setTextSize(mAltTextSize);
                paint.setTypeface(Typeface.create(getTypeface(mTypeface), mAltTextStyle));

                if (alt2Label != null) {
                    canvas.drawText(alt1Label, keyLayout.alt1X, keyLayout.alt1Y + altTextHeight / 2, paint);
                    canvas.drawText(alt2Label, keyLayout.alt2X, keyLayout.alt2Y + altTextHeight / 2, paint);

                } else {
                    canvas.drawText(alt1Label, keyLayout.altCX, keyLayout.altCY + altTextHeight / 2, paint);
                }
            }

            // The popup icon shown depends on speechEnabled and sits in the alternate area, tinted
            // with the alternate text color.
            if (key.popupIcon != null) {
                Drawable popupIcon;
                if (speechEnabled) {
                    popupIcon = key.popupIcon;
                } else {
                    popupIcon = key.popupIconAlt;
                }
                KeyLayout popupLayout = new KeyLayout(width, height, true);
                popupIcon.setColorFilter(colorShiftFilter(altTextColor));
                float iconX = popupLayout.altCX - popupIcon.getIntrinsicWidth() / 2;
                float iconY = popupLayout.altCY - popupIcon.getIntrinsicHeight() / 2;
                canvas.translate(iconX, iconY);
                popupIcon.setBounds(0, 0, popupIcon.getIntrinsicWidth(), popupIcon.getIntrinsicHeight());
                popupIcon.draw(canvas);
                canvas.translate(-iconX, -iconY);
            }

            canvas.translate(-key.x - getPaddingLeft() - padding.left,
                    -key.y - getPaddingTop() - padding.top);
        }
        // Clearing the key after any draw makes the next full-view invalidation redraw all keys.
        mInvalidatedKey = null;

        if (mAutoCorrectVisible && mAutoCorrectPoints != null) {
            float dp = screenDensity();
            // Green with per-point alpha from the weight: a point of weight 0.5 is drawn at alpha
            // 127, a point of weight 1 fully opaque.
            paint.setColor(0x00FF00);
            for (AutoCorrect.Point point : mAutoCorrectPoints) {
                paint.setAlpha((int) (point.weight * 255));
                canvas.drawCircle(point.x, point.y, 1.5f * dp, paint);
            }
        }

        if (mMiniKeyboardOnScreen) {
            // The dim amount becomes the alpha byte of black: 0.5 times 255 is 127.5, truncated to
            // 127, giving 0x7F000000.
            paint.setColor(0x00000000 | (((int) (mBackgroundDimAmount * 0xFF)) << 24));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }

    /**
     * Marks the keyboard as changed so the next draw repaints every key with the chosen popup
     * icon.
     */
    public void setSpeechEnabled(boolean speechEnabled) {
        this.speechEnabled = speechEnabled;
        mKeyboardChanged = true;
        invalidateAllKeys();
    }

    /**
     * The matrix ignores the source RGB and outputs the given color, keeping the source alpha
     * scaled by the alpha of mKeyTextColor. For example, with 0xFF336699 and an opaque key text
     * color, every opaque pixel becomes 0x336699 and transparent pixels stay transparent.
     */
    private ColorFilter colorShiftFilter(int color) {
        return new ColorMatrixColorFilter(new float[]{
                0f, 0f, 0f, 0f, Color.red(color),
                0f, 0f, 0f, 0f, Color.green(color),
                0f, 0f, 0f, 0f, Color.blue(color),
                0f, 0f, 0f, Color.alpha(mKeyTextColor) / 255f, 0f
        });
    }

    private Typeface getTypeface(int typefaceId) {
        switch (typefaceId) {
            case SANS:
                return Typeface.SANS_SERIF;
            case SERIF:
                return Typeface.SERIF;
            case MONO:
                return Typeface.MONOSPACE;
            default:
                return Typeface.DEFAULT;
        }
    }

    /**
     * AutoCorrect callback: returns the array index of the first key whose rectangle holds the
     * point, or Integer.MAX_VALUE when none does. Coordinates are relative to the keys, without
     * padding, as onModifiedTouchEvent passes them after subtracting it.
     */
    @Override
    public int getKeyCode(float x, float y) {
        for (int i = 0; i < mKeys.length; i++) {
            Keyboard.Key key = mKeys[i];
            if (x >= key.x && x < key.x + key.width &&
                    y >= key.y && y < key.y + key.height) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * AutoCorrect callback taking a key index: false for out-of-range indexes, including the
     * Integer.MAX_VALUE returned for misses, and for every key of a mini keyboard; true only for
     * keys whose first code is a letter.
     */
    @Override
    public boolean isAutoCorrectable(int code) {
        if (code < 0 || code >= mKeys.length) {
            return false;
        } else if (isMiniKeyboard()) {
            return false;
        } else {
            Keyboard.Key key = mKeys[code];
            return key.codes != null && Character.isLetter(key.codes[0]);
        }
    }

    /**
     * Sends the key for the first option in the list, which holds key indexes. A key with output
     * text sends that text and a release with code 0. Other keys have all options converted to
     * codes and go out according to the KeyMode rules. An empty list, or a first option of
     * NOT_A_KEY, sends nothing.
     */
    private void sendKeyPress(List<AutoCorrect.KeyOption> keyOptions, KeyMode keyMode) {
        if (keyOptions.isEmpty()) {
            return;
        }
        int primaryIndex = keyOptions.get(0).code;
        if (primaryIndex == NOT_A_KEY) {
            return;
        }
        Keyboard.Key key = mKeys[primaryIndex];
        if (key.text != null) {
            mKeyboardActionListener.onText(key.text);
            mKeyboardActionListener.onRelease(0);
        } else {
            List<AutoCorrect.KeyOption> codeOptions = indexesToCodes(keyOptions);
            if (keyMode != KeyMode.REPEAT_UP) {
                mKeyboardActionListener.onKey(codeOptions);
            }
            if (keyMode != KeyMode.REPEAT) {
                // The release uses the first option's code, which is 0 for keys without codes;
                // keyUp ignores 0.
                int keyCode = codeOptions.get(0).code;
                keyUp(keyCode);
            }
        }
    }

    /**
     * Builds a new list with each key index replaced by that key's first code, keeping each
     * probability.
     */
    private List<AutoCorrect.KeyOption> indexesToCodes(List<AutoCorrect.KeyOption> keyOptions) {
        List<AutoCorrect.KeyOption> result = new ArrayList<>();
        for (AutoCorrect.KeyOption keyOption : keyOptions) {
            result.add(new AutoCorrect.KeyOption(indexToCode(keyOption.code), keyOption.prob));
        }
        return result;
    }

    /**
     * Returns 0 for NOT_A_KEY and for keys without codes, so that keyDown and keyUp skip them.
     */
    private int indexToCode(int index) {
        if (index == NOT_A_KEY) {
            return 0;
        } else {
            Keyboard.Key key = mKeys[index];
            if (key.codes != null) {
                return key.codes[0];
            } else {
                return 0;
            }
        }
    }

    /**
     * Moves the pressed state from the previous key to keyIndex and redraws both keys. If previews
     * are on, it shows the new key or, when no key remains, schedules the popup's removal after
     * DELAY_AFTER_PREVIEW. Passing the current key again changes nothing.
     */
    private void showPreview(int keyIndex) {
        int oldKeyIndex = mCurrentKeyIndex;
        mCurrentKeyIndex = keyIndex;
        // Release the old key and press the new key
        final Keyboard.Key[] keys = mKeys;
        if (oldKeyIndex != mCurrentKeyIndex) {
            if (oldKeyIndex != NOT_A_KEY && keys.length > oldKeyIndex) {
                // Keys are only touched while the index fits mKeys, because mCurrentKeyIndex may
                // refer to a larger keyboard that was replaced.
                keys[oldKeyIndex].onReleased(keyIndex == NOT_A_KEY);
                invalidateKey(oldKeyIndex);
            }
            if (mCurrentKeyIndex != NOT_A_KEY && keys.length > mCurrentKeyIndex) {
                keys[mCurrentKeyIndex].onPressed();
                invalidateKey(mCurrentKeyIndex);
            }
        }
        // If key changed and preview is on ...
        if (oldKeyIndex != mCurrentKeyIndex && mShowPreview) {
            // A preview still queued for an earlier key must not appear after this change.
            mHandler.removeMessages(MSG_SHOW_PREVIEW);
            if (mPreviewPopup.isShowing()) {
                if (keyIndex == NOT_A_KEY) {
                    // Hide shortly, since there's nothing to show
                    Message msg = mHandler.obtainMessage(MSG_REMOVE_PREVIEW);
                    mHandler.sendMessageDelayed(msg, DELAY_AFTER_PREVIEW);
                }
            }
            if (keyIndex != NOT_A_KEY) {
                showKey(keyIndex);
            }
        }
    }

    /**
     * Fills the preview with the key's icon or label, sizes it and places it above the key. Any
     * pending removal is cancelled first, so moving between keys keeps the same popup showing.
     */
    private void showKey(int keyIndex) {
        if (keyIndex < 0 || keyIndex >= mKeys.length) {
            return;
        }
        mHandler.removeMessages(MSG_REMOVE_PREVIEW);

        final Keyboard.Key key = mKeys[keyIndex];
        if (key.icon != null) {
            mPreviewText.setVisibility(View.GONE);
            mPreviewIcon.setVisibility(View.VISIBLE);
            // A mutated copy of the icon is tinted, so the key's own drawable keeps its filter.
            Drawable icon = key.icon.getConstantState().newDrawable().mutate();
            icon.setColorFilter(colorShiftFilter(getResources().getColor(R.color.previewTextColor)));
            mPreviewIcon.setImageDrawable(icon);
        } else {
            mPreviewIcon.setVisibility(View.GONE);
            mPreviewText.setVisibility(View.VISIBLE);
            mPreviewText.setText(adjustCase(key.label));
            // Multi-character labels use the key text size in bold; single characters use the
            // layout's larger preview size and the theme typeface.
            if (key.label.length() > 1) {
                mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mKeyTextSize);
                mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mPreviewTextSizeLarge);
                mPreviewText.setTypeface(getTypeface(mTypeface));
            }
        }
        mPreviewView.getBackground().setState(key.popupCharacters != null ? LONG_PRESSABLE_STATE_SET
                : EMPTY_STATE_SET);
        mPreviewView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The popup is at least as wide as the key plus the preview's horizontal padding, so its
        // content lines up over the key.
        int popupWidth = Math.max(mPreviewView.getMeasuredWidth(), Math.round(key.width
                + mPreviewView.getPaddingLeft() + mPreviewView.getPaddingRight()));
        final int popupHeight = mPreviewHeight;
        ViewGroup.LayoutParams lp = mPreviewView.getLayoutParams();

        if (lp != null) {
            lp.width = popupWidth;
            lp.height = popupHeight;
        }

        int screenLocation[] = new int[2];
        int windowLocation[] = new int[2];
        int popupParentScreenLocation[] = new int[2];
        int popupParentWindowLocation[] = new int[2];

        getLocationOnScreen(screenLocation);
        getLocationInWindow(windowLocation);
        mPopupParent.getLocationOnScreen(popupParentScreenLocation);
        mPopupParent.getLocationInWindow(popupParentWindowLocation);

        // Screen position of the key's left edge, less the preview padding and less the offset
        // between the parent's window and the screen, gives the window coordinate showAtLocation
        // expects. The y value puts the popup's bottom at the key's top, shifted by
        // mPreviewOffset.
        int popupX = screenLocation[0] + getPaddingLeft() + Math.round(key.x) - mPreviewView.getPaddingLeft()
                - (popupParentScreenLocation[0] - popupParentWindowLocation[0]);
        int popupY = screenLocation[1] + getPaddingTop() + Math.round(key.y) - popupHeight + mPreviewOffset
                - (popupParentScreenLocation[1] - popupParentWindowLocation[1]);
        // No preview for space, while autocorrect points are shown, or when show_keypress is off.
        // Keys defined by keyOutputText have no codes.
        if (sp.getBoolean("show_keypress", true) && !mAutoCorrectVisible
                && (key.codes == null || key.codes[0] != ' ')) {
            // A showing popup is moved and resized in place; otherwise it is sized and shown.
            if (mPreviewPopup.isShowing()) {
                mPreviewPopup.update(popupX, popupY, popupWidth, popupHeight);
            } else {
                mPreviewPopup.setWidth(popupWidth);
                mPreviewPopup.setHeight(popupHeight);
                mPreviewPopup.showAtLocation(mPopupParent, Gravity.NO_GRAVITY, popupX, popupY);
            }
        }
    }

    /**
     * Marks the whole view dirty; the repaint happens on the next onDraw.
     */
    public void invalidateAllKeys() {
        mDirtyRect.union(0, 0, getWidth(), getHeight());
        mDrawPending = true;
        invalidate();
    }

    /**
     * Invalidates a key so that it will be redrawn on the next repaint. Use this method if only one key
     * is changing it's content. Any changes that affect the position or size of the key may not be
     * honored.
     *
     * @param keyIndex the index of the key in the attached {@link Keyboard}.
     * @see #invalidateAllKeys
     */
    public void invalidateKey(int keyIndex) {
        // Marks one key's rectangle, including padding, dirty and records the key so the next
        // buffer draw can paint that key alone. Out-of-range indexes, such as NOT_A_KEY, are
        // ignored.
        if (mKeys == null) {
            return;
        }
        if (keyIndex < 0 || keyIndex >= mKeys.length) {
            return;
        }
        final Keyboard.Key key = mKeys[keyIndex];
        mInvalidatedKey = key;
        int left = Math.round(key.x) + getPaddingLeft();
        int top = Math.round(key.y) + getPaddingTop();
        int right = Math.round(key.x + key.width) + getPaddingLeft();
        int bottom = Math.round(key.y + key.height) + getPaddingTop();
        mDirtyRect.union(left, top, right, bottom);
        mDrawPending = true;
        invalidate(left, top, right, bottom);
    }

    /**
     * Runs when MSG_LONGPRESS fires. It opens the current key's popup unless the style gave no
     * popup layout, no key is current, or autocorrect points are shown. On success the rest of the
     * press is aborted, so lifting the finger sends no key, and the preview is hidden.
     */
    private boolean openPopupIfRequired(MotionEvent me) {
        // Check if we have a popup layout specified first.
        if (mPopupLayout == 0) {
            return false;
        }

        if (mCurrentKey < 0 || mCurrentKey >= mKeys.length) {
            return false;
        }

        boolean result = false;
        if (!mAutoCorrectVisible) {
            result = onLongPress(mKeys[mCurrentKey], me);
            if (result) {
                mAbortKey = true;
                showPreview(NOT_A_KEY);
            }
        }
        return result;
    }

    /**
     * Called when a key is long pressed. By default this will open any popup keyboard associated
     * with this key through the attributes popupLayout and popupCharacters.
     *
     * @param key the key that was long pressed
     * @param me  the MotionEvent that triggered the long press
     * @return true if the long press is handled, false otherwise. Subclasses should call the
     * method on the base class if the subclass doesn't wish to handle the call.
     */
    protected boolean onLongPress(Keyboard.Key key, MotionEvent me) {
        // Opens the popup mini keyboard for a key that defines one, in upper case when shifted,
        // and places it above the key. Keys without a popup keyboard return false.
        if (key.popupKeyboard == 0) return false;

        String popupCharacters = key.popupCharacters;

        if (isShifted() && popupCharacters != null) {
            StringBuilder sb = new StringBuilder();
            for (char c : popupCharacters.toCharArray()) {
                sb.append(Character.toUpperCase(c));
            }
            popupCharacters = sb.toString();
        }

        // Keys in the right half get a right-aligned popup whose right edge lines up with the
        // key's right edge; others line up on the left edge.
        boolean rightAlign = key.x > getWidth() / 2;
        boolean holdAndSlide = (popupCharacters == null
                || (popupCharacters.codePointCount(0, popupCharacters.length()) <= POPUP_MAX_SLIDE_CHARS));
        showPopupKeyboard(this, key.popupKeyboard, popupCharacters, holdAndSlide, rightAlign);
        final View contentView = mMiniKeyboardPopup.getContentView();
        int[] location = new int[2];
        getLocationInWindow(location);

        // For a left-aligned popup, x is the view's window position plus padding plus the key's x,
        // less the popup content's left padding; for example 0 + 0 + 300 − 12 = 288. Right
        // alignment uses the key's right edge minus the popup width instead. y places the popup's
        // bottom at the key's top.
        float x = location[0] + getPaddingLeft() + (rightAlign ?
                (key.x + key.width) - mMiniKeyboardPopup.getWidth() + contentView.getPaddingRight()
                :
                key.x - contentView.getPaddingLeft());

        float y = location[1] + getPaddingTop() + key.y - contentView.getMeasuredHeight();

        // showPopupKeyboard already showed the popup at bottom centre, so it is dismissed and
        // shown again at the computed spot.
        mMiniKeyboardPopup.dismiss();
        mMiniKeyboardPopup.showAtLocation(mPopupParent, Gravity.NO_GRAVITY, Math.round(x), Math.round(y));

        if (mMiniKeyboardHoldAndSlide) {
            final float eventX = me.getX();
            final float eventY = me.getY();
            // onTouchEvent here is this parent view's method; the synthetic move goes through the
            // hold-and-slide path, which translates it onto the mini keyboard, so the key under
            // the finger is selected at once.
            mMiniKeyboardView.mFirstDrawCallback = new Runnable() {
                @Override
                public void run() {
                    // Feed a move event so the popup keyboard picks up the finger position
                    MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, eventX, eventY, 0);
                    onTouchEvent(event);
                }
            };
        }

        return true;
    }

    /**
     * Inflates the popup layout, configures the KeyboardView inside it as a mini keyboard built
     * from the given layout and characters, measures it and shows it. It then marks the popup on
     * screen and redraws this view with the dim overlay. Callers that need a precise position must
     * move the popup afterwards, as onLongPress does.
     */
    public void showPopupKeyboard(View popupParent, int popupKeyboard, String popupCharacters, boolean holdAndSlide, boolean rightAlign) {
        LayoutInflater inflate =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupKeyboardView = inflate.inflate(mPopupLayout, null);
        mMiniKeyboardView
                = (KeyboardView) popupKeyboardView.findViewById(R.id.keyboardView);
        mMiniKeyboardView.mPopupParent = popupParent;

        // Mini keyboards play no sounds of their own; presses on them reach keyDown and keyUp of
        // this view through MiniKeyboardListener.
        mMiniKeyboardView.setSoundTheme("nosound");
        mMiniKeyboardView.setVisualTheme(mVisualTheme);

        // Route mini keyboard events back through this view.
        mMiniKeyboardView.setOnKeyboardActionListener(new MiniKeyboardListener());
        // Sliding onto the popup: no preview and no vertical correction
        if (holdAndSlide) {
            // In hold-and-slide mode touches arrive already shifted by this view, so the mini
            // keyboard must not add its own vertical correction.
            mMiniKeyboardView.setPreviewEnabled(false);
            mMiniKeyboardView.mVerticalCorrection = 0;
        }

        Keyboard keyboard = new Keyboard(getContext(), popupKeyboard, popupCharacters, -1, rightAlign,
                popupKeyboardView.getPaddingLeft() + popupKeyboardView.getPaddingRight());

        mMiniKeyboardView.setKeyboard(keyboard);
        // setKeyboard set the abort flag; clearing it lets the mini keyboard accept forwarded
        // moves and releases that never had a down of their own.
        mMiniKeyboardView.mAbortKey = false;

        mMiniKeyboardPopup.setContentView(popupKeyboardView);
        popupKeyboardView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        mMiniKeyboardPopup.setWidth(popupKeyboardView.getMeasuredWidth());
        mMiniKeyboardPopup.setHeight(popupKeyboardView.getMeasuredHeight());
        mMiniKeyboardPopup.showAtLocation(popupParent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        mMiniKeyboardOnScreen = true;
        mMiniKeyboardHoldAndSlide = holdAndSlide;

        invalidateAllKeys();
    }

    /**
     * Hides the popup and removes the dim overlay; it does nothing when no popup is showing.
     */
    private void dismissPopupKeyboard() {
        if (mMiniKeyboardPopup.isShowing()) {
            mMiniKeyboardPopup.dismiss();
            mMiniKeyboardOnScreen = false;
            invalidateAllKeys();
        }
    }

    /**
     * Folds multi-pointer touches into a single-pointer stream. When a second finger lands, the
     * first finger gets a synthetic up at its last position, sent with the possible-poly flag.
     * When fingers drop to one, a synthetic down starts a press for the remaining finger, followed
     * by the real up if this event is one. Moves with two or more fingers are ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Convert multi-pointer up/down events to single up/down events to
        // deal with the typical multi-pointer behavior of two-thumb typing
        final int pointerCount = me.getPointerCount();
        final int action = me.getAction();
        final long now = me.getEventTime();
        boolean result = false;
        if (pointerCount != mOldPointerCount) {
            if (pointerCount == 1) {
                // Send a down event for the latest pointer
                MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, me.getX(),
                        me.getY(), me.getMetaState());
                result = onModifiedTouchEvent(down, false);
                down.recycle();
                // If it's an up action, then deliver the up as well.
                if (action == MotionEvent.ACTION_UP) {
                    result = onModifiedTouchEvent(me, true);
                }
            } else {
                // Send an up event for the last pointer
                MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, mOldPointerX,
                        mOldPointerY, me.getMetaState());
                result = onModifiedTouchEvent(up, true);
                up.recycle();
            }
        } else {
            if (pointerCount == 1) {
                result = onModifiedTouchEvent(me, false);
                mOldPointerX = me.getX();
                mOldPointerY = me.getY();
            } else {
                // Don't do anything when 2 pointers are down and moving.
                result = true;
            }
        }
        mOldPointerCount = pointerCount;
        return result;
    }

    /**
     * Handles one single-pointer event. The checks run in this order: abort, fling, hold-and-slide
     * forwarding, popup blocking; only then is the point turned into key options and acted on.
     * Returning true consumes the event, and false is returned only for an up with no current key.
     */
    private boolean onModifiedTouchEvent(MotionEvent me, boolean possiblePoly) {
        int action = me.getAction();
        long eventTime = me.getEventTime();
        mPossiblePoly = possiblePoly;

        // After an abort, only a down or cancel restarts handling, unless a popup is open, whose
        // hold-and-slide touches must still pass.
        if (mAbortKey
                && action != MotionEvent.ACTION_DOWN
                && action != MotionEvent.ACTION_CANCEL
                && !mMiniKeyboardOnScreen) {
            return true;
        }

        // A fling ends the press: the preview is hidden and pending repeats and long presses are
        // dropped, so no key is sent for the gesture.
        if (mGestureDetector.onTouchEvent(me)) {
            showPreview(NOT_A_KEY);
            mHandler.removeMessages(MSG_REPEAT);
            mHandler.removeMessages(MSG_LONGPRESS);
            mRepeating = false;
            return true;
        }

        // Needs to be handled before any other action
        if (mMiniKeyboardOnScreen && mMiniKeyboardHoldAndSlide && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
            // The point is lifted by one key height, then moved from this view's screen position
            // to the mini keyboard's. A point that lands less than one key size outside the
            // popup's padded area is clamped onto its edge; farther points pass unchanged.
            me.offsetLocation(0, -mKeys[mCurrentKey].height);
            int screenLocation[] = new int[2];
            int miniKeyboardLocation[] = new int[2];
            getLocationOnScreen(screenLocation);
            mMiniKeyboardView.getLocationOnScreen(miniKeyboardLocation);
            me.offsetLocation(
                    screenLocation[0] - miniKeyboardLocation[0],
                    screenLocation[1] - miniKeyboardLocation[1]
            );
            float keyWidth = mKeyboard.getKeyWidth();
            float keyHeight = mKeyboard.getKeyHeight();
            float minX = mMiniKeyboardView.getPaddingLeft() + 1;
            float maxX = mMiniKeyboardView.getWidth() - mMiniKeyboardView.getPaddingRight() - 1;
            float minY = mMiniKeyboardView.getPaddingTop() + 1;
            float maxY = mMiniKeyboardView.getHeight() - mMiniKeyboardView.getPaddingBottom() - 1;
            if (me.getX() < minX && me.getX() + keyWidth >= minX) {
                me.setLocation(minX, me.getY());
            } else if (me.getX() > maxX && me.getX() - keyWidth <= maxX) {
                me.setLocation(maxX, me.getY());
            }
            if (me.getY() < minY && me.getY() + keyHeight >= minY) {
                me.setLocation(me.getX(), minY);
            } else if (me.getY() > maxY && me.getY() - keyHeight <= maxY) {
                me.setLocation(me.getX(), maxY);
            }
            // If the mini keyboard does not consume the event, for example an up after its own key
            // tracking lost the key, handling continues as a cancel, which dismisses the popup.
            if (mMiniKeyboardView.onTouchEvent(me)) {
                return true;
            }
            action = MotionEvent.ACTION_CANCEL;
        }

        // A release with no key tracked is not consumed.
        if (mCurrentKey == NOT_A_KEY && action == MotionEvent.ACTION_UP) {
            return false;
        }

        // Ignore touches on this view while the popup keyboard is shown
        if (mMiniKeyboardOnScreen && action != MotionEvent.ACTION_CANCEL) {
            return true;
        }

        float touchX = me.getX() - getPaddingLeft();
        // Touch coordinates become key-relative by removing padding, and the vertical correction
        // shifts the point by its value, so the hit lands that many pixels lower.
        float touchY = me.getY() - getPaddingTop() + mVerticalCorrection;

        // Autocorrect processing
        List<AutoCorrect.KeyOption> keyOptions = autoCorrect(touchX, touchY);

        // Realize which key is actually the highest probability
        AutoCorrect.KeyOption primaryKeyOption = new AutoCorrect.KeyOption(NOT_A_KEY, 0);
        // The primary option is the one with the highest probability; on ties the first in the
        // list wins, and if every probability is 0 or the list is empty it stays NOT_A_KEY.
        for (AutoCorrect.KeyOption keyOption : keyOptions) {
            if (keyOption.prob > primaryKeyOption.prob) {
                primaryKeyOption = keyOption;
            }
        }

        int longPressDelay = (int) App.prefs.getFloat("long_press_delay", DEFAULT_LONG_PRESS_DELAY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A down clears the abort flag and the debounce history, then presses the primary
                // key, plays its down sound and shows its preview.
                mAbortKey = false;

                mLastCodeX = touchX;
                mLastCodeY = touchY;
                mLastKeyTime = 0;
                mCurrentKeyTime = 0;
                mLastKey = NOT_A_KEY;
                mCurrentKey = primaryKeyOption.code;
                mDownTime = me.getEventTime();
                mLastMoveTime = mDownTime;
                keyDown(indexToCode(primaryKeyOption.code));
                if (mCurrentKey != NOT_A_KEY) {
                    // A repeatable key fires once at once, then MSG_REPEAT repeats it after the
                    // long-press delay and every REPEAT_INTERVAL after that; other keys schedule a
                    // long press instead.
                    if (mKeys[mCurrentKey].repeatable) {
                        mRepeating = true;
                        Message repeatMsg = mHandler.obtainMessage(MSG_REPEAT);
                        mHandler.sendMessageDelayed(repeatMsg, longPressDelay);
                        repeatKey(mCurrentKey);
                    } else {
                        // The handler gets a copy of this MotionEvent, which the caller may
                        // recycle; openPopupIfRequired later passes it to onLongPress.
                        Message longPressMsg = mHandler.obtainMessage(MSG_LONGPRESS, MotionEvent.obtain(me));
                        mHandler.sendMessageDelayed(longPressMsg, longPressDelay);
                    }
                }
                showPreview(primaryKeyOption.code);
                break;

            case MotionEvent.ACTION_MOVE:
                boolean continueLongPress = false;
                // While repeating, the current key is frozen; otherwise the time spent per key is
                // added up for the debounce, and the long-press timer restarts whenever the key
                // under the finger changes.
                if (!mRepeating) {
                    // Moving off all keys drops the current key, so a release there sends nothing.
                    if (primaryKeyOption.code == NOT_A_KEY) {
                        mCurrentKey = primaryKeyOption.code;
                    } else {
                        if (mCurrentKey == NOT_A_KEY) {
                            mCurrentKey = primaryKeyOption.code;
                            mCurrentKeyTime = eventTime - mDownTime;
                        } else if (primaryKeyOption.code == mCurrentKey) {
                            mCurrentKeyTime += eventTime - mLastMoveTime;
                            continueLongPress = true;
                        } else {
                            // On a key change, the previous key's total time and its last touch
                            // point are kept for the release debounce.
                            mLastKey = mCurrentKey;
                            mLastCodeX = mLastX;
                            mLastCodeY = mLastY;
                            mLastKeyTime = mCurrentKeyTime + eventTime - mLastMoveTime;
                            mCurrentKey = primaryKeyOption.code;
                            mCurrentKeyTime = 0;
                        }
                    }

                    if (!continueLongPress) {
                        // Cancel old longpress
                        mHandler.removeMessages(MSG_LONGPRESS);

                        // Start a new longpress if key has changed
                        if (primaryKeyOption.code != NOT_A_KEY) {
                            Message longPressMsg = mHandler.obtainMessage(MSG_LONGPRESS, MotionEvent.obtain(me));
                            mHandler.sendMessageDelayed(longPressMsg, longPressDelay);
                        }
                    }
                }
                showPreview(mCurrentKey);
                mLastMoveTime = eventTime;
                break;

            // A release stops pending messages, adds the final time to the current key, applies
            // the debounce, hides the preview and, unless a popup is open or the press was
            // aborted, sends the key options computed for the release point.
            case MotionEvent.ACTION_UP:
                removeMessages();
                if (primaryKeyOption.code == mCurrentKey) {
                    mCurrentKeyTime += eventTime - mLastMoveTime;
                } else {
                    mLastKey = mCurrentKey;
                    mLastKeyTime = mCurrentKeyTime + eventTime - mLastMoveTime;
                    mCurrentKey = primaryKeyOption.code;
                    mCurrentKeyTime = 0;
                }
                // Debounce example: 300 ms on one key then 40 ms on its neighbour when the finger
                // lifts gives 40 < 300 and 40 < 70, so mCurrentKey and the recorded touch point
                // revert to the first key's values.
                if (mCurrentKeyTime < mLastKeyTime && mCurrentKeyTime < DEBOUNCE_TIME
                        && mLastKey != NOT_A_KEY) {
                    mCurrentKey = mLastKey;
                    touchX = mLastCodeX;
                    touchY = mLastCodeY;
                }
                showPreview(NOT_A_KEY);
                if (!mMiniKeyboardOnScreen && !mAbortKey) {
                    sendKeyPress(keyOptions, mRepeating ? KeyMode.REPEAT_UP : KeyMode.NORMAL_UP);
                }
                invalidateKey(primaryKeyOption.code);
                mRepeating = false;
                break;

            // A cancel drops pending work, closes any popup and aborts the press, so the events
            // that follow before the next down are ignored.
            case MotionEvent.ACTION_CANCEL:
                removeMessages();
                mRepeating = false;
                dismissPopupKeyboard();
                mAbortKey = true;
                showPreview(NOT_A_KEY);
                invalidateKey(mCurrentKey);
                break;
        }
        // Stored for the public autoCorrect() and for the debounce point of the next key change.
        mLastX = touchX;
        mLastY = touchY;
        return true;
    }

    /**
     * Recomputes the key options for the last handled touch point; the options hold key indexes,
     * not codes.
     */
    public List<AutoCorrect.KeyOption> autoCorrect() {
        return autoCorrect(mLastX, mLastY);
    }

    /**
     * Stores the sampled points for drawing, gets the options from them and, when a debug view is
     * set, shows the point and the options converted to codes.
     */
    private List<AutoCorrect.KeyOption> autoCorrect(float x, float y) {
        // Get all the autocorrect options for this point
        mAutoCorrectPoints = mAutoCorrect.getPoints(this, x, y);
        List<AutoCorrect.KeyOption> keyOptions = mAutoCorrect.getKeyOptions(this, mAutoCorrectPoints);
        // Redraw if the visualization is on
        if (mAutoCorrectVisible) invalidateAllKeys();
        // Display debug info if the view is available
        if (mDebugView != null) {
            mDebugView.setText(String.format("x=%.0f, y=%.0f\n%s", x, y, AutoCorrect.formatOptions(indexesToCodes(keyOptions))));
        }
        return keyOptions;
    }

    /**
     * Code 0 stands for no key or a key without codes, and produces neither sound nor press event.
     */
    private void keyDown(int code) {
        if (code == 0) return;
        playSound(code, true);
        mKeyboardActionListener.onPress(code);
    }

    private void keyUp(int code) {
        if (code == 0) return;
        playSound(code, false);
        mKeyboardActionListener.onRelease(code);
    }

    /**
     * Vibrate and silent ringer modes both mute key sounds.
     */
    private boolean silentMode() {
        return mAudioManager != null
                && mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Sends one auto-repeat of the key at this index; it always returns true, which keeps
     * MSG_REPEAT rescheduling.
     */
    private boolean repeatKey(int primaryIndex) {
        List<AutoCorrect.KeyOption> keyOptions = new ArrayList<>();
        keyOptions.add(new AutoCorrect.KeyOption(primaryIndex, 1));
        sendKeyPress(keyOptions, KeyMode.REPEAT);
        return true;
    }

    /**
     * Hides both popups, drops pending messages and frees the bitmap and its canvas; the next draw
     * recreates them.
     */
    public void reset() {
        if (mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
        }
        removeMessages();
        dismissPopupKeyboard();
        mBuffer = null;
        mCanvas = null;
    }

    /**
     * Leaves MSG_REMOVE_PREVIEW queued, so a scheduled preview removal still happens.
     */
    private void removeMessages() {
        mHandler.removeMessages(MSG_REPEAT);
        mHandler.removeMessages(MSG_LONGPRESS);
        mHandler.removeMessages(MSG_SHOW_PREVIEW);
    }

    /**
     * Detaching runs reset so popups and queued messages do not outlive the view.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        reset();
    }

    /**
     * Returns true when a popup keyboard was open and has been closed, consuming the back press.
     */
    public boolean handleBack() {
        if (mMiniKeyboardPopup.isShowing()) {
            dismissPopupKeyboard();
            return true;
        }
        return false;
    }

    /**
     * Takes effect on the next redraw or touch; while on, previews and long-press popups are
     * suppressed.
     */
    public void setAutoCorrectVisible(boolean visible) {
        mAutoCorrectVisible = visible;
    }

    public void setDebugView(TextView debugView) {
        mDebugView = debugView;
    }

    /**
     * Listener installed on mini keyboards. Its mKeyboardActionListener is the parent view's
     * field, so text and keys picked on the popup reach the parent's listener and then close the
     * popup. Presses and releases go through the parent's keyDown and keyUp, which play the
     * parent's sounds.
     */
    private class MiniKeyboardListener extends BaseKeyboardListener {
        @Override
        public void onText(CharSequence text) {
            mKeyboardActionListener.onText(text);
            dismissPopupKeyboard();
        }

        @Override
        public void onKey(List<AutoCorrect.KeyOption> keyOptions) {
            mKeyboardActionListener.onKey(keyOptions);
            dismissPopupKeyboard();
        }

        @Override
        public void onPress(int code) {
            keyDown(code);
        }

        @Override
        public void onRelease(int code) {
            keyUp(code);
        }
    }

    /**
     * Listener whose every callback does nothing; the default for a new view and the base for
     * MiniKeyboardListener.
     */
    public static class BaseKeyboardListener implements KeyboardListener {
        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void onKey(List<AutoCorrect.KeyOption> keyOptions) {
        }

        @Override
        public void onPress(int code) {
        }

        @Override
        public void onRelease(int code) {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeUp() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void onScreenWidthChanged(int newWidth, int oldWidth) {
        }

        @Override
        public void onLongPress(int code) {
        }
    }

    // Positions of the main and alternate labels within a key
    private static class KeyLayout {
        public float mainX;
        public float mainY;
        public float alt1X;
        public float alt1Y;
        public float alt2X;
        public float alt2Y;
        public float altCX;
        public float altCY;
        public boolean includeAlt;

        /**
         * Places labels in a padded key of the given size. Without alternates the label is
         * centred. A key wider than 1.2 times its height has the label in its left third and the
         * alternates stacked on the right; a width of 120 and height of 80 put the label at (39.6,
         * 40) and alternates at x 99.6, y 24 and 56. Narrower keys have the label slightly low and
         * the alternates across the top.
         */
        public KeyLayout(float width, float height, boolean includeAlt) {
            this.includeAlt = includeAlt;
            if (!includeAlt) {
                mainX = 0.5f * width;
                mainY = 0.5f * height;
            } else if ((width / height) > 1.2) {
                mainX = 0.33f * width;
                mainY = 0.5f * height;
                alt1X = 0.83f * width;
                alt1Y = 0.3f * height;
                alt2X = 0.83f * width;
                alt2Y = 0.7f * height;
                altCX = 0.83f * width;
                altCY = 0.5f * height;
            } else {
                mainX = 0.5f * width;
                mainY = 0.6f * height;
                alt1X = 0.25f * width;
                alt1Y = 0.15f * height;
                alt2X = 0.75f * width;
                alt2Y = 0.15f * height;
                altCX = 0.5f * width;
                altCY = 0.15f * height;
            }
        }
    }

}
