/*
 * Runs the mail learning flow end to end: GmailMenu starts the GmailDownload service,
 * runStartedService hands each queued start intent to one service controller, and awaitEnd waits
 * until the service stops and the menu no longer offers stop. Tests then check the stored last
 * UID, the words the engine now expands, the final notification and the menu rows. setUp registers
 * the account and its token with AccountManager before the menu is built, and withAccount writes
 * the user name, token and last UID preferences directly to skip the menu steps.
 */
package com.belvonor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.preference.PreferenceScreen;

import com.belvonor.stubs.Stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Mail learning against the IMAP stand-in; the device's account and its OAuth token come from
 * Robolectric's AccountManager.
 */
@RunWith(BelvonorTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class MailTest {
  /**
   * Token type under which the token is stored and looked up in AccountManager.
   */
  private static final String TOKEN_TYPE = "oauth2:https://mail.google.com/";
  private final Account account = new Account(Stubs.ACCOUNT, "com.google");
  private GmailMenu menu;
  private ServiceController<GmailDownload> service;

  @Before
  public void setUp() throws Exception {
    ServerJobs.setUp();
    TestLang.install();
    shadowOf(AccountManager.get(App.context)).addAccount(account);
    AccountManager.get(App.context).setAuthToken(account, TOKEN_TYPE, Stubs.TOKEN);
    menu = Robolectric.buildActivity(GmailMenu.class).setup().get();
  }

  /** @return the titles the menu shows now */
  private List<String> items() {
    // Idles first so posted menu updates have run before the rows are read.
    Screens.idle();
    PreferenceScreen s = menu.getPreferenceScreen();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < s.getPreferenceCount(); i++)
      titles.add(s.getPreference(i).getTitle().toString());
    return titles;
  }

  private List<String> items(int... ids) {
    List<String> titles = new ArrayList<>();
    for (int id : ids)
      titles.add(menu.getString(id));
    return titles;
  }

  /** Runs the service the menu started as Android does. */
  private void runStartedService() {
    Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    // One controller is created on first use and reused, so a stop intent reaches the same service
    // instance as the start.
    if (service == null)
      service = Robolectric.buildService(GmailDownload.class, i).create();
    service.withIntent(i).startCommand(0, 1);
  }

  private void awaitEnd() throws Exception {
    String stop = menu.getString(R.string.gmail_stop);
    ServerJobs.await(() -> !GmailDownload.isRunning() && !items().contains(stop));
  }

  /** @return the title of the notification a finished run leaves, or null */
  private static String finalNotice() {
    NotificationManager nm =
        (NotificationManager)App.context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification id 2 is the one a finished run leaves.
    Notification n = shadowOf(nm).getNotification(2);
    return n == null ? null : shadowOf(n).getContentTitle().toString();
  }

  private static void withAccount(String token, long lastUid) {
    App.prefs.edit().putString(GmailDownload.USERNAME_PREF, Stubs.ACCOUNT)
        .putString(GmailDownload.ACCESS_TOKEN_PREF, token)
        .putLong(GmailDownload.LAST_UID_PREF, lastUid).commit();
  }

  @Test
  public void chooseAuthorizeStartLearnsTheSentFolderThenForget() throws Exception {
    Screens.click(menu, R.string.gmail_choose);
    // Item 0 is the account added in setUp; choosing it offers authorize.
    shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
    assertEquals(items(R.string.gmail_auth, R.string.gmail_clear), items());
    Screens.click(menu, R.string.gmail_auth);
    assertEquals(Stubs.TOKEN, App.prefs.getString(GmailDownload.ACCESS_TOKEN_PREF, null));
    Screens.click(menu, R.string.gmail_start);
    Screens.press(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
    runStartedService();
    awaitEnd();
    // A run from UID 0 ends with 3 as the last UID and all three words learned.
    assertEquals(3, App.prefs.getLong(GmailDownload.LAST_UID_PREF, 0));
    assertTrue(ServerJobs.expand("yesterd").contains("yesterday"));
    assertTrue(ServerJobs.expand("prun").contains("pruning"));
    assertTrue(ServerJobs.expand("paint").contains("painters"));
    assertEquals(menu.getString(R.string.gmail_done), finalNotice());
    assertEquals(items(R.string.gmail_check_new, R.string.gmail_clear), items());
    Screens.click(menu, R.string.gmail_clear);
    Screens.press(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals(items(R.string.gmail_choose), items());
    assertFalse(App.prefs.contains(GmailDownload.LAST_UID_PREF));
  }

  @Test
  public void nextRunResumesAfterTheLastUid() throws Exception {
    // Starting after UID 2 reads only later mail: painters is learned, yesterday is not.
    withAccount(Stubs.TOKEN, 2);
    App.context.startService(new Intent(GmailDownload.INTENT_START, null, App.context,
        GmailDownload.class));
    runStartedService();
    awaitEnd();
    assertEquals(3, App.prefs.getLong(GmailDownload.LAST_UID_PREF, 0));
    assertTrue(ServerJobs.expand("paint").contains("painters"));
    assertFalse(ServerJobs.expand("yesterd").contains("yesterday"));
  }

  /** @return the sockets this JVM has open */
  private static long sockets() {
    // Counts entries of /proc/self/fd that link to a socket, which needs a Linux /proc.
    return Arrays.stream(new File("/proc/self/fd").listFiles()).filter(fd -> {
      try {
        return Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:");
      } catch (IOException e) {
        return false;  // closed since listed
      }
    }).count();
  }

  @Test
  public void aRunLeavesNoConnectionToTheMailServerOpen() throws Exception {
    withAccount(Stubs.TOKEN, 3);
    long before = sockets();
    App.context.startService(new Intent(GmailDownload.INTENT_START, null, App.context,
        GmailDownload.class));
    runStartedService();
    awaitEnd();
    assertTrue(sockets() <= before);
  }

  @Test
  public void refusedTokenSendsTheUserBackToAuthorize() throws Exception {
    // The expired token is set in both AccountManager and the preferences; after the refused run
    // it is gone from AccountManager and the menu asks for authorization again.
    AccountManager.get(App.context).setAuthToken(account, TOKEN_TYPE, "ya29.expired");
    withAccount("ya29.expired", 0);
    App.context.startService(new Intent(GmailDownload.INTENT_START, null, App.context,
        GmailDownload.class));
    runStartedService();
    awaitEnd();
    assertEquals(menu.getString(R.string.gmail_auth), finalNotice());
    assertEquals(items(R.string.gmail_auth, R.string.gmail_clear), items());
    assertNull(AccountManager.get(App.context).peekAuthToken(account, TOKEN_TYPE));
  }

  @Test
  public void debugRunLearnsTheTestMailUntilStopped() throws Exception {
    withAccount(Stubs.TOKEN, 0);
    App.prefs.edit().putBoolean("debug", true).commit();
    menu = Robolectric.buildActivity(GmailMenu.class).setup().get();
    // The debug row exists only because debug was on when this menu was built.
    Screens.click(menu, "Run debug test");
    runStartedService();
    ServerJobs.await(() -> items().equals(items(R.string.gmail_stop)));
    // Stop goes to the same service as another intent; the stopped run leaves no final
    // notification.
    Screens.click(menu, R.string.gmail_stop);
    runStartedService();
    awaitEnd();
    assertTrue(ServerJobs.expand("lemon").contains("lemonade"));
    assertNull(finalNotice());
    assertEquals(List.of(menu.getString(R.string.gmail_check_new),
        menu.getString(R.string.gmail_clear), "Run debug test"), items());
  }
}
