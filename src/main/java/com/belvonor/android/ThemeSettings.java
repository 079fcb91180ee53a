/*
 * Lets the user pick a sound or a visual theme, chosen by the intent's mode extra, from a list of
 * theme IDs in resource arrays. Each pick is previewed on an embedded keyboard view. The checked
 * theme is stored when the activity pauses, but only if a license is held or the theme is in the
 * free list. refresh builds the whole screen and runs again for each new intent, while the static
 * getCurrentTheme, getDefaultTheme and setCurrentTheme read and write the same preference keys for
 * other code.
 */
package com.belvonor.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class ThemeSettings extends FragmentActivity {
	public static final String SOUND = "sound_theme";
	public static final String VISUAL = "visual_theme";
	
	LatinKeyboardView mKBView;
	ListView mThemeList;	
	String mMode;
	private String[] mThemeIDs;
	/**
	 * IDs from the free resource array; themes outside it are stored only with a license.
	 */
	private Set<String> mFreeThemeIDs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		refresh();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		refresh();
	}
	
	private void refresh() {

		// Rebuilds the layout, so a new intent gets fresh views, list and keyboard state.
		setContentView(R.layout.theme_settings);

		mKBView = (LatinKeyboardView)findViewById(android.R.id.keyboardView);
		mKBView.setOnKeyboardActionListener(new KeyboardView.BaseKeyboardListener());
		KeyboardSwitcher kbSwitch = new KeyboardSwitcher(this);
		kbSwitch.setInputView(mKBView);
		kbSwitch.setKeyboardMode(KeyboardSwitcher.MODE_TEXT, 0);
		
		// The mode extra must be present and equal SOUND or VISUAL; any other value throws an
		// Error below. Each refresh also increments the matching usage counter.
		mMode = getIntent().getExtras().getString("mode");
		
		int themeList, freeList;
		if(mMode.equals(SOUND)) {
			Stats.inc(Stats.Count.count_sound_theme);
			themeList = R.array.themes_sound;
			freeList = R.array.themes_sound_free;
		} else if(mMode.equals(VISUAL)) {
			Stats.inc(Stats.Count.count_visual_theme);
			themeList = R.array.themes_visual;
			freeList = R.array.themes_visual_free;
		} else {
			throw new Error("ThemeSettings: invalid mode");
		}

		mThemeIDs = getResources().getStringArray(themeList);
		mFreeThemeIDs = new TreeSet<String>(Arrays.asList(getResources().getStringArray(freeList)));
		
		mThemeList = (ListView)findViewById(R.id.lvThemes);
		mThemeList.setAdapter(new ArrayAdapter<String>(this, 0, mThemeIDs) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v;
					if(convertView == null) {
						v = LayoutInflater.from(getContext()).inflate(
							R.layout.list_item_radio, parent, false);
					} else {
						v = convertView;
					}
					CheckedTextView text = (CheckedTextView)v.findViewById(android.R.id.text1);
					String id = getItem(position);
					// The display name comes from a string resource named theme_<id>, falling back
					// to the raw ID when none exists; themes outside the free list get the pro
					// suffix.
					int resID = getResources().getIdentifier("theme_" + id, "string", getPackageName());
					String name = resID != 0
						? getString(resID)
						: id;

					if(!isFree(id)) {			
						name += " " + getString(R.string.pro_theme);
					}
					text.setText(name);
					return v;
				}
		});
		mThemeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Reads the list's checked item rather than the clicked position. An unlicensed
				// user who picks a paid theme is offered an upgrade, and the theme is still
				// previewed.
				String currentTheme = getSelectedTheme();
				if(Licensing.getState() == Licensing.State.NONE
				   && !isFree(currentTheme)) {
					Licensing.offerUpgrade(ThemeSettings.this, R.string.theme_upgrade);
				}
				previewTheme(currentTheme);
			}
		});
		
		// Checks the stored theme in the list; if the stored ID is not in the array, no row is
		// checked.
		String currentTheme = getCurrentTheme(this, mMode);
		previewTheme(currentTheme);
		for(int i = 0; i < mThemeIDs.length; i++) {
			if(mThemeIDs[i].equals(currentTheme)) {
				mThemeList.setItemChecked(i, true);
			}
		}
	}
	
	/**
	 * The list restores its checked row during state restore, so the preview is redone to match
	 * it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		previewTheme(getSelectedTheme());
	}
	
	/**
	 * The keyboard view handles back first; the activity closes only when the view does not
	 * consume it.
	 */
	@Override
	public void onBackPressed() {
		if (!mKBView.handleBack()) {
			super.onBackPressed();
		}
	}
	
	/**
	 * Without a license a paid theme is only previewed, and the stored setting keeps its earlier
	 * value.
	 */
	@Override
	protected void onPause() {
	    super.onPause();
	    
	    String theme = getSelectedTheme();
	    if(Licensing.getState() != Licensing.State.NONE || isFree(theme)) {
	    	setCurrentTheme(this, mMode, theme);
	    }
	}
	
	/**
	 * A stored true sound_on flag is replaced by the android sound theme and removed in one
	 * commit, so the migration runs once. When nothing is stored, the resource default is
	 * returned.
	 */
	public static String getCurrentTheme(Context context, String mode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String setting = getSettingKey(mode);
		// migrate the old "sound_on" flag to the sound theme setting
		if(mode.equals(SOUND) && prefs.getBoolean("sound_on", false)) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(setting, "android");
			edit.remove("sound_on");
			edit.commit();
		}
		return prefs.getString(setting, getDefaultTheme(context, mode));
	}
	
	/**
	 * Unknown modes give an empty string.
	 */
	public static String getDefaultTheme(Context context, String mode) {
		if(mode.equals(SOUND)) {
			return context.getString(R.string.themes_sound_default, "");
		} else if(mode.equals(VISUAL)) {
			return context.getString(R.string.themes_visual_default, "");
		} else return "";
	}

	public static void setCurrentTheme(Context context, String mode, String theme) {
		String setting = getSettingKey(mode);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(setting, theme);
		edit.commit();
	}
	
	/**
	 * Returns the same strings as the SOUND and VISUAL constants, and null for any other mode.
	 */
	private static String getSettingKey(String mode) {
		if(mode.equals(SOUND)) {
			return "sound_theme";
		} else if(mode.equals(VISUAL)) {
			return "visual_theme";
		} else return null;
	}
	
	/**
	 * Returns null when no row is checked.
	 */
	private String getSelectedTheme() {
		int position = mThemeList.getCheckedItemPosition();
		return(position >= 0
				? (String)mThemeList.getItemAtPosition(position)
				: null);
	}

	private void previewTheme(String theme) {
		if(mMode.equals(SOUND)) {
			mKBView.setSoundTheme(theme);
		} else if(mMode.equals(VISUAL)) {
			mKBView.setVisualTheme(theme);
		}
	}
	
	private boolean isFree(String theme) {
		return mFreeThemeIDs.contains(theme);
	}
}
