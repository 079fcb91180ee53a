/*
 * A foreground service reads the user's Gmail sent-mail folder over IMAP with an OAuth2 token and
 * passes the plain text of each message to Learning.learn. onStartCommand either starts one static
 * worker thread or flags it to stop. The thread holds wake and Wi-Fi locks, runs download() (or a
 * debug test), shows progress through setProgress, and on exit posts a final notification, clears
 * the thread reference and broadcasts a state change. The highest processed UID is saved after
 * each message, so a later run resumes after it. Stopping is cooperative: the volatile stopThread
 * flag is checked between steps.
 */
package com.belvonor.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.belvonor.engine.BelvonorException;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

public class GmailDownload extends Service {
    // shared prefs
    public static final String LAST_UID_PREF = "gmail_last_uid";
    public static final String USERNAME_PREF = "gmail_username";
    public static final String ACCESS_TOKEN_PREF = "gmail_token";

    private static final String tag = "belvonor.gmail";
    public static final String INTENT_STATE_CHANGED = "GmailDownload.STATE_CHANGED";
    public static final String INTENT_START = "GmailDownload.START";
    public static final String INTENT_STOP = "GmailDownload.STOP";
    private static final String SERVER = "imap.gmail.com";
    /**
     * Keys removed together by forgetAccount.
     */
    private static final String[] PREFERENCES = { LAST_UID_PREF, USERNAME_PREF, ACCESS_TOKEN_PREF };
    /**
     * Seconds handleDownloadFailed waits before download() reconnects.
     */
    private static final int RETRY_INTERVAL = 5;
    private static final int NOTIFY_INTERVAL = 1; // seconds
    /**
     * Notification ids: the progress one is the foreground notification, and the final one is
     * cancelled whenever progress is shown.
     */
    private static final int NOTIFY_PROGRESS = 1;
    private static final int NOTIFY_FINAL = 2;

    /**
     * Static so that GmailMenu can call isRunning without binding; null means no worker exists.
     */
    private static Thread downloadThread;
    /**
     * Volatile because onStartCommand and onDestroy write it on the main thread while the worker
     * reads it.
     */
    private static volatile boolean stopThread;
    /**
     * Time of the last throttled progress update, used by setProgress.
     */
    private long lastNotifyTime = 0;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    @Override
    public void onCreate() {
        super.onCreate();

        // Registers content handlers so that getContent in getPlaintext returns String or
        // Multipart objects; this is installed as the process-wide default before any worker
        // starts.
        MailcapCommandMap mailCap = new MailcapCommandMap();
        mailCap.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mailCap.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mailCap.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        CommandMap.setDefaultCommandMap(mailCap);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(INTENT_START)) {
            // A start while a worker already runs is ignored by startDownloadThread.
            startDownloadThread(intent.getBooleanExtra("debug", false));
        } else if (action.equals(INTENT_STOP)) {
            // Only raises the flag; the worker ends at its next check, and its finally block calls
            // stopSelf.
            stopDownloadThread();
        }

        // If the process is killed, the service is not recreated; the saved UID lets the next
        // manual start resume.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Parses the bundled asset 100 times, after a 3 second pause, using the loop index as the uid.
     * Returns the done text, null on stop, or the exception text, which becomes the final
     * notification title.
     */
    private String runDebugTest() {
        Session session = Session.getInstance(new Properties());

        final int ms = 3000; // 3 sec
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}

