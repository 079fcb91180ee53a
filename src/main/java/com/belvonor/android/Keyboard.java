package com.belvonor.android;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.inputmethod.EditorInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads an XML description of a keyboard and stores the attributes of the keys. Start by creating a new
 * Keyboard with the resource ID of the XML description. The keyboard is described in XML as a collection of Rows.
 * Each Row is described in XML as a collection of Keys. 
 */
public class Keyboard {
	// container of all the keys
	private List<Key> mKeys = new ArrayList<Key>();
	private Context mContext;
	// keyboard mode; rows with a different mode are skipped
	private String mKeyboardMode;
	private boolean mShifted;

	private float mDefaultKeyWidth;
	private float mDefaultRowHeight;
	private float mTotalWidth;
	private float mTotalHeight;
	private int mAvailableWidth;
	private int mAvailableHeight;
	// keys to change based on different IME options
	private Key mEnterKey;
	// shift key, whose icon or state changes with the shift state
	private Key mShiftKey;
	private Drawable mShiftOnIcon;
	private Drawable mShiftOffIcon;
	
	private Resources mRes;

	private static final String TAG_KEYBOARD = "Keyboard";
	private static final String TAG_ROW = "Row";
	private static final String TAG_KEY = "Key";
	private static final String TAG_GAP = "Gap";

	private static final String ATTR_KEY_WIDTH = "keyWidth";
	private static final String ATTR_KEY_LABEL = "keyLabel";
	private static final String ATTR_KEY_ICON = "keyIcon";
	private static final String ATTR_KEY_OUTPUT_TEXT = "keyOutputText";
	private static final String ATTR_CODES = "codes";
	private static final String ATTR_POPUP_KEYBOARD = "popupKeyboard";
	private static final String ATTR_POPUP_CHARACTERS = "popupCharacters";
	private static final String ATTR_POPUP_ICON = "popupIcon";
	private static final String ATTR_POPUP_ICON_ALT = "popupIconAlt";
	private static final String ATTR_REPEATABLE = "isRepeatable";
	private static final String ATTR_MODIFIER = "isModifier";
	private static final String ATTR_STICKY = "isSticky";
	private static final String ATTR_DEPENDENCY = "dependency";

	private static final String ATTR_KEYBOARD_MODE = "keyboardMode";
	private static final String ATTR_REF = "ref";

	/**
	 * Creates a keyboard from the given xml key layout file, without a keyboard mode.
	 * @param context 
	 * 		The application or service context
	 * @param xmlLayoutResId 
	 * 		The resource file that contains the keyboard layout and keys
	 */
	public Keyboard(Context context, int xmlLayoutResId) {
		this(context, xmlLayoutResId, "");
	}
	
	/**
	 * Creates a keyboard from the given xml key layout file. Weeds out rows that aren't applicable to the current
	 * state of the keyboard, i.e. rows with a different keyboard mode or an unset dependency.
	 * @param context 
	 * 		The application or service context
	 * @param xmlLayoutResId 
	 * 		The resource file that contains the keyboard layout and keys
	 * @param mode
	 * 		Keyboard mode, or an empty string, if none.
	 */
	public Keyboard(Context context, int xmlLayoutResId, String mode) {
		mContext = context;
		mRes = context.getResources();
		DisplayMetrics dm = mRes.getDisplayMetrics();
		mAvailableWidth = dm.widthPixels;
		// The smiley popup only gets half the screen width.
		if (xmlLayoutResId == R.xml.kbd_popup_smileys) {
			mAvailableWidth /= 2;
		}
		mAvailableHeight = dm.heightPixels;
		// Integer division, so 1085 px gives 108 px rather than 108.5.
		mDefaultKeyWidth = dm.widthPixels / 10;

		mDefaultRowHeight = mRes.getDimensionPixelSize(R.dimen.key_height);
		if(mRes.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// The user's height factor is stored separately for each orientation and defaults to
			// 1.
			mDefaultRowHeight *= App.prefs.getFloat("keyheight_portrait", 1);
		}
		else {
			mDefaultRowHeight *= App.prefs.getFloat("keyheight_landscape", 1);
		}

		mKeyboardMode = mode;
		loadKeyboard(xmlLayoutResId);
		// The shift-off icon comes from the layout during loadKeyboard. Only the shift-on icon is
		// fixed here.
		mShiftOnIcon = mRes.getDrawable(R.drawable.sym_keyboard_shift_locked);
	}	
	
