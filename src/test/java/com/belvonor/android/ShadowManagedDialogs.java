package com.belvonor.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test harness: Robolectric's ShadowActivity makes managed dialogs with onCreateDialog(int), which
 * skips the onCreateDialog(int, Bundle) the screens override, so showDialog shows nothing and
 * dismissDialog throws. This shadow lets Activity's own managed dialogs run, as on a device.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
  @Implementation
  protected boolean showDialog(int id, Bundle args) {
    return reflector(Real.class, realActivity).showDialog(id, args);
  }

  @Implementation
  protected void dismissDialog(int id) {
    reflector(Real.class, realActivity).dismissDialog(id);
  }

  @Implementation
  protected void removeDialog(int id) {
    reflector(Real.class, realActivity).removeDialog(id);
  }

  @ForType(Activity.class)
  interface Real {
    @Direct boolean showDialog(int id, Bundle args);
    @Direct void dismissDialog(int id);
    @Direct void removeDialog(int id);
  }
}
