package com.belvonor.android;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * An activity showing one preference screen at a time in a PreferenceFragmentCompat. Opening a
 * sub-screen pushes the current screen on screenStack, and Back pops it. The fragment is added
 * and created in onCreate, so subclasses can load and look up preferences right after
 * super.onCreate.
 */
public class PreferenceFragmentActivity extends ActionBarActivity {
    /**
     * The screen loaded by addPreferencesFromResource, holding every sub-screen.
     */
    protected PreferenceScreen rootScreen;
    /**
     * The screens left by opening sub-screens, the latest on top.
     */
    protected Deque<PreferenceScreen> screenStack = new ArrayDeque<PreferenceScreen>();

    private PreferencesFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity gets its fragment back from the fragment manager.
        FragmentManager fm = getSupportFragmentManager();
        mFragment = (PreferencesFragment)fm.findFragmentById(android.R.id.content);
        if (mFragment == null) {
            mFragment = new PreferencesFragment();
            fm.beginTransaction().add(android.R.id.content, mFragment).commitNow();
        }
    }

    public void addPreferencesFromResource(int preferencesResId) {
        mFragment.addPreferencesFromResource(preferencesResId);
        rootScreen = mFragment.getPreferenceScreen();
    }

    /**
     * Searches every screen from the root.
     */
    public Preference findPreference(CharSequence key) {
        return rootScreen.findPreference(key);
    }

    /**
     * Finds the first preference whose title is the given string, searching every screen from the
     * root.
     */
    public Preference findPreferenceByTitle(int titleResId) {
        return findPreferenceByTitle(rootScreen, getString(titleResId));
    }

    private static Preference findPreferenceByTitle(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference.getTitle() != null && title.equals(preference.getTitle().toString())) {
                return preference;
            }
            if (preference instanceof PreferenceGroup) {
                Preference found = findPreferenceByTitle((PreferenceGroup)preference, title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public PreferenceManager getPreferenceManager() {
        return mFragment.getPreferenceManager();
    }

    /**
     * The screen shown now.
     */
    public PreferenceScreen getPreferenceScreen() {
        return mFragment.getPreferenceScreen();
    }

    public void setPreferenceScreen(PreferenceScreen screen) {
        mFragment.setPreferenceScreen(screen);
    }

    /**
     * Called for every click on a preference. Returning true marks the click handled; otherwise a
     * preference with an intent starts it. Sub-screens open before this is called.
     */
    public boolean onPreferenceTreeClick(Preference preference) {
        return false;
    }

    private void openScreen(PreferenceScreen screen) {
        screenStack.push(getPreferenceScreen());
        setPreferenceScreen(screen);
    }

    @Override
    public void onBackPressed() {
        if (!screenStack.isEmpty()) {
            setPreferenceScreen(screenStack.pop());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the screens and passes their clicks to the activity.
     */
    public static class PreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The activity loads the preferences.
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            return ((PreferenceFragmentActivity)getActivity()).onPreferenceTreeClick(preference);
        }

        @Override
        public void onNavigateToScreen(PreferenceScreen screen) {
            ((PreferenceFragmentActivity)getActivity()).openScreen(screen);
        }
    }
}