	/**
	 * Creates a keyboard from the given characters, one key per code point, using the Unicode value of each
	 * character as the key code. All keys have the default key width. The number of keys per row is the smallest
	 * of the max keys given, the number of characters and the number of keys that fit into the available width.
	 * 
	 * @param context 
	 * 		The application or service context
	 * @param xmlLayoutResId
	 * 		The resource file that contains the keyboard layout and keys
	 * @param keys
	 * 		The characters to use for the keys
	 * @param maxKeys
	 * 		The maximum number of keys in a row, or -1 if there's no maximum
	 * @param rightToLeft
	 * 		True to place the keys from right to left
	 * @param leftAdjust
	 * 		Number of pixels to subtract from the available width
	 */
	public Keyboard(Context context, int xmlLayoutResId, String keys, int maxKeys, boolean rightToLeft, int leftAdjust) {
		// load the keys from the regular keyboard
		this(context, xmlLayoutResId);
		// With no characters, the keyboard holds only the keys loaded from the layout.
		if(keys == null || keys.length() == 0) {
			return;
		}
		
		// create one row that contains all of the keys
		Row row = new Row(this);
		row.height = mDefaultRowHeight;
		row.defaultKeyWidth = mDefaultKeyWidth;

		// get number of keys, and number of keys that will be displayed per row
		int count = keys.codePointCount(0, keys.length());
		if(maxKeys == -1) {
			maxKeys = Integer.MAX_VALUE;
		}
		int keysPerRow = Math.min(maxKeys, count);
		keysPerRow = Math.min(keysPerRow, (int)((mAvailableWidth - leftAdjust) / mDefaultKeyWidth));

		// Characters fill rows from the bottom up. For example, 25 characters with 10 keys per row
		// give rows = 2.5, so there are 3 rows: keys 1 to 10 go in the bottom row (currentY 2) and
		// the last 5 go in the top row.
		float rows = count / (float)keysPerRow;
		// Right to left starts at the last column and wraps when currentX reaches -1 instead of
		// keysPerRow.
		int currentX = rightToLeft ? keysPerRow - 1 : 0;
		int currentY = (int)Math.ceil(rows) - 1;
		int MAX = keysPerRow;
		if(rightToLeft) {
			MAX = -1;
		}
		int increment = 1;
		if(rightToLeft) {
			increment = -1;
		}

		// Steps by code points, so a character outside the BMP becomes one key with one code.
		for(int i = 0; i < keys.length(); i = keys.offsetByCodePoints(i, 1)) {
			Key key = new Key(row);
			key.codes = new int[] { keys.codePointAt(i) };

			// key.width is mDefaultKeyWidth, which a keyWidth on the layout's Keyboard element may
			// have replaced.
			key.x = currentX * key.width;
			key.y = currentY * key.height;

			key.label = new String(key.codes, 0, 1);
			mKeys.add(key);

			// adjust coordinates
			currentX += increment;
			if(currentX == MAX) {
				currentX = rightToLeft ? keysPerRow - 1 : 0;
				currentY--;
			}
		}
		
		mTotalWidth = keysPerRow * mDefaultKeyWidth;
		mTotalHeight = (int)Math.ceil(rows) * mDefaultRowHeight;
	}

