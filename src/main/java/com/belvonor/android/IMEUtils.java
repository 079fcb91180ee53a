/*
 * Turns an EditorInfo into a readable debug string by splitting inputType and imeOptions into bit
 * fields and naming each one through lookup tables. fieldToString names a multi-bit field by
 * shifting it down to bit 0 and using the result as a table index. flagsToString names each set
 * bit of a flag range by its offset from the range's start. maskLimits supplies the start and end
 * of a mask for both, and concatFlags joins the non-empty pieces with "|". Values missing from a
 * table print as UNKNOWN_ followed by hex.
 */
package com.belvonor.android;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import junit.framework.Assert;

public class IMEUtils {

	public static String editorInfoToString(EditorInfo attribute) {
		return String.format("packageName=%s, fieldId=%d, fieldName=%s, hintText=%s, label=%s, inputType=%s, imeOptions=%s",
				attribute.packageName, 
				attribute.fieldId, 
				attribute.fieldName, 
				attribute.hintText, 
				attribute.label, 
				IMEUtils.inputTypeToString(attribute.inputType), 
				IMEUtils.imeOptionsToString(attribute.imeOptions));
	}
	
	private static String imeOptionsToString(int imeOptions) {
		
		// maskLimits(0xF0000000) is {28, 32}, so bits 28 to 30 map to the three names and a set
		// bit 31 prints as unknown.
		String optionFlags = flagsToString(imeOptions, 0xF0000000, IME_OPTIONS_FLAGS);
		String action = fieldToString(imeOptions, EditorInfo.IME_MASK_ACTION, IME_ACTIONS);
		
		return concatFlags(optionFlags, action);
	}

	private static String inputTypeToString(int inputType) {
		
		String[] variations = null;
		String[] flags = null;
		
		// handle variations and flags specific to the type class
		switch (inputType & InputType.TYPE_MASK_CLASS) {
		
			case InputType.TYPE_CLASS_TEXT:
				variations = INPUT_TYPE_TEXT_VARIATIONS;
				flags = INPUT_TYPE_TEXT_FLAGS;
				break;
				
			case InputType.TYPE_CLASS_NUMBER:
				flags = INPUT_TYPE_NUMBER_FLAGS;
				break;
				
			case InputType.TYPE_CLASS_DATETIME:
				variations = INPUT_TYPE_DATETIME_VARIATIONS;
				break;
		}
		
		String typeClass = fieldToString(inputType, InputType.TYPE_MASK_CLASS, INPUT_TYPE_CLASSES);
		String variation = fieldToString(inputType, InputType.TYPE_MASK_VARIATION, variations);
		String stringFlags = flagsToString(inputType, InputType.TYPE_MASK_FLAGS, flags);
		
		return concatFlags(typeClass, variation, stringFlags);
	}
	
	private static String fieldToString(int value, int mask, String[] values) {
		
		// A missing table yields "", which concatFlags then drops.
		if (values == null) {
			return "";
		}
		
		// use the mask to get the value and lookup the lists of string flags
		int maskedValue = value & mask;
		int[] maskLimits = maskLimits(mask);
		// For example, the variation mask 0xFF0 gives a shift of 4, so a masked value of 0x20
		// gives index 2, which is TYPE_TEXT_VARIATION_EMAIL_ADDRESS.
		int index = maskedValue >> maskLimits[0];
		
		// lookup the string value of the field
		String stringValue = index < values.length ? values[index] : null;
		// Null here only means the index ran past the end of the table.
		if (stringValue == null) {
			// handle unknown values
			stringValue = String.format("UNKNOWN_%08x", maskedValue);
		}
		
		return stringValue;
	}
	
	private static String flagsToString(int value, int mask, String[] flags) {
		
		// use the mask to get the value and lookup the list of string flags
		String stringFlags = "";
		int[] maskLimits = maskLimits(mask);
		// Walks each bit position in the mask's run; for example, the flag mask 0x00FFF000 gives
		// {12, 24}, and a set bit 14 maps to index 2 of the text flags.
		for (int i=maskLimits[0]; i<maskLimits[1]; i++) {
			int bit = (value >> i) & 0x01;
			
			if (bit == 1) {
				int index = i - maskLimits[0];
				String stringFlag = flags != null && index < flags.length ? flags[index] : null;
				if (stringFlag != null) {
					stringFlags = concatFlags(stringFlags, stringFlag);
				} else {
					//handle unknown flags
					stringFlags = concatFlags(stringFlags, String.format("UNKONWN_%08x", (0x01 << i)));
				}
			}
		}
		
		return stringFlags;
	}
	
