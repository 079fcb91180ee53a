package com.belvonor.android;

import android.util.Log;

import com.belvonor.engine.Engine;
import com.belvonor.engine.BelvonorException;

import java.io.File;

/**
 * Class to handle various special actions related to the Belvonor engine,
 * including dictionary loading and saving.
 */
public class EngineWrapper
{
    /**
     * Dictionary IDs passed to the engine. selectDict(MAIN_DICT, USER_DICT) pairs the two, so both
     * must name loaded dictionaries.
     */
    public static final String MAIN_DICT = "main";  // Main dictionary ID
    public static final String USER_DICT = "user";  // User dictionary ID

    /**
     * This static state is shared. Every method that touches it is synchronized on the class, and
     * the import task holds the same lock to group several calls.
     */
    private static Engine sEngine = null;
    private static String lang = "";        // Language code of current dicts
    private static String langVersion = ""; // Version of current dicts

    /**
     * Get the current engine instance configured appropriately.  The instance
     * is re-instantiated as needed, causing the dictionaries to be
     * [re]loaded.
     *
     * @throws EngineException if any initialization fails
     */
    public synchronized static Engine getEngine() throws BelvonorException
    {
        try {
            String l = App.prefs.getString("language", "");
            // The version key is per language, so installing a new version of the same language
            // changes lv and forces a reload on the next call.
            String lv = App.prefs.getString("lang.version." + l, "");
            // An empty language means none has been selected yet, so nothing is built or loaded.
            if (l.equals(""))
                throw new EngineException(R.string.banner_select_lang);

            /* If the language and version haven't changed, just return the
             * current engine instance. */
            if (l.equals(lang) && sEngine != null &&
                langVersion.equals(lv)) {
                return sEngine;
            }

            // The fields are set before loading because loadDicts and userDictFilename read the
            // static lang, not these locals.
            lang = l;
            langVersion = lv;
            sEngine = new Engine();

            // This must come after the engine is created, since updateDebugMode does nothing while
            // sEngine is null.
            updateDebugMode();

            loadDicts();
            return sEngine;
        }
        catch (EngineException ee) {
            // Show full stack trace in LogCat
            Log.e("belvonor.android", "Engine initialization failed", ee);

            // This object cannot be used
            sEngine = null;
            // With sEngine null, the next call always rebuilds instead of reusing a
            // half-initialized engine.
            lang = "";

            // Rethrown so callers still see the failure. msgID lets the UI show the matching
            // string resource.
            throw ee;
        }
    }

    /**
     * Thrown when engine initialization fails in any way.
     */
    public static class EngineException extends BelvonorException
    {
        /**
         * Stays 0 when the exception is built from a plain string. Only the int constructors set a
         * string resource ID.
         */
        private int msgID;

        public int getMsgID() { return msgID; }

        public EngineException(String msg) { super(msg); }
        public EngineException(String msg, Throwable ee) { super(msg, ee); }
        public EngineException(int id) { this(id, null); }
        public EngineException(int id, Throwable ee) {
            super(App.context.getString(id), ee);
            msgID = id;
        }
    }

    public synchronized static void setDebugMode(boolean debug) {
        // commit() writes synchronously, so updateDebugMode reads the new value.
        App.prefs.edit().putBoolean("debug", debug).commit();
        new App.Toast("Debug mode: " + debug).show();
        updateDebugMode();
    }

    /**
     * Apply the debug mode preference to the engine.  Does nothing if the
     * engine is not currently instantiated.
     */
    private synchronized static void updateDebugMode() {
        if (sEngine == null)
            return;
        try {
            // The engine setting takes the string "1" or "0", not a boolean.
            sEngine.setSetting("debug",
                App.prefs.getBoolean("debug", false) ? "1" : "0");
        }
        catch (BelvonorException fe) {
            // The failure is only logged. The engine stays usable with its previous debug setting.
            Log.e("belvonor.android", "Failed to set debug mode", fe);
        }
    }

    /**
     * Load the dictionaries for the current language.
     *
     * @throws EngineException if loading fails using the selected language
     */
    private synchronized static void loadDicts()
      throws BelvonorException {
        try {
            // For example, lang "en.uk" gives "dict.en.uk.fxpn" in the app's private files
            // directory.
            String basename =
                String.format("dict.%s.fxpn", lang);
            String fn = App.context.getFileStreamPath(basename).getAbsolutePath();
            Log.d("belvonor.android",
                  String.format("loading %s-%s from %s", lang, langVersion, fn));
            sEngine.loadDict(MAIN_DICT, Engine.NO_FLAGS, fn);
        } catch (Exception e) {
            // Any failure loading the main dictionary, including runtime exceptions, becomes
            // lang_load_failed, and the user dictionary is not attempted.
            throw new EngineException(R.string.lang_load_failed, e);
        }

        // A user dictionary without language code is moved to "en.uk"
        File legacy = new File(userDictFilename(""));
        if (legacy.exists()) {
            legacy.renameTo(new File(userDictFilename("en.uk")));
        }

        // This must follow the main load, because loadUserDict selects MAIN_DICT together with the
        // user dictionary.
        loadUserDict();
    }