	/** Load the keyboards and rows and keys */
	private void loadKeyboard(int layoutResId) {
		XmlResourceParser parser = mRes.getXml(layoutResId);
		float y = 0;
		try {
			int event;
			while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
				if (event != XmlResourceParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				if (TAG_KEYBOARD.equals(tag)) {
					// parse the global keyboard-wide attributes
					mDefaultKeyWidth = getFraction(parser, ATTR_KEY_WIDTH, mAvailableWidth, mDefaultKeyWidth);
				} else if (TAG_ROW.equals(tag)) {
					// the row reads its own keys from the parser
					Row currentRow = new Row(parser, this, y);
					// A row is kept only if it has no keyboardMode or its mode equals this
					// keyboard's mode, and its dependency preference, if any, is true. A missing
					// preference counts as false. A skipped row does not advance y, so the rows
					// after it close up.
					if(currentRow.mode != null && !currentRow.mode.equals(mKeyboardMode) ||
							currentRow.dependency != null && !App.prefs.getBoolean(currentRow.dependency, false)) {
						continue;
					}
					mKeys.addAll(currentRow.mKeys);
					y += currentRow.height;
				} else {
					throw new KeyboardParseException(parser, "Unknown tag: " + tag);
				}
			}
		} catch (Exception e) {
			// Every parse failure becomes an unchecked Error. For a KeyboardParseException, the
			// message carries the line and column.
			throw new Error(e);
		} finally {
			parser.close();
		}
		
		mTotalHeight = y;

		// The total width is the rightmost key edge over all rows.
		for (Key key : mKeys) {
			float right = key.x + key.width;
			if (right > mTotalWidth) {
				mTotalWidth = right;
			}

			// Keys defined by keyOutputText have no codes.
			if (key.codes == null) {
				continue;
			}

			// If several keys match, the last one wins.
			if (key.codes[0] == '\n') {
				mEnterKey = key;
			} else if (key.codes[0] == mRes.getInteger(R.integer.keycode_shift)) {
				mShiftKey = key;
				mShiftKey.markShiftKey();
				// keep the icon for when the shift key is toggled
				mShiftOffIcon = mShiftKey.icon;
			}
		}
	}
	
	// get alternate characters depending on the character
	public static String getAutoAlternates(Context context, char key) {
		String keyName;
		if (key == '.') {
			// '.' and ',' cannot appear in a resource name, so they are mapped to words.
			keyName = "dot";
		} else if (key == ',') {
			keyName = "comma";
		} else {
			// Locale.US keeps the lowercase mapping the same on every device locale, so an upper
			// and lower case letter look up the same resource.
			keyName = String.valueOf(key).toLowerCase(Locale.US);
		}
		int resID = context.getResources().getIdentifier("alternates_"+keyName, "string", context.getPackageName());
		// getIdentifier returns 0 when no alternates resource exists, and an empty string is
		// returned then.
		if(resID > 0) {
			return context.getString(resID);
		}
		return "";
	}

	public List<Key> getKeys() {
		return mKeys;
	}

	public float getKeyHeight() {
		return mDefaultRowHeight;
	}

	public float getKeyWidth() {
		return mDefaultKeyWidth;
	}

	public int getHeight() {
		return Math.round(mTotalHeight);
	}

	public int getWidth() {
		return Math.round(mTotalWidth);
	}

	/**
	 * Keys with an icon show the shift state by swapping icons. Keys without one show it through
	 * the on flag. Returns true only when the state actually changed.
	 */
	public boolean setShifted(boolean shiftState) {
		if (mShiftKey != null) {
			if (mShiftKey.icon != null) {
				mShiftKey.icon = shiftState ? mShiftOnIcon : mShiftOffIcon;
			} else {
				mShiftKey.on = shiftState;
			}
		}
		if (mShifted != shiftState) {
			mShifted = shiftState;
			return true;
		}
		return false;
	}

	public void setShiftLocked(boolean shiftLocked) {
		if (mShiftKey != null) {
			mShiftKey.on = shiftLocked;
		}
	}

	public boolean isShifted() {
		return mShifted;
	}