	/**
	 * Empty pieces are skipped, so ("", "A", "B") gives "A|B" with no leading or doubled
	 * separator.
	 */
	private static String concatFlags(String... stringFlags) {
		String concatStringFlags = "";
		for (String stringFlag : stringFlags) {
			if (stringFlag.length() > 0) {
				if (concatStringFlags.length() > 0) {
					concatStringFlags += "|";
				}
				
				concatStringFlags += stringFlag;
			}
		}
		return concatStringFlags;
	}
	
	private static int[] maskLimits(int mask) {
		// A zero mask would make the first loop below spin forever, because Java reduces shift
		// counts mod 32.
		Assert.assertTrue(mask != 0);
		
		// determine the number of trailing 0s
		int start = 0;
		// start ends at the lowest set bit and limit one past the last bit of that contiguous run;
		// any set bits above a gap are ignored.
		while(((mask >> start) & 0x01) == 0) {
		    start++;
		}
		
		// determine the number of 1s
		int limit = start;
		while(((mask >> limit) & 0x01) == 1) {
		    limit++;
		}
		
		return new int[] { start, limit };
	}

	
	/**
	 * Every table is indexed by the shifted field value or by the bit offset, so entry order must
	 * match the platform constants, and an empty entry makes that value print nothing.
	 */
	private static final String[] INPUT_TYPE_CLASSES = {
		"TYPE_NULL",
		"TYPE_CLASS_TEXT",
		"TYPE_CLASS_NUMBER",
		"TYPE_CLASS_PHONE",
		"TYPE_CLASS_DATETIME"
	};
	
	private static final String[] INPUT_TYPE_TEXT_VARIATIONS = {
		"",
		"TYPE_TEXT_VARIATION_URI",
		"TYPE_TEXT_VARIATION_EMAIL_ADDRESS",
		"TYPE_TEXT_VARIATION_EMAIL_SUBJECT",
		"TYPE_TEXT_VARIATION_SHORT_MESSAGE",
		"TYPE_TEXT_VARIATION_LONG_MESSAGE",
		"TYPE_TEXT_VARIATION_PERSON_NAME",
		"TYPE_TEXT_VARIATION_POSTAL_ADDRESS",
		"TYPE_TEXT_VARIATION_PASSWORD",
		"TYPE_TEXT_VARIATION_VISIBLE_PASSWORD",
		"TYPE_TEXT_VARIATION_WEB_EDIT_TEXT",
		"TYPE_TEXT_VARIATION_FILTER",
		"TYPE_TEXT_VARIATION_PHONETIC"
	};
	
	private static final String[] INPUT_TYPE_TEXT_FLAGS = {
		"TYPE_TEXT_FLAG_CAP_CHARACTERS",
		"TYPE_TEXT_FLAG_CAP_WORDS",
		"TYPE_TEXT_FLAG_CAP_SENTENCES",
		"TYPE_TEXT_FLAG_AUTO_CORRECT",
		"TYPE_TEXT_FLAG_AUTO_COMPLETE",
		"TYPE_TEXT_FLAG_MULTI_LINE",
		"TYPE_TEXT_FLAG_IME_MULTI_LINE",
		"TYPE_TEXT_FLAG_NO_SUGGESTIONS"
	};
	
	private static final String[] INPUT_TYPE_DATETIME_VARIATIONS = {
		"TYPE_DATETIME_VARIATION_NORMAL",
		"TYPE_DATETIME_VARIATION_DATE",
		"TYPE_DATETIME_VARIATION_TIME"
	};
	
	private static final String[] INPUT_TYPE_NUMBER_FLAGS = {
		"TYPE_NUMBER_FLAG_SIGNED",
		"TYPE_NUMBER_FLAG_DECIMAL"
	};
	
	private static final String[] IME_OPTIONS_FLAGS = {
			"IME_FLAG_NO_EXTRACT_UI",
			"IME_FLAG_NO_ACCESSORY_ACTION",
			"IME_FLAG_NO_ENTER_ACTION"
	};
	
	/**
	 * Index 0 is empty, so an action value of 0 adds nothing to the output.
	 */
	private static final String[] IME_ACTIONS = {
			"",
			"IME_ACTION_NONE",
			"IME_ACTION_GO",
			"IME_ACTION_SEARCH",
			"IME_ACTION_SEND",
			"IME_ACTION_NEXT",
			"IME_ACTION_DONE"
	};
}
