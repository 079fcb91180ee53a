package com.belvonor.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.belvonor.engine.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Live preview for key and candidate sizing: each slider change is saved and the keyboard is
 * rebuilt at once.
 */
public class KeySizeSettings extends Activity {

	public static final int PREDICTION_ROWS_DEFAULT = 1;
	public static final int PREDICTION_ROWS_EXTRA_DEFAULT = 3;
	
	private LatinKeyboardView mKBView;
	private CandidateView mCandidateView;
	private KeyboardSwitcher mKBSwitcher;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		// use a 32-bit window format
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		initialize();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return the new intent before the views are rebuilt.
		setIntent(intent);
		
		initialize();
	}
	
	private void initialize() {

		setContentView(R.layout.keysize_settings);
		
	    mKBView = (LatinKeyboardView)findViewById(android.R.id.keyboardView);
		mCandidateView = (CandidateView)findViewById(R.id.candidates);
		
		// add support for swipe and calling the base keyboard listener for the rest of the callback
		mCandidateView.showExtraRows(false);
		mKBView.setOnKeyboardActionListener(new KeyboardView.BaseKeyboardListener() {
			
	    	@Override
	    	public void swipeUp() {
	    		mCandidateView.showExtraRows(true);
	    	}
	    	
	    	@Override
	    	public void swipeDown() {
	    		mCandidateView.showExtraRows(false);
	    	}
		});
	    
		// create and hook up the keyboard switcher
	    mKBSwitcher = new KeyboardSwitcher(this);
	    mKBSwitcher.setInputView(mKBView);
	    
		// initialize the key height scale bar
		initBar(R.id.keyHeightPortrait, "keyheight_portrait", 0.5f, 1.7f, 1f);
		initBar(R.id.keyHeightLandscape, "keyheight_landscape", 0.5f, 1.3f, 1f);
		
		// initialize the key text scale bars
		initBar(R.id.keytextScale, "keytext_scale", 0.5f, 2f, 1f);
		initBar(R.id.altKeytextScale, "altkeytext_scale", 0.5f, 2f, 1f);
		
		// initialize the candidate scale bars
		initBar(R.id.predictionScale, "prediction_scale", 0.5f, 2f, 1f);

		// initialize the prediction rows bars
		initBar(R.id.predictionRows, "prediction_lines", 1f, 5f, PREDICTION_ROWS_DEFAULT, 1f);
		initBar(R.id.predictionRowsExtra, "prediction_lines_extra", 1f, 5f, PREDICTION_ROWS_EXTRA_DEFAULT, 1f);
		
		// setup the candidate views and give it some test data
		ImageView belvonorButton = (ImageView)findViewById(R.id.belvonor_button);
		mCandidateView.initialise(null, belvonorButton);
		List<Result> results = new ArrayList<Result>();
		for (String candidate : "Alpha Bravo Charlie Delta Echo Foxtrot Golf Hotel India Juliet Kilo Lima Mike November Oscar Papa Quebec Romeo Sierra Tango Uniform Whiskey X-Ray Yankee Zulu".split(" ")) {
			// Sample suggestions so the candidate sizing can be previewed.
			results.add(new Result(candidate, "", Result.UNKNOWN_SOURCE, 2));
		}
		mCandidateView.setSuggestions(results);
		
		// refresh the keyboard & keyboard view
		refresh();
	}
	
	private void refresh() {
    	
		// force the keyboard switcher to reload the keyboards with any changes
		mKBSwitcher.clearKeyboards();
    	mKBSwitcher.setKeyboardMode(KeyboardSwitcher.MODE_TEXT, 0);
    	
		mKBView.reloadVisualTheme();
	}
	
	private void initBar(int ID, final String pref, float min, float max, float def) {
		// The default step gives 100 positions. For example, 0.5 to 1.7 gives a step of 0.012, and
		// a stored 1.0 gives progress round(0.5 / 0.012) = 42.
		initBar(ID, pref, min, max, def, (max - min) / 100f);
	}
	private void initBar(int ID, final String pref, final float min, float max, float def, final float step) {
		
		SeekBar bar = (SeekBar)findViewById(ID);
		bar.setMax(Math.round((max - min) / step));
		// A missing preference falls back to def.
		bar.setProgress(Math.round((App.prefs.getFloat(pref, def) - min) / step));
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// The extra-rows state is read before refresh and set again afterwards.
				boolean showExtraRows = mCandidateView.showingExtraRows();
				
				// save the new value
            	App.prefs.edit()
        			.putFloat(pref, min + (progress * step))
        			.commit();
            	
            	refresh();
            	
            	mCandidateView.showExtraRows(showExtraRows);
			}
		});
	}
	
	@Override
    protected void onPause() {
		
    	// reset the keyboard of the running belvonor IME
    	Belvonor belvonor = Belvonor.getInstance();
    	// Null when the IME is not running.
    	if (belvonor != null) {
    		belvonor.resetKeyboard();
    	}
    	
		super.onPause();    	
    }
	
	@Override
	public void onBackPressed() {
		// Back goes to the keyboard view first and closes the activity only if the view did not
		// handle it.
		if(!mKBView.handleBack()) {
			super.onBackPressed();
		}
	}
}