	/**
	 * Sets an icon or text for the enter key based on the given IME options. 
	 */
	public void setImeOptions(Resources res, int inputType, int options) {
		if (mEnterKey == null) {
			return;
		}

		// Clears anything left by earlier options before one label or icon is set below.
		mEnterKey.text = null;
		mEnterKey.label = null;
		mEnterKey.icon = null;
		mEnterKey.popupKeyboard = R.xml.kbd_popup_empty;
		mEnterKey.popupCharacters = "\u263a\ud83d\ude01\ud83d\ude02\ud83d\ude03\ud83d\ude04\ud83d\ude05\ud83d\ude06\ud83d\ude09\ud83d\ude0a\ud83d\ude0b\ud83d\ude0e"+
				"\ud83d\ude0d\ud83d\ude18\ud83d\ude1a\ud83d\ude07\ud83d\ude0f\ud83d\ude0c\ud83d\ude1c\ud83d\ude1d\ud83d\ude10\ud83d\ude36\ud83d\ude23\ud83d\ude32\ud83d\ude25\ud83d\ude2a"+
				"\ud83d\ude2b\ud83d\ude12\ud83d\ude13\ud83d\ude14\ud83d\ude16\ud83d\ude1e\ud83d\ude24\ud83d\ude22\ud83d\ude2d\ud83d\ude28\ud83d\ude29\ud83d\ude30\ud83d\ude31\ud83d\ude33"+
				"\ud83d\ude35\ud83d\ude21\ud83d\ude20\u261d\u270c\ud83d\udc4c\ud83d\udc4d\ud83d\udc4e\ud83d\udc4a\ud83d\udc4b\ud83d\udc4f\ud83d\udc8b\u2764\ud83d\udc94\ud83d\udca5"+
				"\ud83c\udf39\ud83c\udf3c\u2615\ud83c\udf78\ud83c\udf7a\ud83c\udf19\u2600\u2b50\ud83c\udfb6";
		// If IME_FLAG_NO_ENTER_ACTION is set, the masked value matches no action case, so the
		// plain return icon is used.
		switch (options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
		case EditorInfo.IME_ACTION_GO:
			mEnterKey.label = res.getText(R.string.label_go_key);
			break;
		case EditorInfo.IME_ACTION_NEXT:
			mEnterKey.label = res.getText(R.string.label_next_key);
			break;
		case EditorInfo.IME_ACTION_DONE:
			mEnterKey.label = res.getText(R.string.label_done_key);
			break;
		case EditorInfo.IME_ACTION_SEARCH:
			mEnterKey.icon = res.getDrawable(R.drawable.sym_keyboard_search);
			break;
		case EditorInfo.IME_ACTION_SEND:
			mEnterKey.label = res.getText(R.string.label_send_key);
			break;
		default:
			mEnterKey.icon = res.getDrawable(R.drawable.sym_keyboard_return);
			break;
		}
	}

	private int getResID(XmlResourceParser parser, String attr, int defValue) {
		return parser.getAttributeResourceValue(null, attr, defValue);
	}

	/**
	 * A resource reference takes precedence over a literal attribute value.
	 */
	private String getString(XmlResourceParser parser, String attr, String defValue) {
		int res = getResID(parser, attr, 0);
		if (res != 0) {
			return mRes.getString(res);
		}
		String stringValue = parser.getAttributeValue(null, attr);
		return stringValue == null ? defValue : stringValue;
	}

	private int getInt(XmlResourceParser parser, String attr, int defValue) {
		int res = getResID(parser, attr, 0);
		if (res != 0) {
			return mRes.getInteger(res);
		}
		return parser.getAttributeIntValue(null, attr, defValue);
	}

	/**
	 * Accepts "true" or "false" in any case. Any other value is a parse error, and an absent
	 * attribute gives defValue.
	 */
	private boolean getBoolean(XmlResourceParser parser, String attr, boolean defValue) throws KeyboardParseException {
		String val = parser.getAttributeValue(null, attr);
		if (val == null) {
			return defValue;
		} else if (val.toLowerCase(Locale.US).equals("true")) {
			return true;
		} else if (val.toLowerCase(Locale.US).equals("false")) {
			return false;
		} else {
			throw new KeyboardParseException(parser, attr + ": must be 'true' or 'false': " + val);
		}
	}

	private Drawable getDrawable(XmlResourceParser parser, String attr, Drawable defValue) {
		int res = getResID(parser, attr, 0);
		if (res != 0) {
			return mRes.getDrawable(res);
		}
		return defValue;
	}

	private float getFloat(XmlResourceParser parser, String attr, float defValue) throws KeyboardParseException {
		String val = parser.getAttributeValue(null, attr);
		if (val == null) {
			return defValue;
		} else {
			float ret = 0;
			try {
				ret = Float.parseFloat(val);
			} catch (NumberFormatException e) {
				throw new KeyboardParseException(parser, attr + ": " + e.getMessage());
			}
			return ret;
		}
	}

