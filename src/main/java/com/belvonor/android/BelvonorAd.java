/*
 * Keeps the running Belvonor instance informed of which ad activity, if any, is alive. onResume
 * registers it and onDestroy clears it, and each time the window gains focus the task is pushed to
 * the back.
 */
package com.belvonor.android;

import android.app.Activity;
import android.util.Log;

/**
 * While alive, this activity registers itself with the running Belvonor instance and keeps
 * itself out of the foreground.
 */
public class BelvonorAd extends Activity {
    @Override
    protected void onResume() {
        Log.i("belvonor.android", "BelvonorAd.onResume");
        super.onResume();

        Belvonor belvonor = Belvonor.getInstance();
        if (belvonor != null) {
            belvonor.setAdActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i("belvonor.android", "BelvonorAd.onDestroy");
        super.onDestroy();

        Belvonor belvonor = Belvonor.getInstance();
        if (belvonor != null) {
            belvonor.setAdActivity(null);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Passing true moves the task back even when this activity is not the root of its
            // task.
            moveTaskToBack(true);
        }
    }
}
