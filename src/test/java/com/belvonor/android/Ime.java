package com.belvonor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.belvonor.engine.Engine;
import com.belvonor.engine.Result;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * Test harness: runs the Belvonor service as Android does (window token, input started on an
 * EditText of an activity, soft input shown), touches its views, and lets its background work
 * settle. Selection changes of the editor reach the service as the input method manager sends
 * them.
 */
class Ime {
  Belvonor s;
  InputMethodService.InputMethodImpl im;
  EditText et;
  private int[] sel;

  /** Starts the service with the en.uk pack installed (unless lang is false). */
  static Ime start(int inputType, int imeOptions, boolean lang) throws Exception {
    for (String f : new String[] {"sEngine", "lang", "langVersion"}) {
      set(EngineWrapper.class, null, f, f.equals("sEngine") ? null : "");
    }
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    if (lang) {
      TestLang.install();
    }
    Ime t = new Ime();
    t.s = Robolectric.setupService(Belvonor.class);
    t.im = (InputMethodService.InputMethodImpl) t.s.onCreateInputMethodInterface();
    // InputMethodImpl.attachToken without attachToWindowToken, whose window manager call
    // Robolectric lacks: the token goes to the service and its soft input window.
    IBinder token = new Binder();
    set(InputMethodService.class, t.s, "mToken", token);
    Object window = get(t.s, InputMethodService.class, "mWindow");
    Method setToken = window.getClass().getDeclaredMethod("setToken", IBinder.class);
    setToken.setAccessible(true);
    setToken.invoke(window, token);
    t.open(inputType, imeOptions);
    return t;
  }

  static Ime start(int inputType, int imeOptions) throws Exception {
    return start(inputType, imeOptions, true);
  }

  /** Starts input on a new focused EditText of the given type and shows the keyboard. */
  void open(int inputType, int imeOptions) {
    et = new EditText(s) {
      @Override
      public void onCommitCompletion(CompletionInfo ci) {
        // as AutoCompleteTextView does: the completion replaces the text
        setText(ci.getText());
        setSelection(length());
      }
    };
    Robolectric.buildActivity(Activity.class).setup().get().setContentView(et);
    et.requestFocus();
    ((ShadowViewRootImpl) Shadow.extract(et.getViewRootImpl())).callWindowFocusChanged(true);
    et.setInputType(inputType);
    et.setImeOptions(imeOptions);
    EditorInfo ei = new EditorInfo();
    sel = new int[] {0, 0, -1, -1};
    im.startInput(et.onCreateInputConnection(ei), ei);
    im.showSoftInputWithToken(InputMethod.SHOW_EXPLICIT, null, new Binder(), null);
    settle();
  }

  void hide() {
    im.hideSoftInputWithToken(0, null, new Binder(), null);
    settle();
  }

  /** Types each character as a key of the soft keyboard reports it. */
  void type(String text) {
    for (int i = 0; i < text.length(); i++) {
      key(text.charAt(i));
    }
  }

  void key(int code) {
    s.onKey(AutoCorrect.generateKeyPress(code));
    settle();
  }

  /** Sends a hardware key press (down, up; with repeat > 0 also the auto-repeats). */
  void hwKey(int keyCode, int repeat) {
    KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
    for (int i = 0; i <= repeat; i++) {
      s.onKeyDown(keyCode, KeyEvent.changeTimeRepeat(down, SystemClock.uptimeMillis(), i));
    }
    s.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    settle();
  }

  /**
   * Runs the expansion thread and the main looper until neither has work left, telling the
   * service of every selection change in the editor.
   */
  void settle() {
    HandlerThread exp = get(s, "mExpansionThread");
    for (int i = 0; i < 100; i++) {
      shadowOf(exp.getLooper()).idle();
      Editable e = et.getText();
      int[] now = {Selection.getSelectionStart(e), Selection.getSelectionEnd(e),
          BaseInputConnection.getComposingSpanStart(e), BaseInputConnection.getComposingSpanEnd(e)};
      if (!Arrays.equals(now, sel)) {
        s.onUpdateSelection(sel[0], sel[1], now[0], now[1], now[2], now[3]);
        sel = now;
      } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
        return;
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Touches a view at (x, y), holding for ms, optionally moving by (dx, dy) before release. */
  void touch(View v, float x, float y, long ms, float dx, float dy) {
    long t0 = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0));
    if (dx != 0 || dy != 0) {
      for (int i = 1; i <= 4; i++) {
        v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 10, MotionEvent.ACTION_MOVE,
            x + dx * i / 4, y + dy * i / 4, 0));
      }
    } else {
      // the frame drawn while the finger is down
      v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    v.dispatchTouchEvent(
        MotionEvent.obtain(t0, t0 + ms, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    settle();
  }

  /** The key with this label, or with this code as a one-character label. */
  Keyboard.Key find(String label) {
    for (Keyboard.Key k : kbd().getKeyboard().getKeys()) {
      if (label.equals(String.valueOf(k.label))
          || (k.codes != null && label.length() == 1 && label.charAt(0) == (char) k.codes[0])) {
        return k;
      }
    }
    return null;
  }

  /** Taps (or with ms above the long press delay, long-presses) a key. */
  void tap(String label, long ms) {
    Keyboard.Key k = find(label);
    touch(kbd(), k.x + k.width / 2, k.y + k.height / 2, ms, 0, 0);
  }

  void tapCode(int code, long ms) {
    tap(String.valueOf((char) code), ms);
  }

  void tap(String label) {
    tap(label, 50);
  }

  /** Swipes across the keyboard from its centre. */
  void swipe(float dx, float dy) {
    touch(kbd(), kbd().getWidth() / 2f, kbd().getHeight() / 2f, 50, dx, dy);
  }

  /** Taps (or long-presses) suggestion i in the candidate bar. */
  void pick(int i, long ms) {
    Rect r = ((List<Rect>) get(bar(), "mWordPos")).get(i);
    touch(bar(), r.exactCenterX(), r.exactCenterY(), ms, 0, 0);
  }

  void button() {
    s.getWindow().findViewById(R.id.belvonor_button).performClick();
    settle();
  }

  static Dialog dialog() {
    return ShadowDialog.getLatestDialog();
  }

  String text() {
    return et.getText().toString();
  }

  LatinKeyboardView kbd() {
    return get(s, "mInputView");
  }

  CandidateView bar() {
    return get(s, "mCandidateView");
  }

  Engine engine() {
    return get(s, "mEngine");
  }

  List<String> suggestions() {
    List<String> r = new ArrayList<>();
    for (Result x : bar().getSuggestions()) {
      r.add(x.getText());
    }
    return r;
  }

  static <T> T get(Object o, String field) {
    return get(o, o.getClass(), field);
  }

  @SuppressWarnings("unchecked")
  static <T> T get(Object o, Class<?> c, String field) {
    try {
      Field f = c.getDeclaredField(field);
      f.setAccessible(true);
      return (T) f.get(o);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static void set(Class<?> c, Object o, String field, Object value) throws Exception {
    Field f = c.getDeclaredField(field);
    f.setAccessible(true);
    f.set(o, value);
  }
}
