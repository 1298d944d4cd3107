package com.torvator.wificonfig.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts from any thread, shown on the main thread with the application's context.
 */
public class AppUtil {

  private static Context sContext;

  public static void init(Context context) {
    sContext = context.getApplicationContext();
  }

  public static void showToast(final String text) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(sContext, text, Toast.LENGTH_SHORT).show();
      }
    });
  }
}
