package com.belvonor.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Screen for tuning auto-correct radius, weight and resolution with seek bars stored as float
 * preferences, next to a live keyboard that displays the auto-correct result. Every slider change
 * commits its preference and calls refresh, which copies all three preferences into the shared
 * AutoCorrect instance through loadPrefs and reruns the keyboard's autoCorrect. initialize
 * rebuilds the whole screen and is run on create, on a new intent and after reset. A synthetic tap
 * at the keyboard's centre is posted so there is a touch to correct from the start.
 */
public class AutoCorrectSettings extends ActionBarActivity {
    LatinKeyboardView mKbView;
    /**
     * Set only when the debug preference is on; refresh skips it while null.
     */
    TextView mTvDebugSliders;
	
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
    	// Replaces the stored intent before the screen is rebuilt.
    	setIntent(intent);
    	initialize();
    }

    private void initialize() {
        setContentView(R.layout.auto_correct_settings);
        
        mKbView = (LatinKeyboardView) findViewById(android.R.id.keyboardView);
        mKbView.setAutoCorrectVisible(true);

        // Gives the view its text-mode keyboard layout.
        KeyboardSwitcher switcher = new KeyboardSwitcher(this);
        switcher.setInputView(mKbView);
        switcher.setKeyboardMode(KeyboardSwitcher.MODE_TEXT, 0);

        // The radius runs from 0.1 to 12 mm, the weight from 0 to 1 and the resolution from 1 to 5
        // samples per mm, each inside the range its AutoCorrect setter accepts.
        initBar(R.id.sbRadius, "auto_correct_radius", .1f, 12, AutoCorrect.DEFAULT_RADIUS);
        initBar(R.id.sbWeight, "auto_correct_weight", 0, 1, AutoCorrect.DEFAULT_WEIGHT);
        initBar(R.id.sbResolution, "auto_correct_resolution", 1, 5, AutoCorrect.DEFAULT_RESOLUTION);

        if (App.prefs.getBoolean("debug", false)) {
            int[] ids = { R.id.tvWeight, R.id.sbWeight, R.id.tvResolution, R.id.sbResolution };
	        for (int id : ids)
	        	findViewById(id).setVisibility(View.VISIBLE);
	        
        	findViewById(R.id.debugText).setVisibility(View.VISIBLE);
        	mTvDebugSliders = (TextView) findViewById(R.id.tvDebugSliders);
	        mKbView.setDebugView((TextView) findViewById(R.id.tvDebugKeyboard));
        }

        // send a tap at the center of the keyboard through it, then refresh
        mKbView.post(new Runnable() {
			@Override
			public void run() {
				// Posted so the view is laid out and has a non-zero size; one event is reused for
				// down and up, then recycled.
				MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
						mKbView.getWidth() / 2, mKbView.getHeight() / 2, 0);
				mKbView.onTouchEvent(event);
				event.setAction(MotionEvent.ACTION_UP);
				mKbView.onTouchEvent(event);
				event.recycle();
				
				refresh();
			}
		});
    }
    
    private void initBar(int id, final String name, float min, float max, float default_) {
    	// Splits the range into 100 steps.
    	initBar(id, name, min, max, default_, (max - min) / 100);
    }
    
    private void initBar(int id, final String name, final float zero, float max, float default_, final float resolution) {
    	SeekBar sb = (SeekBar) findViewById(id);
    	
    	// Maps the float range to integer progress, e.g. radius 0.1 to 12 in 0.119 steps gives max
    	// 100, and a stored 6.5 gives round(6.4 / 0.119) = 54.
    	sb.setMax(Math.round((max - zero) / resolution));
    	int progress = Math.round((App.prefs.getFloat(name, default_) - zero) / resolution);
    	// Set before the listener is attached, so the initial value writes nothing.
    	sb.setProgress(progress);
    	
    	sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 54 on the radius bar stores 0.1 + 54 × 0.119 ≈ 6.53; commit is
				// synchronous, so refresh reads the new value.
				App.prefs.edit().putFloat(name, zero + progress * resolution).commit();
				refresh();
			}
		});
    }
    
    private void refresh() {
		loadPrefs();
        
        if (mTvDebugSliders != null) {
        	AutoCorrect ac = AutoCorrect.getInstance();
        	mTvDebugSliders.setText(String.format("radius=%.1f, weight=%.1f, resolution=%.1f", ac.getRadius(), ac.getWeight(), ac.getResolution()));
        }
        
        // Reruns auto-correct with the reloaded settings so the display follows each slider
        // change.
        mKbView.autoCorrect();
    }
    
    public static void loadPrefs() {
    	AutoCorrect ac = AutoCorrect.getInstance();
		// An out-of-range stored value makes the setter throw.
		ac.setRadius(App.prefs.getFloat("auto_correct_radius", AutoCorrect.DEFAULT_RADIUS));
		ac.setWeight(App.prefs.getFloat("auto_correct_weight", AutoCorrect.DEFAULT_WEIGHT));
		ac.setResolution(App.prefs.getFloat("auto_correct_resolution", AutoCorrect.DEFAULT_RESOLUTION));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Other menu items return false so default handling applies.
		if (item.getItemId() != R.id.menu_reset) return false;
		
    	SharedPreferences.Editor edit = App.prefs.edit();
    	edit.putFloat("auto_correct_radius", AutoCorrect.DEFAULT_RADIUS);
    	edit.putFloat("auto_correct_weight", AutoCorrect.DEFAULT_WEIGHT);
    	edit.putFloat("auto_correct_resolution", AutoCorrect.DEFAULT_RESOLUTION);
    	// Committed before initialize so the rebuilt bars read the defaults.
    	edit.commit();
    	initialize();
    	return true;
    }
}
