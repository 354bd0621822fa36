/*
 * Callback given the dialog, the pressed button's constant and the entered text.
 */
package app.dialog;

import android.content.DialogInterface;

public interface InputListener {
  void onInput(DialogInterface dialog, int which, String text);
}