        try {
            final int messageCount = 100;
            for (int i = 0; i < messageCount; i++) {
                try (InputStream in = getAssets().open("email_test_0.mime")) {
                    MimeMessage m = new MimeMessage(session, in);
                    handleMessage(m, i);
                }

                setProgress(messageCount, i);
                if (stopThread) return null;
            }

            return getString(R.string.gmail_done);
        } catch (Exception e1) {
            e1.printStackTrace();
            return e1.toString();
        }
    }

    static boolean isRunning() {
        return downloadThread != null;
    }

    private void startDownloadThread(final boolean debug) {
        if (downloadThread != null) return;

        downloadThread = new Thread() {
            public void run() {
                // Stays null when a stop is requested or when an exception escapes, so no final
                // notification is posted.
                String finalNotification = null;
                try {
                    // isRunning is already true here because downloadThread is assigned before
                    // start, so GmailMenu rebuilds its list with the stop item.
                    GmailDownload.stateChanged();
                    acquireWakeLock();

                    setProgress(0, 0);
                    finalNotification = debug ? runDebugTest() : download();
                } finally {
                    // Removes the progress notification that setProgress attached with
                    // startForeground.
                    stopForeground(true);
                    if (finalNotification != null) {
                        Notification n = new NotificationCompat.Builder(App.context)
                            .setContentTitle(finalNotification)
                            .setSmallIcon(R.drawable.belvonor_icon_32)
                            .setAutoCancel(true)
                            .setContentIntent(PendingIntent.getActivity(App.context, 0, new Intent(App.context, GmailMenu.class), 0))
                            .build();
                        NotificationManagerCompat.from(App.context).notify(NOTIFY_FINAL, n);
                    }

                    releaseWakeLock();

                    // Cleared before the broadcast so that GmailMenu's setMenu sees isRunning as
                    // false.
                    downloadThread = null;
                    GmailDownload.stateChanged();
                    stopSelf();
                }
            }
        };

        // Reset before the start so that an earlier stop request does not end the new run at once.
        stopThread = false;
        downloadThread.setPriority(Thread.MIN_PRIORITY);
        downloadThread.start();
    }

    private void stopDownloadThread() {
        stopThread = true;
    }

    @Override
    public void onDestroy() {
        stopDownloadThread();
        super.onDestroy();
    }

    /**
     * Removes the username, token and last UID. GmailMenu.forgetAccount invalidates the token in
     * AccountManager before calling this.
     */
    public static void forgetAccount() {
        SharedPreferences.Editor e = App.prefs.edit();
        for (String k : PREFERENCES) {
            e.remove(k);
        }
        e.commit();
    }

    /**
     * Each pass of the loop connects, finds the sent folder, sorts its messages by UID, skips the
     * ones already processed and handles the rest. Returns the final notification text on success,
     * on a missing folder or on an auth failure, and null on stop. A MessagingException waits in
     * handleDownloadFailed and then tries again; other exceptions go to App.crash.
     */
    private String download() {
        Stats.inc(Stats.Count.count_learning_gmail_run);

        while (true) {
            if (stopThread) return null;

            IMAPFolder folder = null;
            Store imap = null;
            try {
                Properties props = new Properties();
                // SSL plus XOAUTH2, so the access token passed as the password in connect is sent
                // as an OAuth2 bearer token.
                props.put("mail.imap.ssl.enable", "true");
                props.put("mail.imap.auth.mechanisms", "XOAUTH2");

                Session session = Session.getInstance(props);
                imap = session.getStore("imap");
                imap.connect(SERVER, App.prefs.getString(USERNAME_PREF, null), App.prefs.getString(ACCESS_TOKEN_PREF, null));
                // An exact Gmail sent-folder name wins and ends the search; otherwise the last
                // folder whose short name contains "Sent" is kept.
                for (Folder f : imap.getDefaultFolder().list("*")) {
                    String name = f.getName();
                    if (f.getFullName().equals("[Gmail]/Sent Mail") || f.getFullName().equals("[Google Mail]/Sent Mail")) {
                        folder = (IMAPFolder) f;
                        break;
                    }
                    if (name.contains("Sent")) {
                        folder = (IMAPFolder) f;
                    }
                }
                if (folder == null) {
                    Log.e(tag, "sent mail folder not found");
                    return getString(R.string.gmail_failed);
                }
                folder.open(Folder.READ_ONLY);
                if (stopThread) return null;

                Message[] messages = folder.getMessages();
                {
                    int size = messages.length;
                    Log.d(tag, String.format("%d messages in folder", size));
                    setProgress(size, 0);
                }

                // A final copy is needed for the anonymous comparator below.
                final IMAPFolder f = folder;

                try {
                    // Sorted ascending by UID so the skip loop and the saved last UID line up. A
                    // comparator cannot throw checked exceptions, so MessagingException is wrapped
                    // and then unwrapped after the sort, and the stop check inside compare lets a
                    // stop cut a long sort short.
                    Arrays.sort(messages, new Comparator<Message>() {
                        public int compare(Message m1, Message m2) {
                            try {
                                if (stopThread) {
                                    throw new MessagingException("Thread stopped");
                                }

                                // signum of the long difference yields -1, 0 or 1 instead of
                                // casting the raw difference; for example UIDs 9 and 4 give 5,
                                // which becomes 1.
                                return (int) Math.signum(f.getUID(m1) - f.getUID(m2));
                            } catch (MessagingException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                } catch (RuntimeException e) {
                    // Rethrown as the original MessagingException so it takes the retry path.
                    throw (MessagingException) e.getCause();
                }

                int size = messages.length;
                int i = 0;
                // The default 0 means nothing is processed yet, since IMAP UIDs are positive.
                long lastUid = App.prefs.getLong(LAST_UID_PREF, 0);
                // For sorted UIDs 3, 7, 9 and lastUid 7, this leaves i=2, so one message remains.
                while (i < size && f.getUID(messages[i]) <= lastUid) {
                    i++;
                }
                Log.d(tag, String.format("%d messages to process", size - i));

                for (; i < size; i++) {
                    if (stopThread) {
                        return null;
                    }

                    IMAPMessage m = (IMAPMessage) messages[i];
                    long uid = f.getUID(m);
                    handleMessage(m, uid);

                    setProgress(size, i + 1);
                    // Saved after every message with a synchronous commit, so a stop or failure
                    // resumes right after the last completed message.
                    App.prefs.edit().putLong(LAST_UID_PREF, uid).commit();
                }

                return getString(R.string.gmail_done);
            } catch (AuthenticationFailedException e) {
                e.printStackTrace();
                GmailMenu.expireAccessToken();
                return getString(R.string.gmail_auth);
            } catch (MessagingException e) {
                e.printStackTrace();
                handleDownloadFailed();
            } catch (Exception e) {
                App.crash(e);
            } finally {
                if (folder != null && folder.isOpen()) {
                    try {
                        folder.close(false);
                    } catch (MessagingException ignored) {}
                }
                if (imap != null) {
                    try {
                        imap.close();
                    } catch (MessagingException ignored) {}
                }
            }
        }
    }

    /**
     * Shows the indeterminate "check new" state, then sleeps up to RETRY_INTERVAL seconds in
     * one-second steps so a stop is seen within a second.
     */
    private void handleDownloadFailed() {
        setProgress(0, 0);
        try {
            for (int i = 0; i < RETRY_INTERVAL && !stopThread; i++) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException ignored) {}
    }

    /**
     * A non-zero size is throttled to one update per NOTIFY_INTERVAL: with the last update at t=0,
     * calls at 0.5s and 1.0s are dropped and one at 1.2s is shown. A size of 0 shows an
     * indeterminate bar, is never throttled and does not move lastNotifyTime.
     */
    private void setProgress(int size, int i) {
        long now = System.currentTimeMillis();

        if (size != 0 && now <= lastNotifyTime + NOTIFY_INTERVAL * 1000) {
            return;
        }

        Notification n = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.gmail_in_progress))
                .setContentText(size == 0 ? getString(R.string.gmail_check_new) : String.format("%d/%d", i, size))
                .setSmallIcon(R.drawable.belvonor_icon_32)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(size, i, size == 0)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, GmailMenu.class), 0))
                .build();
        NotificationManagerCompat.from(this).cancel(NOTIFY_FINAL);
        // Reusing one id replaces the notification in place and keeps the service in the
        // foreground while the worker runs.
        startForeground(NOTIFY_PROGRESS, n);

        if (size != 0) {
            lastNotifyTime = now;
        }
    }

    /**
     * Logs the message, pulls out its plain text, learns from it, and saves the user dictionary
     * after each message that has text.
     */
    private void handleMessage(Message message, long uid) throws MessagingException, BelvonorException {
        String contentType = message.getContentType();
        String subject = message.getSubject();
        List<String> addressList = new ArrayList<>();
        String to = TextUtils.join(" ", addressList);
        String logmsg = String.format("Message uid=%s subject=%s contenttype=%s to=%s", uid, subject, contentType, to);
        Log.d(tag, logmsg);

        String plaintext = getPlaintext(message);
        if (plaintext != null) {
            learn(plaintext);
            EngineWrapper.saveUserDict();
        }
    }

    /**
     * Recurses into multipart content through the first body part only, so multipart/alternative
     * with text/plain first yields that text. Any other type returns null, and handleMessage then
     * skips the message.
     */
    private String getPlaintext(Part message) throws MessagingException {
        String plaintext = null;

        try {
            if (message.isMimeType("text/plain")) {
                plaintext = (String) message.getContent();
            } else if (message.isMimeType("text/html")) {
                String html = (String) message.getContent();
                // Html.fromHtml drops the tags and keeps only the rendered text.
                plaintext = Html.fromHtml(html).toString();
            } else if (message.isMimeType("multipart/*")) {
                plaintext = getPlaintext(((Multipart) message.getContent()).getBodyPart(0));
            }
        } catch (IOException e) {
            throw new MessagingException(e.toString(), e);
        }

        return plaintext;
    }

    /**
     * Drops empty lines and lines starting with '>' and joins the rest with spaces. It then splits
     * at ':', '?', '!' or '.' followed by whitespace, and learns only the pieces made entirely of
     * ASCII letters, spaces, commas, apostrophes, double quotes and parentheses. For "Hi there.
     * See you at 5!", "Hi there" is learned and "See you at 5" is rejected because of the digit.
     */
    private void learn(String plaintext) throws BelvonorException {
        StringBuilder sb = new StringBuilder();
        for (String s : plaintext.split("\\r?\\n")) {
            // skip empty and quoted lines
            if (s.length() == 0 || s.charAt(0) == '>') continue;
            sb.append(s + " ");
        }

        for (String s : sb.toString().split("[:?!.]\\s")) {
            Pattern ptn = Pattern.compile("[a-zA-Z,'\")( ]+");
            Matcher m = ptn.matcher(s);
            if (m.matches()) {
                Log.d(tag, "+" + s);
                Learning.learn(this, s, null);
            }
        }
    }

    /**
     * Each lock is created once and held for the whole run so the CPU and Wi-Fi stay up with the
     * screen off; the worker's finally block releases both.
     */
    private synchronized void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            wakeLock.acquire();
        }
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
            wifiLock = wm.createWifiLock(tag);
            wifiLock.acquire();
        }
    }

    private synchronized void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * A local broadcast that GmailMenu receives to rebuild its list; it uses App.context, so any
     * thread can call it.
     */
    public static void stateChanged() {
        LocalBroadcastManager.getInstance(App.context).sendBroadcast(new Intent(INTENT_STATE_CHANGED));
    }
}
