/*
 * Builds the alert dialogs that the setup screens use, without showing them, so callers may add to
 * the returned builder before calling show.
 */
package com.torvator.wificonfig.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * The dialogs of the Wi-Fi setup screens.
 */
public class DialogHelper {

  /** A dialog that shows a list view to pick from. */
  public static AlertDialog.Builder getSelectDialog(Context context, View view, String title) {
    // The given view, such as a list, is the whole body, and no buttons are added here.
    return new AlertDialog.Builder(context).setTitle(title).setView(view);
  }

  public static AlertDialog.Builder getConfirmDialog(Context context, String title, String message,
      String positive, String negative, DialogInterface.OnClickListener positiveListener) {
    // With no negative listener, the negative button only closes the dialog.
    return getConfirmDialog(context, title, message, positive, negative, positiveListener, null);
  }

  public static AlertDialog.Builder getConfirmDialog(Context context, String title, String message,
      String positive, String negative, DialogInterface.OnClickListener positiveListener,
      DialogInterface.OnClickListener negativeListener) {
    // Both buttons close the dialog after their listener runs.
    return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
        .setPositiveButton(positive, positiveListener)
        .setNegativeButton(negative, negativeListener);
  }
}