	/**
	 * Only percentages of base are accepted. For example, "10%" with a base of 1080 gives 108. Any
	 * other form is a parse error.
	 */
	private float getFraction(XmlResourceParser parser, String attr, float base, float defValue) throws KeyboardParseException {
		String val = getString(parser, attr, null);
		if (val == null) {
			return defValue;
		} else {
			float ret = 0;
			try {
				if (val.endsWith("%")) {
					ret = base * (Float.parseFloat(val.substring(0, val.length() - 1)) / 100);
				} else {
					throw new NumberFormatException("must be a percentage: " + val);
				}
			} catch (NumberFormatException e) {
				throw new KeyboardParseException(parser, attr + ": " + e.getMessage());
			}
			return ret;
		}
	}

	public XmlResourceParser getXml(XmlResourceParser parser, String attr) {
		int res = getResID(parser, attr, 0);
		if (res != 0) {
			return mRes.getXml(res);
		}
		return null;
	}

	public static class Key {
		private boolean mIsShiftKey;
		public CharSequence label;
		public Drawable icon;
		public float width, height, x, y;
		public String text;  // Text output
		public int[] codes; // Backing integers for this key
		public String dependency;
		public boolean on;
		public boolean sticky, repeatable;
		public boolean modifier;
		public String popupCharacters;
		public int popupKeyboard;
		public Drawable popupIcon;
		public Drawable popupIconAlt;
		public float widthMultiplier;
		public boolean pressed;
		private Keyboard keyboard;

		private final int[] KEY_STATE_FUNCTIONAL_NORMAL = { android.R.attr.state_single };
	    private final int[] KEY_STATE_FUNCTIONAL_PRESSED = { android.R.attr.state_single, android.R.attr.state_pressed };
	    private static final int[] KEY_STATE_NORMAL = {};
	    private static final int[] KEY_STATE_PRESSED = { android.R.attr.state_pressed };
	    private static final int[] KEY_STATE_NORMAL_OFF = { android.R.attr.state_checkable };
	    private static final int[] KEY_STATE_PRESSED_OFF = { android.R.attr.state_pressed, android.R.attr.state_checkable };
	    private static final int[] KEY_STATE_NORMAL_ON = { android.R.attr.state_checkable, android.R.attr.state_checked };
	    private static final int[] KEY_STATE_PRESSED_ON = { android.R.attr.state_pressed, android.R.attr.state_checkable, android.R.attr.state_checked };

	    /**
		 * Blank key for positioning use only.
		 * @param row
		 * 		Row that this key belongs to. This row's default height and width is used by the key.
		 */
		public Key(Row row) {
			this.keyboard = row.keyboard;
			height = row.height;
			width = row.defaultKeyWidth;
		}

		/**
		 * Create a key from the given XML parser and the supplied row. The row must have all
		 * the global attributes set.
		 * @param parser the xml parser positioned at a start tag.
		 * @param row the configured row for this key.
		 * @throws KeyboardParseException 
		 * 		if any of the key's attributes are incorrectly formatted.
		 */
		public Key(XmlResourceParser parser, Row row, float x) throws KeyboardParseException {
			this(row);
			this.x = x;
			y = row.y;
			
			dependency = keyboard.getString(parser, ATTR_DEPENDENCY, null);

			// Here keyWidth is a plain float weight parsed by getFloat, while on Keyboard and Row
			// elements the same attribute must be a percentage.
			widthMultiplier = keyboard.getFloat(parser, ATTR_KEY_WIDTH, 1);
			repeatable = keyboard.getBoolean(parser, ATTR_REPEATABLE, false);
			modifier = keyboard.getBoolean(parser, ATTR_MODIFIER, false);
			sticky = keyboard.getBoolean(parser, ATTR_STICKY, false);

			text = keyboard.getString(parser, ATTR_KEY_OUTPUT_TEXT, null);
			
			label = keyboard.getString(parser, ATTR_KEY_LABEL, null);
			icon = keyboard.getDrawable(parser, ATTR_KEY_ICON, null);
			// A key shows either an icon or a label, never both. Without either, the trimmed
			// output text becomes the label.
			if (icon != null) { 
				if (label != null) {
					throw new KeyboardParseException(parser, "Key cannot have both keyLabel and keyIcon");
				}
				icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			} else if (label == null && text != null) {
				label = text.trim();
			}

			popupCharacters = keyboard.getString(parser, ATTR_POPUP_CHARACTERS, "");
			popupIcon = keyboard.getDrawable(parser, ATTR_POPUP_ICON, null);
			popupIconAlt = keyboard.getDrawable(parser, ATTR_POPUP_ICON_ALT, null);

			// Single-character labels get their alternates resource appended to the popup
			// characters.
			if(label != null && label.length() == 1) { //FIXME what if it is two chars, like äß or Ää
				popupCharacters += getAutoAlternates(App.context, label.charAt(0));
			}
			
			popupKeyboard = keyboard.getResID(parser, ATTR_POPUP_KEYBOARD, 0);
			// Popup characters need a popup keyboard to appear in, so the empty popup layout is
			// used when none is given.
			if(popupKeyboard == 0 && popupCharacters.length() > 0) {
				popupKeyboard = R.xml.kbd_popup_empty;
			}
			
			int code = keyboard.getInt(parser, ATTR_CODES, 0);
			// A codes value of 0 counts as no code.
			if(code != 0) {
				codes = new int[] { code };
			}

			// A key outputs either codes or text. Without both, a one-character label supplies the
			// code.
			if (codes != null && text != null) {
				throw new KeyboardParseException(parser,"Key cannot have both codes and keyOutputText");
			} else if (codes == null && text == null) {
				if (label == null || label.length() != 1) {
					throw new KeyboardParseException(parser,
							"Key must have either codes, keyOutputText, or a 1-character keyLabel");
				} else {
					codes = new int[] { label.charAt(0) };
				}
			}
		}

