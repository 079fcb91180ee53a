package com.belvonor.android;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Test setup: puts a language in place as the installer leaves it (the pack as dict.<code>.fxpn
 * in the app's files, lang.installed.<code>, lang.version.<code> and the language choice).
 */
public class TestLang {
  public static final String CODE = "en.uk";
  public static final String VERSION = "2.002";

  public static void install() throws Exception {
    File dest = App.context.getFileStreamPath("dict." + CODE + ".fxpn");
    Files.copy(Paths.get("stubs/server/data/lang/dict." + CODE + "-" + VERSION + ".fxpn"),
        dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    App.prefs.edit()
        .putBoolean("lang.installed." + CODE, true)
        .putString("lang.version." + CODE, VERSION)
        .putString("language", CODE)
        .commit();
  }
}
