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

        Belvonor f = Belvonor.getInstance();
        if (f != null) {
            // With no running instance there is nothing to register with.
            f.setAdActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i("belvonor.android", "BelvonorAd.onDestroy");
        super.onDestroy();

        Belvonor f = Belvonor.getInstance();
        if (f != null) {
            f.setAdActivity(null);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Every time it gains focus it sends its task to the back.
            moveTaskToBack(true);
        }
    }
}
