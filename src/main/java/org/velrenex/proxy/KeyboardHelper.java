/*
 * On API 23 and below, calls the hidden InputMethodManager method finishInputLocked through
 * reflection, but only when the manager's next served view was created in the given activity.
 * Reflection failures are caught and ignored, leaving the call a no-op.
 */
package org.velrenex.proxy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class KeyboardHelper {
  private static Method finishInputLockedMethod;

  public static void hideKeyboard(Activity hostActivity, Application application) {
    // Above API 23 the method returns without touching the input manager.
    if (Build.VERSION.SDK_INT > 23) {
      return;
    }
    final InputMethodManager imm =
      (InputMethodManager)application.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Cached in a static field; a failed lookup leaves it null, so it is tried again on the next
    // call.
    if (finishInputLockedMethod == null) {
      try {
        // noinspection JavaReflectionMemberAccess
        finishInputLockedMethod = InputMethodManager.class.getDeclaredMethod("finishInputLocked");
      } catch (NoSuchMethodException ignore) {
      }
    }
    boolean inputActiveInActivity = false;
    try {
      final Field servedViewField = InputMethodManager.class.getDeclaredField("mNextServedView");
      servedViewField.setAccessible(true);
      Object obj = servedViewField.get(imm);
      if (obj instanceof View) {
        inputActiveInActivity = ((View) obj).getContext() == hostActivity;
      }
    } catch (NoSuchFieldException | IllegalAccessException ignore) {
    }
    if (finishInputLockedMethod != null && inputActiveInActivity) {
      finishInputLockedMethod.setAccessible(true);
      try {
        finishInputLockedMethod.invoke(imm);
      } catch (Exception ignore) {
      }
    }
  }

}
