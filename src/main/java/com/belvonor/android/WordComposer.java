package com.belvonor.android;

import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * A word that is currently being composed.
 * 
 * This class stores each word along with the options associated with each
 * keypress.
 */
public class WordComposer {

	private Belvonor service; // provides the current input connection
	private TextEntryState tes; // needed for cursor tracking
	/**
	 * One entry per keypress, option 0 being the shown character. The first separator ends the
	 * first word; everything after it is backlog.
	 */
	private List<List<AutoCorrect.KeyOption>> mArray = new ArrayList<List<AutoCorrect.KeyOption>>();
	private boolean mAutoSpaceEnabled = true;

	public WordComposer(Belvonor service, TextEntryState tes) {
		this.service = service;
		this.tes = tes;
		reset();
	}

	public void enableAutoSpace(boolean enable) {
		this.mAutoSpaceEnabled = enable;
	}

	public void reset() {
		mArray.clear();
	}

	// Clears the composing region.
	public void clear() {
		int currFirstWordLength = getFirstWordStr().length();
		reset();
		if (currFirstWordLength > 0) {
			tes.cursorMoved(-currFirstWordLength);
			update();
		}
	}

	public int length() {
		return mArray.size();
	}

	public void append(List<AutoCorrect.KeyOption> kos) {
		int currFirstWordLength = getFirstWordStr().length();
		mArray.add(kos);
		// The cursor moves only by the change in the first word, so a keypress added to the
		// backlog leaves it unchanged.
		tes.cursorMoved(getFirstWordStr().length() - currFirstWordLength);
		update();
	}

	public void appendAll(List<List<AutoCorrect.KeyOption>> kos) {
		int currFirstWordLength = getFirstWordStr().length();
		mArray.addAll(kos);
		tes.cursorMoved(getFirstWordStr().length() - currFirstWordLength);
		update();
	}

	public void deleteLast() {
		if (mArray.size() == 0)
			return;
		int currFirstWordLength = getFirstWordStr().length();
		mArray.remove(mArray.size() - 1);
		tes.cursorMoved(getFirstWordStr().length() - currFirstWordLength);
		update();
	}

	private void update() {
		InputConnection ic = service.getCurrentInputConnection();
		if (ic == null)
			return;
		String composing = getFirstWordStr();
		ic.setComposingText(composing, 1);
		if (composing.length() == 0)
			ic.finishComposingText();
	}

	/**
	 * Commits the first word in our stream as targetWord, followed by its
	 * separator (if any) and an auto-space where appropriate, then re-composes
	 * the remainder of the stream. Returns the number of characters committed,
	 * or -1 if there is no input connection.
	 */
	public int commit(String targetWord, boolean autoSpace) {
		InputConnection ic = service.getCurrentInputConnection();
		if (ic == null)
			return -1;
		int oldCursorPos = tes.getCursorPos();
		String currFirstWord = getFirstWordStr();

		// Replace composing area with the target word.
		tes.cursorMoved(targetWord.length() - currFirstWord.length());
		ic.commitText(targetWord, 1);

		// remove committed word
		mArray.subList(0, getFirstWordLen()).clear();

		int separatorChar = 0; // code of separator
		if (hasBacklog()) {
			separatorChar = getFirstSeparator();
			if (tes.getAfterAutoSpace() && separatorChar == ' ') {
				// the typed space replaces the auto-space
				tes.setAfterAutoSpace(false);
			} else if (tes.getAfterAutoSpace()
					&& Belvonor.isIn(separatorChar, R.string.punct_before_autospace)) {
				// move the punctuation before the auto-space
				tes.cursorMoved(-1);
				ic.deleteSurroundingText(1, 0);
				commitSeparator(ic, separatorChar);
				commitAutoSpace(ic);
				// An auto-space was just committed, so the check below must not add another.
				autoSpace = false;
			} else {
				commitSeparator(ic, separatorChar);
			}
			// note that even if there is a backlog, we haven't necessarily
			// committed a separator
			mArray.remove(0);
		}

		// Only autospace after a non-empty word, when enabled, and when there
		// was no separator or it was one of the punct_before_autospace
		// characters.
		if (mAutoSpaceEnabled
				&& autoSpace
				&& targetWord.length() > 0
				&& (separatorChar == 0 || Belvonor.isIn(separatorChar,
						R.string.punct_before_autospace)))
			commitAutoSpace(ic);

		// compute how many characters were committed, including the separator
		// character and autospace
		int charsCommitted = tes.getCursorPos() - oldCursorPos
				+ currFirstWord.length();

		// Replace composing region with whatever remains after committing.
		tes.cursorMoved(getFirstWordStr().length());
		update();

		return charsCommitted;
	}

	private void commitSeparator(InputConnection ic, int separatorChar) {
		tes.cursorMoved(1);
		ic.commitText(new String(Character.toChars(separatorChar)), 1);
	}

	private void commitAutoSpace(InputConnection ic) {
		// Avoid inserting a second space: if a space already follows the
		// cursor, move the cursor past it instead of committing one.
		CharSequence nextChar = ic.getTextAfterCursor(1, 0);
		tes.cursorMoved(1);
		if (nextChar != null && nextChar.length() > 0
				&& nextChar.charAt(0) == ' ') {
			// The tracked cursor already stepped past the existing space, so only the selection
			// moves.
			int curCursorPos = tes.getSelection().getStart();
			ic.setSelection(curCursorPos, curCursorPos);
		} else
			ic.commitText(" ", 1);
		tes.setAfterAutoSpace(true);
	}

	/**
	 * Return the first word as a String, taking the zeroth key option for
	 * every key press.
	 */
	public String getFirstWordStr() {
		return formatWord(getFirstWord());
	}

	public List<List<AutoCorrect.KeyOption>> getFirstWord() {
		return new ArrayList<List<AutoCorrect.KeyOption>>(mArray.subList(0,
				getFirstWordLen()));
	}

	public int getFirstSeparator() {
		// Callers must check hasBacklog first, or the index is past the end.
		return mArray.get(getFirstWordLen()).get(0).code;
	}

	public boolean hasBacklog() {
		return getFirstWordLen() < length();
	}

	public int getFirstWordLen() {
		int len = 0;
		for (List<AutoCorrect.KeyOption> p : mArray) {
			// Only option 0 decides whether a keypress separates words.
			if (Belvonor.isWordSeparator(p.get(0).code))
				break;
			++len;
		}
		return len;
	}

	public String toString() {
		return "|" + formatWord(mArray, false) + "|";
	}

	public static String formatWord(List<List<AutoCorrect.KeyOption>> word) {
		return formatWord(word, true);
	}

	public static String formatWord(List<List<AutoCorrect.KeyOption>> word,
			boolean use0) {
		StringBuilder builder = new StringBuilder();
		for (List<AutoCorrect.KeyOption> p : word) {
			if (use0 || p.size() == 1)
				builder.append(Character.toChars(p.get(0).code));
			else
				builder.append(AutoCorrect.formatOptions(p));
		}
		return builder.toString();
	}
}
