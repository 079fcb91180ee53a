/*
 * A settings screen drives the Gmail learning flow: it builds a list of actions from the saved
 * account, the saved token and whether the download is running. It rebuilds that list on resume
 * and whenever GmailDownload broadcasts a state change. Choosing an account stores its name,
 * authorizing asks AccountManager for an OAuth2 mail token and stores it, and start and stop send
 * intents to the GmailDownload service. Forgetting an account invalidates the token in
 * AccountManager before GmailDownload clears the stored keys.
 */
package com.belvonor.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.Preference;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GmailMenu extends PreferenceFragmentActivity {
    private static final String ACCOUNT_TYPE = "com.google";
    /**
     * An AccountManager token type that asks for an OAuth2 token with full mail scope; download()
     * logs in with it through XOAUTH2.
     */
    private static final String TOKEN_TYPE = "oauth2:https://mail.google.com/";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Stats.inc(Stats.Count.count_learning_gmail);

        // Removes three preference keys that nothing in these files reads.
        App.prefs.edit().remove("gmail_token_secret").remove("gmail_done").remove("gmail_paused").commit();

        // Registered here and unregistered in onDestroy, so broadcasts update the list even while
        // the screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(onStateChanged, new IntentFilter(GmailDownload.INTENT_STATE_CHANGED));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onStateChanged);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setMenu();
    }

    private BroadcastReceiver onStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setMenu();
        }
    };

    /**
     * Rebuilds the whole screen each time. While running, only Stop is shown (plus nothing else).
     * With no account, Choose is shown. With an account but no token, Authorize and Clear are
     * shown; with a token, Start (labelled "check new" once a last UID exists) and Clear. The
     * debug item is added only when not running. getAccount may clear the prefs here if the saved
     * account left the device.
     */
    private void setMenu() {
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));

        final Account account = getAccount();
        getSupportActionBar().setTitle(account == null ? getString(R.string.gmail_title) : account.name);

        if (GmailDownload.isRunning()) {
            addMenuItem("gmail_stop", getString(R.string.gmail_stop));
        } else {
            if (account == null) {
                addMenuItem("gmail_choose", getString(R.string.gmail_choose));
            } else {
                if (!App.prefs.contains(GmailDownload.ACCESS_TOKEN_PREF)) {
                    addMenuItem("gmail_auth", getString(R.string.gmail_auth));
                } else {
                    addMenuItem("gmail_start", getString(App.prefs.contains(GmailDownload.LAST_UID_PREF) ? R.string.gmail_check_new : R.string.gmail_start));
                }
                addMenuItem("gmail_clear", getString(R.string.gmail_clear));
            }

            if (App.prefs.getBoolean("debug", false)) {
                addMenuItem("debug", "Run debug test");
            }
        }
    }

    /**
     * The key must match one of the strings tested in onPreferenceTreeClick.
     */
    private void addMenuItem(String key, String text) {
        Preference p = new Preference(this);
        p.setKey(key);
        p.setTitle(text);
        getPreferenceScreen().addPreference(p);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        boolean handled = true;
        String key = preference.getKey();

        if (key.equals("debug")) {
            Intent i = new Intent(GmailDownload.INTENT_START, null, this, GmailDownload.class);
            i.putExtra("debug", true);
            startService(i);
        } else if (key.equals("gmail_choose")) {
            chooseAccount();
        }
        else if (key.equals("gmail_auth")) {
            authorizeGmail();
        }
        else if (key.equals("gmail_start")) {
            // Asks for confirmation before the background fetch starts.
            new Frag.Alert()
                    .setTitle(R.string.gmail_title)
                    .setMessage(R.string.gmail_will_fetch_in_background)
                    .setPositive(R.string.ok, new Frag.Alert.Listener() {
                        @Override
                        public void run(FragmentActivity activity) {
                            startService(new Intent(GmailDownload.INTENT_START, null, activity, GmailDownload.class));
                        }})
                    .setNegative(R.string.cancel, null)
                    .show(this);
        }
        else if (key.equals("gmail_stop")) {
            startService(new Intent(GmailDownload.INTENT_STOP, null, this, GmailDownload.class));
        }
        else if (key.equals("gmail_clear")) {
            new Frag.Alert()
                    .setTitle(R.string.gmail_clear)
                    .setMessage(R.string.are_you_sure)
                    .setPositive(R.string.forget, new Frag.Alert.Listener() {
                        @Override
                        public void run(FragmentActivity activity) {
                            GmailMenu.forgetAccount();
                        }})
                    .setNegative(R.string.cancel, null)
                    .show(this);
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Lists the device's Google accounts followed by an "add" entry, so an index past the accounts
     * means add. With two accounts, indices 0 and 1 pick an account and index 2 adds one.
     */
    private void chooseAccount() {
        List<String> menu = new ArrayList<>();
        final Account accounts[] = getAllAccounts();
        for (Account account : accounts) {
            menu.add(account.name);
        }
        menu.add(getString(R.string.gmail_add));

        new Frag.Alert()
                .setTitle(R.string.gmail_auth)
                .setList(menu, new Frag.Alert.ListListener() {
                    @Override
                    public void run(FragmentActivity activity, int which) {
                        GmailMenu gm = (GmailMenu) activity;
                        if (which < accounts.length) {
                            setAccount(accounts[which].name);
                        } else {
                            // The activity handed to the listener is used both to show the
                            // add-account screens and to supply the callback that stores the new
                            // name.
                            AccountManager.get(App.context).addAccount(ACCOUNT_TYPE, TOKEN_TYPE, null, null, gm, gm.onAccountAdded, null);
                        }
                    }})
                .setNegative(R.string.cancel, null)
                .show(this);
    }

    /**
     * Stores the added account's name; a cancel is ignored silently and other errors are shown as
     * a toast.
     */
    AccountManagerCallback<Bundle> onAccountAdded = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                Bundle bundle = future.getResult();
                setAccount(bundle.getString(AccountManager.KEY_ACCOUNT_NAME));
            } catch (OperationCanceledException e) {
            } catch (AuthenticatorException e) {
                new App.Toast(e.getMessage()).setDuration(Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                new App.Toast(e.getMessage()).setDuration(Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Stores the token and broadcasts so the list switches from Authorize to Start.
     */
    AccountManagerCallback<Bundle> onGotToken = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                Bundle bundle = future.getResult();
                String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                App.prefs.edit().putString(GmailDownload.ACCESS_TOKEN_PREF, token).commit();
                GmailDownload.stateChanged();
            } catch (OperationCanceledException e) {
            } catch (AuthenticatorException e) {
                new App.Toast(e.getMessage()).setDuration(Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                new App.Toast(e.getMessage()).setDuration(Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Passing this activity lets AccountManager show its consent screen; the item is only offered
     * when getAccount returned an account.
     */
    private void authorizeGmail() {
        AccountManager accountManager = AccountManager.get(App.context);
        accountManager.getAuthToken(getAccount(), TOKEN_TYPE, null, this, onGotToken, null);
    }

    private static void setAccount(String username) {
        App.prefs.edit().putString(GmailDownload.USERNAME_PREF, username).commit();
        GmailDownload.stateChanged();
    }

    /**
     * The order matters: expireAccessToken reads the token before GmailDownload.forgetAccount
     * removes it, or there would be nothing to invalidate.
     */
    private static void forgetAccount() {
        expireAccessToken();
        GmailDownload.forgetAccount();
        GmailDownload.stateChanged();
    }

    /**
     * Invalidates the cached token so the next getAuthToken returns a fresh one, then removes it
     * from prefs; does nothing when no token is saved. download() calls this on an authentication
     * failure.
     */
    public static void expireAccessToken() {
        String old = App.prefs.getString(GmailDownload.ACCESS_TOKEN_PREF, null);
        if (null != old) {
            AccountManager accountManager = AccountManager.get(App.context);
            accountManager.invalidateAuthToken(ACCOUNT_TYPE, old);
            App.prefs.edit().remove(GmailDownload.ACCESS_TOKEN_PREF).commit();
        }
    }

    /**
     * Returns the device account whose name matches the saved one. If the saved name is no longer
     * on the device, it forgets the account, which also clears the token and last UID, and returns
     * null.
     */
    private static Account getAccount() {
        String name = App.prefs.getString(GmailDownload.USERNAME_PREF, null);
        if (name != null) {
            for (Account account : getAllAccounts()) {
                if (account.name.equals(name)) {
                    return account;
                }
            }

            forgetAccount();
        }

        return null;
    }

    private static Account[] getAllAccounts() {
        AccountManager accountManager = AccountManager.get(App.context);
        return accountManager.getAccountsByType(ACCOUNT_TYPE);
    }
}
