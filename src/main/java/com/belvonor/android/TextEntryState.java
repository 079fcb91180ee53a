/*
 * Tracks typing statistics and the expected cursor position in the text field. Counters for typed
 * and generated characters, auto-completions, bypassed suggestions and picked suggestions are held
 * in fields between loadStats and saveStats, under the same preference keys as Stats.Count.
 * saveStats also starts a background report send once a week has passed since the last one. A
 * queue of expected selections grows as the keyboard edits and moves the cursor, and
 * onUpdateSelection reconciles it with the selections the editor reports. loadStats must run
 * before pickedSuggestion, because it allocates the pick array.
 */
package com.belvonor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TextEntryState {

    private int mTypedChars;
    private int mGeneratedChars;
    
    private int mAutoCompleteCount;
    private int mBypassCount;
    /**
     * Five slots: picks 0 to 3 each have their own slot, and every later index goes into the last
     * one.
     */
    private int [] mPickCount;
    /**
     * Expected selections in the order of the edits that caused them; the last entry is the
     * current cursor, and the first is the oldest one the editor has not yet confirmed.
     */
    private List<Selection> mSelectionUpdates = new ArrayList<Selection>();
    
    /**
     * One hour, against a REPORT_PERIOD of one week, 604,800,000 ms.
     */
    static private final long BACKOFF_PERIOD = 60L * 60000;
    static private final long REPORT_PERIOD = 24L * 7 * 60 * 60 * 1000;
    
    private boolean mAfterAutoSpace = false;
    
    /**
     * Start and end are kept in order, and -1 marks an unknown position, as made by the
     * no-argument constructor.
     */
    public static class Selection {
		private int start;
		private int end;

		public Selection() {
			this(-1);
		}

		public Selection(int cursorPos) {
			this(cursorPos, cursorPos);
		}

		public Selection(int startPos, int endPos) {
			if (startPos <= endPos) {
				start = startPos;
				end = endPos;
			} else {
				start = endPos;
				end = startPos;
			}
		}

		@Override
		public String toString() {
			if (hasSelection())
				return start + ":" + end;
			return String.valueOf(start);
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}
		
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof Selection))
				return false;
			Selection that = (Selection)other;
			return this.start == that.start && this.end == that.end;
		}
		
		/**
		 * Sums the two ends; this agrees with equals, since equal selections have equal sums.
		 */
		@Override
		public int hashCode() {
			return start + end;
		}

		public boolean isKnown() {
			return start != -1 && end != -1;
		}

		public boolean hasSelection() {
			return isKnown() && start != end;
		}
	}
    
    Context context;
    public TextEntryState(Context context) {
    	this.context = context;
    	reset();
    }

    @Override
	public String toString() {
    	return "[" + TextUtils.join(",", mSelectionUpdates) + "]";
    }

    public synchronized void loadStats() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        mAutoCompleteCount = prefs.getInt(Stats.Count.count_autocomplete.toString(), 0);
        mBypassCount = prefs.getInt(Stats.Count.count_bypass.toString(), 0);
        mTypedChars = prefs.getInt(Stats.Count.count_chars_in.toString(), 0);
        mGeneratedChars = prefs.getInt(Stats.Count.count_chars_out.toString(), 0);
        // Allocated here, so each load replaces the in-memory counts with the stored ones.
        mPickCount = new int[5];
        mPickCount[0] = prefs.getInt(Stats.Count.count_pick0.toString(), 0);
        mPickCount[1] = prefs.getInt(Stats.Count.count_pick1.toString(), 0);
        mPickCount[2] = prefs.getInt(Stats.Count.count_pick2.toString(), 0);
        mPickCount[3] = prefs.getInt(Stats.Count.count_pick3.toString(), 0);
        mPickCount[4] = prefs.getInt(Stats.Count.count_pick_more.toString(), 0);
	}
    
	synchronized public void saveStats() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(Stats.Count.count_autocomplete.toString(), mAutoCompleteCount);
        edit.putInt(Stats.Count.count_bypass.toString(), mBypassCount);
		edit.putInt(Stats.Count.count_chars_in.toString(), mTypedChars);
		edit.putInt(Stats.Count.count_chars_out.toString(), mGeneratedChars);
		edit.putInt(Stats.Count.count_pick0.toString(), mPickCount[0]);
		edit.putInt(Stats.Count.count_pick1.toString(), mPickCount[1]);
		edit.putInt(Stats.Count.count_pick2.toString(), mPickCount[2]);
		edit.putInt(Stats.Count.count_pick3.toString(), mPickCount[3]);
		edit.putInt(Stats.Count.count_pick_more.toString(), mPickCount[4]);
		edit.commit();
		
		// Reporting is on unless the preference is stored as false. The send runs off the main
		// thread, and last_report is written only after the send finishes or fails.
		if(prefs.getBoolean(Stats.REPORTS_ENABLED, true)) {
			long lastTime = prefs.getLong("last_report", 0);
			final long now = System.currentTimeMillis();
			if (now - lastTime > REPORT_PERIOD) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... arg0) {
						// On failure last_report is set one hour short of a week ago: with
						// 604,800,000 and 3,600,000 ms, any saveStats more than an hour later
						// sends again.
						long newTime;
						try {
							Stats.send();
							newTime = now;
						} catch (IOException e) {
							// retry after BACKOFF_PERIOD instead of a full REPORT_PERIOD
							newTime = now - REPORT_PERIOD + BACKOFF_PERIOD;
						}
						prefs.edit().putLong("last_report", newTime).commit();
						return null;
					}
				}.execute();
			}
		}
	}

    
    public void autoCompleted(CharSequence beforeText, CharSequence afterText) {
		// Counts an auto-completion only when the text changed, but always adds the length
		// difference, which is negative when the text got shorter.
		if (!beforeText.equals(afterText)) {
			mAutoCompleteCount++;
		}
		mGeneratedChars += (afterText.length() - beforeText.length());
    }
    
    public void pickedSuggestion(CharSequence beforeText, CharSequence afterText, int index) {
		// Indexes past 3 are clamped into the last slot, so index 7 counts as pick_more. Generated
		// characters grow by the length difference, so completing hel to hello adds 2.
		++mPickCount[Math.min(index, mPickCount.length - 1)];
		mGeneratedChars += (afterText.length() - beforeText.length());
    }
    
    public void bypassedSuggestions(CharSequence suggestedText) {
        // User typed, ignoring suggestions
        mBypassCount++;
    }
    
    public void typedCharacter() {
        // A typed character counts both as input and as generated output.
        mTypedChars++;
        mGeneratedChars++;
    }

    /**
     * Forgets all expected selections, so getSelection reports an unknown position until
     * setSelection or onUpdateSelection adds one.
     */
    public void reset() {
		mSelectionUpdates.clear();
        setAfterAutoSpace(false);
    }
    
	public Selection getSelection() {
		// Returns the most recent expected selection, or an unknown one at -1 when the queue is
		// empty.
		if (mSelectionUpdates.isEmpty()) {
			Log.e("belvonor.android", "Cursor position is unknown");
			return new Selection();
		}
		return mSelectionUpdates.get(mSelectionUpdates.size() - 1);
	}

	public int getCursorPos() {
		return getSelection().getStart();
	}
    
	public void setSelection(Selection selection) {
		mSelectionUpdates.add(selection);
		setAfterAutoSpace(false);
	}
	
    /**
     * Does nothing for a zero delta or an unknown cursor. Moving before 0 resets the queue.
     * Otherwise a collapsed selection at start plus delta is queued, so start 5 with delta -2 adds
     * position 3 and drops any range.
     */
    public void cursorMoved(int delta) {
    	if (delta == 0) {
    		return;
    	}
		Selection current = getSelection();
		if (!current.isKnown()) {
			return;
		}
		if ((current.start + delta) < 0) {
			Log.e("belvonor.android", "cursorMoved went before start of field: resetting");
			reset();
			return;
		}
		setSelection(new Selection(current.start + delta));
    }

	/**
	 * Drops queued entries from the front until one equals the reported selection, then returns
	 * true and leaves that entry and the later ones queued: with queue 3,4,5 and report 4, the
	 * queue becomes 4,5. With no match, the queue is replaced by the reported selection and false
	 * is returned.
	 */
	public boolean onUpdateSelection(Selection selection) {
		// It's pretty much necessary to keep lists of outstanding updates,
		// since key events, move events and update events are often
		// interleaved in weird ways.
		while (!mSelectionUpdates.isEmpty()) {
			if (selection.equals(mSelectionUpdates.get(0))) {
				return true;
			}
			mSelectionUpdates.remove(0);
		}
		reset();
		setSelection(selection);
		return false;
	}

	public boolean getAfterAutoSpace() {
		return mAfterAutoSpace;
	}

	public void setAfterAutoSpace(boolean afterAutoSpace) {
		mAfterAutoSpace = afterAutoSpace;
	}
}