		public void onPressed() {
			pressed = !pressed;
		}

		public void onReleased(boolean inside) {
			pressed = !pressed;
			// The shift key's on state is set by the keyboard through setShifted and
			// setShiftLocked, not by releasing it.
			if (sticky && !mIsShiftKey) {
				on = !on;
			}
		}

		public int[] getCurrentDrawableState() {
			// Non-sticky modifiers use the single state. Sticky keys and keys that are on use the
			// checkable state, adding checked when on.
			if (!sticky && modifier) {
				if (pressed) {
					return KEY_STATE_FUNCTIONAL_PRESSED;
				} else {
					return KEY_STATE_FUNCTIONAL_NORMAL;
				}
			}

			int[] states = KEY_STATE_NORMAL;
			if (on) {
				if (pressed) {
					states = KEY_STATE_PRESSED_ON;
				} else {
					states = KEY_STATE_NORMAL_ON;
				}
			} else {
				if (sticky) {
					if (pressed) {
						states = KEY_STATE_PRESSED_OFF;
					} else {
						states = KEY_STATE_NORMAL_OFF;
					}
				} else {
					if (pressed) {
						states = KEY_STATE_PRESSED;
					}
				}
			}
			return states;
		}

		/**
		 * True for non-sticky modifiers, sticky keys and any key that is on.
		 */
		public boolean isSpecial() {
			for(int state: getCurrentDrawableState()) {
				if(state == android.R.attr.state_checkable || state == android.R.attr.state_single) {
					return true;
				}
			}
			return false;
		}

		void markShiftKey() {
			mIsShiftKey = true;
		}
	}

	public static class Row {
		public Keyboard keyboard;

		/** Row height. By default, this is the same as {@link Keyboard#mDefaultRowHeight}. */
		public float height, defaultKeyWidth, y;
		public List<Key> mKeys = new ArrayList<Key>();
		public String mode;
		public String dependency;

		/**
		 * Height and defaultKeyWidth stay 0 until the caller sets them.
		 */
		public Row(Keyboard parent) {
			this.keyboard = parent;
		}
		
