/*
 * Shows a slider for the long-press delay above a preview keyboard. The slider writes the delay in
 * milliseconds to App.prefs as it moves. The reset menu item stores the default delay and rebuilds
 * the screen through initialize.
 */
package com.belvonor.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;

public class TimingSettings extends ActionBarActivity {

	LatinKeyboardView mKbView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		initialize();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.reset, menu);
		return true;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		initialize();
	}
	
	private void initialize() {
		setContentView(R.layout.timing_settings);
		mKbView = (LatinKeyboardView)findViewById(android.R.id.keyboardView);
		KeyboardSwitcher kbSwitch = new KeyboardSwitcher(this);
		kbSwitch.setInputView(mKbView);
		kbSwitch.setKeyboardMode(KeyboardSwitcher.MODE_TEXT, 0);
		
		// The range is 100 to 1000 ms; the shorter initBar splits it into 100 steps, so each step
		// is 9 ms.
		initBar(R.id.sbLongPressDelay, "long_press_delay", 100, 1000, KeyboardView.DEFAULT_LONG_PRESS_DELAY);
	}
	
	private void initBar(
			int id, String pref,
			float lVal, float hVal,
			float defaultVal) {
		initBar(id, pref, lVal, hVal, defaultVal, (hVal - lVal) / 100);
	}
	
	private void initBar(
			int id,
			final String pref,
			final float lVal,
			float hVal,
			float defaultVal,
			final float step) {
		SeekBar bar = (SeekBar)findViewById(id);
		// With 100 to 1000 and a step of 9, the bar max is 100, and a stored 400 sets progress to
		// round(300/9) = 33. The listener is attached after this, so positioning the bar writes
		// nothing.
		bar.setMax(Math.round((hVal - lVal) / step));
		float cur = App.prefs.getFloat(pref, defaultVal);
		bar.setProgress(Math.round((cur - lVal) / step));
		
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onProgressChanged(SeekBar bar, int val, boolean user) {
				// Progress maps back by the same step, so progress 33 stores 397 ms. Every change
				// is saved, but only user drags show the value as a toast.
				float newFloat = lVal + (val * step);
				App.prefs.edit().putFloat(pref, newFloat).commit();
				if(user) {
					String string = String.format("%.0f ms", newFloat);
					(new App.Toast(string)).setKey("TimingSettings").show();
				}
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_reset:
			SharedPreferences.Editor edit = App.prefs.edit();
			edit.putFloat("long_press_delay", KeyboardView.DEFAULT_LONG_PRESS_DELAY);
			edit.commit();
			// Rebuilding reloads the bar from the stored default.
			initialize();
			return true;
		default:
			return false;
		}
	}
}
