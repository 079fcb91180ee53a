/*
 * Drives the settings screens through Robolectric and checks both the stored preference and the
 * live keyboard preview each screen shows. setUp clears the shared engine state and installs the
 * test language before every test. themes builds ThemeSettings for one mode, names reads back
 * every row label of a list, and keyboard finds the preview KeyboardView by its platform id.
 */
package com.belvonor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Themes, key sizes, timings and auto-correct, each with its live keyboard. */
@RunWith(BelvonorTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class KeyboardSettingsTest {
  @Before
  public void setUp() throws Exception {
    Screens.reset();
    TestLang.install();
  }

  private static ActivityController<ThemeSettings> themes(String mode) {
    // setup runs the activity through create, start and resume, so the list and preview exist when
    // it returns.
    return Robolectric.buildActivity(ThemeSettings.class,
        new Intent(App.context, ThemeSettings.class).putExtra("mode", mode)).setup();
  }

  private static String names(ListView list) {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < list.getCount(); i++)
      s.append(((TextView)list.getAdapter().getView(i, null, list)).getText()).append(';');
    return s.toString();
  }

  private static KeyboardView keyboard(Activity a) {
    return (KeyboardView)a.findViewById(android.R.id.keyboardView);
  }

  @Test
  public void visualThemesListPreviewAndSaveOnPause() {
    ActivityController<ThemeSettings> c = themes(ThemeSettings.VISUAL);
    ListView list = (ListView)c.get().findViewById(R.id.lvThemes);
    assertEquals("Classic;Dark;High contrast (Pro);", names(list));
    assertEquals(0, list.getCheckedItemPosition());
    // Tapping row 1 previews the dark background at once; the choice is stored only when the
    // activity pauses.
    list.performItemClick(null, 1, 1);
    assertEquals(R.drawable.dark_background,
        shadowOf(keyboard(c.get()).getBackground()).getCreatedFromResId());
    c.pause();
    assertEquals("dark", App.prefs.getString("visual_theme", null));
  }

  @Test
  public void aProThemeWithoutProIsPreviewedAndOfferedButNotSaved() {
    ActivityController<ThemeSettings> c = themes(ThemeSettings.VISUAL);
    ((ListView)c.get().findViewById(R.id.lvThemes)).performItemClick(null, 2, 2);
    // Row 2 is a Pro theme: tapping it opens the upgrade dialog and still previews it, yet pausing
    // stores nothing.
    assertEquals(c.get().getString(R.string.theme_upgrade),
        Screens.message(Screens.dialog()).toString());
    assertEquals(R.drawable.contrast_background,
        shadowOf(keyboard(c.get()).getBackground()).getCreatedFromResId());
    c.pause();
    assertFalse(App.prefs.contains("visual_theme"));
  }

  @Test
  public void soundThemesMigrateTheOldSoundOnFlag() {
    // An old sound_on of true maps to the second row, is stored as sound_theme "android", and the
    // old key is removed.
    App.prefs.edit().putBoolean("sound_on", true).commit();
    ListView list = (ListView)themes(ThemeSettings.SOUND).get().findViewById(R.id.lvThemes);
    assertEquals("Silent;Clicks;", names(list));
    assertEquals(1, list.getCheckedItemPosition());
    assertEquals("android", App.prefs.getString("sound_theme", null));
    assertFalse(App.prefs.contains("sound_on"));
  }

  @Test
  public void keySizeSliderStoresItsValueAndRebuildsTheKeyboard() {
    KeySizeSettings a = Robolectric.buildActivity(KeySizeSettings.class).setup().get();
    int height = keyboard(a).getKeyboard().getHeight();
    SeekBar bar = (SeekBar)a.findViewById(R.id.keyHeightPortrait);
    // Full progress stores a portrait key height of 1.7 and rebuilds the preview taller.
    bar.setProgress(bar.getMax());
    assertEquals(1.7f, App.prefs.getFloat("keyheight_portrait", 0), 0.001f);
    assertTrue(keyboard(a).getKeyboard().getHeight() > height);
  }

  @Test
  public void timingSliderStoresItsValueAndResetRestoresTheDefault() {
    TimingSettings a = Robolectric.buildActivity(TimingSettings.class).setup().get();
    SeekBar bar = (SeekBar)a.findViewById(R.id.sbLongPressDelay);
    // Progress 0 stores 100 ms; after reset the 500 ms default reads back as progress 44.
    bar.setProgress(0);
    assertEquals(100f, App.prefs.getFloat("long_press_delay", 0), 0.001f);
    shadowOf(a).clickMenuItem(R.id.menu_reset);
    assertEquals(500f, App.prefs.getFloat("long_press_delay", 0), 0.001f);
    assertEquals(44, ((SeekBar)a.findViewById(R.id.sbLongPressDelay)).getProgress());
  }

  @Test
  public void autoCorrectSliderStoresItsValueAndResetRestoresTheDefaults() {
    AutoCorrectSettings a = Robolectric.buildActivity(AutoCorrectSettings.class).setup().get();
    // idle lets posted work finish before the debug-only weight slider is checked as hidden.
    Screens.idle();
    assertEquals(View.GONE, a.findViewById(R.id.sbWeight).getVisibility());
    ((SeekBar)a.findViewById(R.id.sbRadius)).setProgress(100);
    // Full radius progress stores 12 and updates the shared AutoCorrect instance at once.
    assertEquals(12f, App.prefs.getFloat("auto_correct_radius", 0), 0.001f);
    assertEquals(12f, AutoCorrect.getInstance().getRadius(), 0.001f);
    shadowOf(a).clickMenuItem(R.id.menu_reset);
    Screens.idle();
    assertEquals(AutoCorrect.DEFAULT_RADIUS, AutoCorrect.getInstance().getRadius(), 0.001f);
  }

  @Test
  public void autoCorrectDebugViewsAppearWithDebugOn() {
    App.prefs.edit().putBoolean("debug", true).commit();
    AutoCorrectSettings a = Robolectric.buildActivity(AutoCorrectSettings.class).setup().get();
    Screens.idle();
    for (int id : new int[] {R.id.sbWeight, R.id.sbResolution, R.id.debugText})
      assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
    // With debug on, the extra sliders show and the debug line lists the current radius, weight
    // and resolution.
    assertEquals("radius=6.5, weight=0.3, resolution=2.5",
        ((TextView)a.findViewById(R.id.tvDebugSliders)).getText().toString());
  }
}