		public Row(XmlResourceParser parser, Keyboard parent, float y) throws IOException, XmlPullParserException, KeyboardParseException {
			this.keyboard = parent;
			this.y = y;
			// Rows always take the keyboard's default height; the XML cannot change it.
			height = parent.mDefaultRowHeight;
			
			// check if there's a file name specified as a row reference
			XmlResourceParser rowParser = parser;
			XmlResourceParser refParser = parent.getXml(parser, ATTR_REF);
			if(refParser != null) {
				int event = -1;
				// Skips ahead to the first start tag of the referenced file, which must be a Row.
				while (event != XmlResourceParser.START_TAG) {
					event = refParser.next();
				}
				String tag = refParser.getName();
				if (!TAG_ROW.equals(tag)) {
					throw new KeyboardParseException(refParser, "Row ref file does not contain a row");
				}
				rowParser = refParser;
			}
			
			// Key widths are recomputed from their weights when the row ends, so this only seeds
			// the width of each new Key.
			defaultKeyWidth = keyboard.getFraction(rowParser, ATTR_KEY_WIDTH, keyboard.mAvailableWidth, keyboard.mDefaultKeyWidth);

			mode = keyboard.getString(rowParser, ATTR_KEYBOARD_MODE, null);
			
			dependency = keyboard.getString(rowParser, ATTR_DEPENDENCY, null);

			// parse the row's individual keys; gaps are stored by the index of the key that follows them
			Map<Integer, Float> gaps = new HashMap<Integer, Float>();
			float totalWidth = 0;
			int keyIndex = 0;
			int event;
			// Stops at the row's end tag, leaving the parser just past it for loadKeyboard.
			while((event = rowParser.next()) != XmlResourceParser.END_DOCUMENT) {
				String tag = rowParser.getName();
				if(event == XmlResourceParser.END_TAG && TAG_ROW.equals(tag)) {
					// we're done parsing the row, so now we need to fill out the row's positioning data
					float pixelMultiplier = (float)keyboard.mAvailableWidth / totalWidth;
					float currentX = 0; // x position of the next key, in pixels
					int key = 0; // index number of the current key
					for(Key currentKey : mKeys) {
						float keyWidthInPixels = currentKey.widthMultiplier * pixelMultiplier;
						// The drawn width is rounded up, but currentX advances by the unrounded
						// width, so rounding never builds up along the row.
						currentKey.width = (int)Math.ceil(keyWidthInPixels);
						if(gaps.containsKey(key)) {
							currentX += gaps.get(key) * pixelMultiplier; // move right
						}
						currentKey.x = currentX;
						currentX += keyWidthInPixels; // move right
						key++;
					}
					// we're done parsing and creating our local keys, so now we're done
					break;
				}
				else if(event != XmlResourceParser.START_TAG) {
					continue;
				}
				
				else if (TAG_KEY.equals(tag)) {
					Key key = new Key(rowParser, this, 0);
					// A key with an unset dependency is dropped before keyIndex advances, so a gap
					// in front of it moves to the next kept key.
					if(key.dependency != null && !App.prefs.getBoolean(key.dependency, false)) {
						continue;
					}
					mKeys.add(key);
					totalWidth += key.widthMultiplier;
					keyIndex++;
				} else if (TAG_GAP.equals(tag)) { 
					String dependency = keyboard.getString(rowParser, ATTR_DEPENDENCY, null);
					if(dependency != null && !App.prefs.getBoolean(dependency, false)) {
						continue;
					}
					float gap = keyboard.getFloat(rowParser, ATTR_KEY_WIDTH, 1);
					// Consecutive gaps before the same key add up instead of replacing each other.
					if(gaps.containsKey(keyIndex)) {
						gap += gaps.get(keyIndex);
					}
					gaps.put(keyIndex, gap);
					totalWidth += gap;
				} else {
					throw new KeyboardParseException(rowParser, "Unknown tag: " + tag);
				}
			}
			
			// any values that were missing from the row referenced in ATTR_REF
			// are now loaded from the xml that spawned the row
			if(rowParser != parser) {
				// Attributes on the referencing Row element override those from the referenced
				// file. The referenced values only remain where the referencing element has none.
				mode = keyboard.getString(parser, ATTR_KEYBOARD_MODE, mode);
				dependency = keyboard.getString(parser, ATTR_DEPENDENCY, dependency);
				rowParser.close();
			}
		}
	}

	private static class KeyboardParseException extends Exception {
		private static final long serialVersionUID = -451306996824036784L;

		public KeyboardParseException(XmlResourceParser parser, String message) {
			this(parser, message, null);
		}

		public KeyboardParseException(XmlResourceParser parser, String message, Throwable cause) {
			super(parser.getLineNumber() + ":" + parser.getColumnNumber() + ": " + message, cause);
		}
	}
}