    /**
     * Load the <i>user</i> dictionary for the current language.  The
     * <i>main</i> dictionary is presumed to already be loaded.  A backup will
     * be made of the current user dictionary if it exists and can't be
     * loaded.  If the user dictionary can't be loaded, an empty user
     * dictionary will be created.
     */
    public synchronized static void loadUserDict()
            throws BelvonorException {
        String fnUser = userDictFilename(lang);
        try {
            loadUserDict(fnUser);
        } catch (BelvonorException fe) {
            File f = new File(fnUser);
            if (f.exists()) {
                // For example, "user.en.uk-error-backup.fxpn". The unreadable file is set aside so
                // the new empty dictionary does not overwrite it on save.
                String backupName = userDictFilename(lang + "-error-backup");
                Log.i("belvonor.android", "Renaming failed user dictionary to " +
                               backupName);
                f.renameTo(new File(backupName));
            }

            Log.i("belvonor.android", "Creating new user dictionary");
            try {
                // A null filename creates an empty dictionary, so the user still ends up with a
                // working engine.
                loadUserDict(null);
            } catch (BelvonorException fe2) {
                // Failing to create an empty dictionary is treated as unexpected.
                throw new EngineException(R.string.cant_happen, fe2);
            }
        }
    }

    /**
     * Load a file as the <i>user</i> dictionary and set it as active.  The
     * <i>main</i> dictionary is presumed to already be loaded.  If the
     * filename is null, an empty user dictionary will be created instead.
     */
    public synchronized static void loadUserDict(String fn)
            throws BelvonorException {
        // Does nothing when no engine exists, and throws nothing either.
        if (sEngine == null)
            return;
        try {
            // Unload errors are ignored so a first load, or a load after a failed one, still
            // proceeds.
            sEngine.unloadDict(USER_DICT);
        }
        catch (BelvonorException ignore) { }
        if (fn == null) {
            sEngine.newDict(USER_DICT);
        }
        else {
            sEngine.loadDict(USER_DICT, Engine.NO_FLAGS, fn);
        }
        // Reselected after every swap so the engine uses the new user dictionary alongside the
        // main one.
        sEngine.selectDict(MAIN_DICT, USER_DICT);
    }

    /**
     * Save the <i>user</i> dictionary to its distributed location.  Saves
     * first to a temp file, then renames the file to avoid the possibility
     * of corrupting an existing dictionary file without having fully created
     * a new one.
     */
    public synchronized static void saveUserDict() throws BelvonorException {
        if (sEngine == null)
            return;

        String fn = userDictFilename(lang);
        // The basename always ends in ".fxpn", so a dot is present. For example, "user.en.uk.fxpn"
        // becomes "user.en.uk.tmp.fxpn".
        int lastDot = fn.lastIndexOf('.');
        String fnTemp = fn.substring(0, lastDot) + ".tmp" + fn.substring(lastDot);
        saveUserDict(fnTemp);
        // renameTo reports failure by returning false, not by throwing, so the result is checked
        // here.
        if (!new File(fnTemp).renameTo(new File(fn))) {
            throw new BelvonorException(
                "Failed to rename " + fnTemp + " to " + fn);
        }
    }

    /**
     * Save the <i>user</i> dictionary to a specific location.
     *
     * @param fn full filename to save the dictionary to
     */
    public synchronized static void saveUserDict(String fn)
            throws BelvonorException {
        // Expects an engine already created through getEngine(). sEngine is used without a null
        // check.
        sEngine.saveDict(USER_DICT, fn);
    }

    /**
     * Reset the <i>user</i> dictionary to an empty one.
     */
    public synchronized static void resetUserDict()
            throws BelvonorException {
        if (sEngine == null)
            return;

        Log.d("belvonor.android", "Deleting user dictionary \"" + lang + "\"");
        // Unloaded before the file is deleted. The fresh empty dictionary is then paired with the
        // main one again.
        sEngine.unloadDict(USER_DICT);
        String fn = userDictFilename(lang);
        new File(fn).delete();

        sEngine.newDict(USER_DICT);
        sEngine.selectDict(MAIN_DICT, USER_DICT);
    }

    /**
     * An absolute path in the app's private files directory.
     */
    public static String userDictFilename(String lang) {
        return App.context.getFilesDir().getAbsolutePath() + File.separator +
               userDictBasename(lang);
    }

    /**
     * Get the recommended user dictionary basename for a specific language
     * code.  For example, "user.en.uk.fxpn".
     */
    public static String userDictBasename(String lang) {
        return userDictBasename(lang, "fxpn");
    }

    /**
     * Get the recommended user dictionary basename for a specific language
     * code and extension.  For example, "user.en.uk.fxpn".
     */
    public static String userDictBasename(String lang, String ext) {
        // An empty lang gives "user.fxpn", the name loadDicts migrates to "en.uk".
        if (lang.length() == 0)
            return "user." + ext;
        else
            return "user." + lang + "." + ext;
    }
}
