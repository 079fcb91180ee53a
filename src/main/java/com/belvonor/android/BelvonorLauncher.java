/*
 * Shows the launcher preference screen and starts two background threads, one for a one-time
 * statistics report and one to warm up the engine. On resume after a fresh start or a new intent,
 * it checks licensing, activation and dictionary installation, then shows the matching dialog or
 * starts the activation screen. The restarting flag ties onCreate and onNewIntent to onResume, so
 * these checks run once per such event rather than on every resume.
 */
package com.belvonor.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.Preference;
import android.util.Log;

import com.belvonor.engine.BelvonorException;

import java.io.IOException;

public class BelvonorLauncher extends PreferenceFragmentActivity {
    private boolean restarting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.launcher);

        // The debug entry stays on screen only when the debug preference is true.
        if (!App.prefs.getBoolean("debug", false))
            getPreferenceScreen().removePreference(
                    findPreferenceByTitle(R.string.debug));

        // A recreation after a configuration change has saved state, so it does not repeat the
        // resume checks.
        if (savedInstanceState == null) {
            restarting = true;
        }

        // The key is written only after a successful send, so a failed send leaves it absent and
        // the report is retried on the next creation.
        if (!App.prefs.contains("last_report")) {
            new Thread() {
                public void run() {
                    try {
                        Stats.send();
                        App.prefs.edit().putLong("last_report", 0).commit();
                    } catch (IOException ignore) {}
                }
            }.start();
        }

        new Thread() {
            public void run() {
                try {
                    // Calling getEngine early loads the engine and dictionaries in the background,
                    // so a later call with the same language returns the cached instance. Failures
                    // are dropped here.
                    EngineWrapper.getEngine();
                } catch (BelvonorException ignore) {}
            }
        }.start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("gameover", false)) {
            Log.d("belvonor.android", "gameover");
            finish();
        } else {
            restarting = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!restarting)
            return;
        restarting = false;

        // Without a valid key the user only gets a warning whose close button finishes the
        // activity, and no other check runs.
        if (!Licensing.hasValidKey()) {
            new Frag.Alert()
                .setMessage(R.string.piracy_warning)
                .setNegative(R.string.close, new Frag.Alert.Listener() {
                    @Override
                    public void run(FragmentActivity activity) {
                        activity.finish();
                    }
                })
                .show(getSupportFragmentManager());
            return;
        }

        BelvonorActivate.State state = BelvonorActivate.getState(this);
        boolean isActive = state == BelvonorActivate.State.ACTIVE;
        boolean isInstalled = BelvonorActivate.langSelectedAndInstalled();

        // There are four cases. Active and installed shows nothing. Active without a dictionary
        // offers to install a language. Not installed and inactive opens activation directly.
        // Installed but inactive asks whether to activate.
        if (isActive) {
            if (!isInstalled) {
                Log.d("belvonor.android", "Launcher: active but no dictionary installed");
                new Frag.RetainedDialog(BelvonorActivate.getInstallLangDialog(this))
                        .show(getSupportFragmentManager());
            }
        }
        else {
            if (!isInstalled) {
                Log.d("belvonor.android",
                      "Launcher: not done install, launching activate");
                Intent intent = new Intent(this, BelvonorActivate.class);
                startActivity(intent);
            } else {
                Log.d("belvonor.android", "Launcher: installed but inactive, showing " +
                               "prompt");
                new Frag.Alert()
                    .setMessage(R.string.not_activated)
                    .setTitle(R.string.menu_activate)
                    .setPositive(R.string.yes, new Frag.Alert.Listener() {
                        @Override
                        public void run(FragmentActivity activity) {
                            Intent intent = new Intent(
                                    activity, BelvonorActivate.class);
                            activity.startActivity(intent);
                        }
                    })
                    .setNegative(R.string.no, null)
                    .show(getSupportFragmentManager());
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference p) {
        if (p == findPreferenceByTitle(R.string.menu_about)) {
            BelvonorAbout.getDialog().show(getSupportFragmentManager());
            return true;
        }

        return false;
    }
}
