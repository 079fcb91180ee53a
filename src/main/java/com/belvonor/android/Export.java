/*
 * Backs up and restores the user dictionary through the system document picker. exportIntent and
 * importIntent build the picker requests. With the returned URI, exportResult saves the engine's
 * user dictionary to a temporary file in app storage and copies it out. importResult asks for
 * confirmation, then copies the chosen document in, loads it as the user dictionary and saves it
 * under the current language. Both transfers run in Frag.Async tasks and report failure through
 * App.cantHappen or success with a toast.
 */
package com.belvonor.android;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.belvonor.engine.BelvonorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Export {
    /**
     * Pairs the picked document URI with its display name, which getResult reads from the content
     * provider.
     */
    private static class Result {
        String basename;
        Uri uri;

        File getTempFile() {
            // getName strips any path parts from the display name, so the temp file sits directly
            // in the files directory; a leftover file with the same name is deleted first.
            File tempFile = new File(App.context.getFilesDir(),
                                     new File(basename).getName());
            tempFile.delete();
            return tempFile;
        }
    }

    private static String getCurrentLang() {
        return App.prefs.getString("language", "en.uk");
    }

    public static Intent exportIntent(String ext) {
        DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        // With language "en.uk" and extension "fxpn", the suggested title has the form
        // user.en.uk-yyyyMMdd-HHmmss.fxpn. Locale.US keeps the timestamp digits ASCII.
        String basename = EngineWrapper.userDictBasename(
                getCurrentLang() + "-" + df.format(new Date()), ext);

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_TITLE, basename);
        return intent;
    }

    public static void exportResult(final FragmentActivity activity, Intent data) {
        final Result result = getResult(activity, data);

        new Frag.Async(new Frag.Async.Task<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                File tempFile = result.getTempFile();
                try {
                    try {
                        // The engine saves by file name, so the dictionary is written to a local
                        // file first and its bytes are then copied to the picked URI.
                        EngineWrapper.saveUserDict(tempFile.toString());

                        try (InputStream is = new FileInputStream(tempFile);
                             OutputStream os =
                                activity.getContentResolver().openOutputStream(result.uri)) {
                            transferStream(is, os);
                        }
                    }
                    finally {
                        // The temp copy is removed whether saving or copying succeeded or failed.
                        tempFile.delete();
                    }
                } catch (Exception e) {
                    Log.e("belvonor.android", "Export failed");
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute2(Exception result) {
                if (result != null) {
                    // Any failure, including an engine error, arrives here as the exception
                    // returned from doInBackground.
                    App.cantHappen(result);
                } else {
                    new App.Toast(R.string.backup_created).show();
                }
            }
        }).show(activity);
    }

    public static Intent importIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Accepting any type lets a backup be picked whatever type the provider reports for it.
        intent.setType("*/*");
        return intent;
    }

    public static void importResult(final FragmentActivity activity, Intent data) {
        final Result result = getResult(activity, data);

        new Frag.ConfirmedAlert()
                .setTitle(R.string.restore_lang)
                .setMessage(R.string.confirm_restore)
                .setPositive(R.string.restore, new Frag.Alert.Listener() {
                    @Override
                    public void run(FragmentActivity listenerActivity) {
                        Stats.inc(Stats.Count.count_settings_restore_lang_run);
                        new Frag.Async(new ImportTask(result)).show(listenerActivity);
                    }
                })
                .setNegative(R.string.cancel, null)
                .show(activity);
    }

    private static Result getResult(FragmentActivity activity, Intent data) {
        Result result = new Result();
        result.uri = data.getData();
        try (Cursor cursor = activity.getContentResolver().query(result.uri, null, null, null, null)) {
            // Only the first row is read, and its display name later becomes the temp file's name.
            cursor.moveToFirst();
            result.basename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
        return result;
    }

    private static class ImportTask extends Frag.Async.Task<Void, Void, Exception> {
        private Result result;

        public ImportTask(Result result) {
            this.result = result;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            File tempFile = result.getTempFile();
            try {
                try {
                    try (InputStream is = App.context.getContentResolver().openInputStream(result.uri);
                         OutputStream os = new FileOutputStream(tempFile)) {
                        transferStream(is, os);
                    }

                    // Holding the EngineWrapper class lock, the same monitor its synchronized
                    // static methods use, keeps other engine calls from running between the save,
                    // the load and the resave.
                    synchronized (EngineWrapper.class) {
                        // Saving first writes the current user dictionary to its own file, so the
                        // fallback reload below restores what the user had.
                        EngineWrapper.saveUserDict();

                        try {
                            EngineWrapper.loadUserDict(tempFile.toString());

                            // Save immediately under the current language's
                            // file name.
                            EngineWrapper.saveUserDict();
                        } catch (BelvonorException fe) {
                            // On a load failure, the language's own file, saved just above, is
                            // reloaded before the error is passed on. If that reload also fails,
                            // loadUserDict falls back to an empty dictionary.
                            EngineWrapper.loadUserDict();
                            throw fe;
                        }
                    }
                } finally {
                    tempFile.delete();
                }
            } catch (Exception e) {
                Log.e("belvonor.android", "Import failed");
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute2(Exception result) {
            if (result != null) {
                App.cantHappen(result);
            } else {
                new App.Toast(R.string.restore_complete).show();
            }
        }
    }

    private static void transferStream(InputStream in, OutputStream out) throws IOException {
        // Copy in chunks of 1048576 bytes.
        byte[] buf = new byte[1048576];
        int count;
        // Each pass writes exactly count bytes, so a short read never copies stale bytes left in
        // the buffer from an earlier pass.
        while ((count = in.read(buf)) != -1) {
            out.write(buf, 0, count);
        }
    }
}
