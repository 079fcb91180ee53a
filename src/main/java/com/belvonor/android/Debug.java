/*
 * Debug settings screen whose preference clicks turn debug mode off, show stats, or start a
 * background thread that teaches the engine from a chosen text file. The thread asks its subclass
 * for file names, either from a web listing or from a folder on external storage. It shows a
 * picker on the UI thread and waits until the picker's click or cancel wakes it. It then opens the
 * chosen file, learns it line by line and closes it. The shared picker field lets onDestroy cancel
 * a list still open, and the engine's half-life setting is raised during learning and restored
 * afterwards.
 */
package com.belvonor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v7.preference.Preference;
import android.util.Log;

import com.belvonor.engine.Engine;
import com.belvonor.engine.BelvonorException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Debug extends PreferenceFragmentActivity {
    public static final String pref = "debug";
    /**
     * Set on the UI thread by a learner thread and read by onDestroy, so only the latest shown
     * picker can be cancelled there.
     */
    private AlertDialog picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.debug);
    }

    @Override
    protected void onDestroy() {
        // A file list closed with the window sends no cancel, which its learner waits for.
        if (picker != null && picker.isShowing()) picker.cancel();
        super.onDestroy();
    }

    /**
     * Returns true for the four handled keys and false for any other key or a null key, leaving
     * those clicks to the default handling.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        if (key == null) return false;

        if (key.equals("disable_debug")) {
            EngineWrapper.setDebugMode(false);
            finish();
        } else if (key.equals("stats")) {
            BelvonorAbout.showStats(Debug.this);
        } else if (key.equals("learnwebtxt")) {
            new FileLearner() {
                @Override
                public List<String> listFiles() throws IOException {
                    DefaultHttpClient client = new DefaultHttpClient();
                    HttpResponse response = client.execute(new HttpGet("https://files.example/public/txt/"));
                    String body = EntityUtils.toString(response.getEntity());
                    
                    // Group 1 is the quoted href value ending in ".txt", and names are collected
                    // in the order they appear on the page.
                    Matcher m = Pattern.compile("href=\"(.+\\.txt)\"").matcher(body);
                    List<String> files = new LinkedList<>();
                    while (m.find()) {
                        String filename = m.group(1);
                        Log.d("belvonor.android", filename);
                        files.add(filename);
                    }
                    return files;
                }

                @Override
                public File openFile(String filename) throws IOException {
                    new App.Toast("Downloading "+filename).show();
                    Log.d("belvonor.android", "downloading "+filename);
                    HttpResponse response = (new DefaultHttpClient()).execute(new HttpGet("https://files.example/public/txt/" + filename));
                    if (response.getStatusLine().getStatusCode() == 200) {
                        // Every download overwrites the same private file "txt.part", so only one
                        // downloaded text exists at a time; a non-200 status becomes an
                        // IOException whose message the learner shows as a toast.
                        try (FileOutputStream out = openFileOutput("txt.part", Context.MODE_PRIVATE)) {
                            response.getEntity().writeTo(out);
                        }
                        return getFileStreamPath("txt.part");
                    } else {
                        throw new IOException(response.getStatusLine().toString());
                    }
                }

                @Override
                public void closeFile(String filename) {
                    // the download is always stored as "txt.part"
                    getFileStreamPath("txt.part").delete();
                }
            }.start();
        } else if (key.equals("learnlocaltxt")) {
            new FileLearner() {
                @Override
                public List<String> listFiles() throws IOException {
                    // The filter keeps only names ending in ".txt"; list() returns null when the
                    // folder is missing or unreadable, and that case is reported the same as an
                    // empty folder.
                    String[] list = extdir().list(new FilenameFilter() {
                        @Override
                        public boolean accept(File file, String s) {
                            return s.endsWith(".txt");
                        }
                    });
                    if (list == null || list.length == 0) {
                        throw new IOException("No text files found");
                    } else {
                        // Arrays.asList gives a fixed-size list, which Collections.sort can still
                        // reorder in place.
                        List<String> files = Arrays.asList(list);
                        Collections.sort(files);
                        return files;
                    }
                }

                @Override
                public File openFile(String filename) throws IOException {
                    return new File(extdir(), filename);
                }

                @Override
                public void closeFile(String filename) {
                    // do nothing
                }
            }.start();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Folder "Belvonor" at the root of external storage, used both to list and to open local text
     * files.
     */
    private static File extdir() {
        return new File(Environment.getExternalStorageDirectory(), "Belvonor");
    }

    /**
     * Subclasses supply where names come from and how a name becomes a readable File; run drives
     * them in the order list, pick, open, process, close.
     */
    private abstract class FileLearner extends Thread {
        private String filename = null;

        @Override
        public synchronized void run() {
            // Partial wake lock and wifi lock keep the CPU and network up while a long file
            // downloads or is learned with the screen off.
            setPriority(MIN_PRIORITY);
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            final PowerManager.WakeLock cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Debug.class.getName());
            cpuWakeLock.acquire();
            WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
            final WifiManager.WifiLock wifiWakeLock = wm.createWifiLock(Debug.class.getName());
            wifiWakeLock.acquire();
            try {
                final List<String> filenames = listFiles();
                final AlertDialog.Builder b = new AlertDialog.Builder(Debug.this);
                b.setTitle("Choose file");
                b.setItems(filenames.toArray(new String[filenames.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // On cancel this stays null, so run neither processes nor closes a file.
                        filename = filenames.get(which);
                        synchronized (FileLearner.this) { FileLearner.this.notify(); }
                    }
                });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) { synchronized (FileLearner.this) { FileLearner.this.notify(); } }
                });
                // The dialog is built on this thread but must be shown on the UI thread.
                runOnUiThread(new Runnable() { @Override public void run() { picker = b.show(); } });
                // wait for the user to pick a file or cancel the dialog
                wait();
                if (filename != null) {
                    processFile(openFile(filename));
                    new App.Toast("Learning complete").show();
                }
            } catch (Exception e) {
                Log.e("belvonor.android", "Learning failed", e);
                new App.Toast(e.toString()).setDuration(android.widget.Toast.LENGTH_LONG).show();
            } finally {
                // Runs after success, failure or cancel, so both locks are released in every case
                // that reaches the try.
                if (filename != null) closeFile(filename);
                cpuWakeLock.release();
                wifiWakeLock.release();
            }
        }

        public abstract List<String> listFiles() throws IOException;
        public abstract File openFile(String filename) throws IOException;
        public abstract void closeFile(String filename);

        private void processFile(File file) throws BelvonorException, IOException {
            Engine engine = EngineWrapper.getEngine();
            // Holding the engine's lock keeps other users of the engine from seeing the raised
            // half-life or learning concurrently until the original value is restored.
            synchronized (engine) {
                int halflife = Integer.parseInt(engine.getSetting("half-life"));
                long fileLength = file.length();
                long avgWordLength = 7;
                // Word count is estimated as file length over 7; for a 70000-byte file that gives
                // 10000, which replaces a half-life of 5000 while learning and is put back
                // afterwards.
                if (fileLength / avgWordLength > halflife) {
                    engine.setSetting("half-life", String.valueOf(fileLength / avgWordLength));
                }

                BufferedReader in = new BufferedReader(new FileReader(file));
                int progress = -1;
                long pos = 0;
                int max = 10;
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        Learning.learn(Debug.this, line, null);
                        pos += line.length();
                        // Progress is measured in tenths: with pos 3500 of a 7000-byte file,
                        // 3500/7000*10 rounds to 5 and a "5 / 10" toast appears, only when the
                        // rounded value changes.
                        int nextProgress = Math.round((float) pos / fileLength * max);
                        if (progress != nextProgress) {
                            progress = nextProgress;
                            new App.Toast(String.format(Locale.getDefault(), "%d / %d", progress, max)).show();
                        }
                    }
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // best effort
                    }
                    // Runs even when reading or learning throws, so learned words are saved and
                    // the original half-life is restored.
                    EngineWrapper.saveUserDict();
                    engine.setSetting("half-life", String.valueOf(halflife));
                }
            }
        }
    }
}
