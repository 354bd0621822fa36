/*
 * Builds and configures alert, text-input and countdown dialogs for an activity, and queues keyed
 * message dialogs to be shown by numeric id. Queued entries sit in two static maps, one by id and
 * one by key, guarded by the class lock. queueDialog stores an entry and posts showDialog(id) to
 * the UI thread. prepareDialog and recreateDialog then look that id up to fill in or build the
 * alert. Text typed into input dialogs is kept in a static field across dialogs until one of their
 * buttons is pressed.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;

import app.util.DigestUtil;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

public class Dialogs {
  /**
   * One queued dialog: the id given to showDialog, the key that merges repeat requests, a kind
   * that selects handling in prepareDialog and recreateDialog, and a copy of the arguments in
   * order. Kind 1 takes its message string as the first argument.
   */
  static private class PendingDialog {
    public int id = 0;
    public String key = null;
    public int kind = 0;
    public ArrayList<Object> args = new ArrayList<Object>();
    public PendingDialog(int id, String key, int kind, Object[] args) {
      this.id = id;
      this.key = key;
      this.kind = kind;

      for (int x = 0; x < args.length; ++x)
        this.args.add(args[x]);
    }
  }

  static private HashMap<Integer, PendingDialog> pendingById = new HashMap<Integer, PendingDialog>();
  static private HashMap<String, PendingDialog> pendingByKey = new HashMap<String, PendingDialog>();
  /**
   * Ids run from Integer.MAX_VALUE - 19 to Integer.MAX_VALUE, twenty in all, so at most twenty
   * entries stay queued at once.
   */
  static private int nextId = Integer.MAX_VALUE - 19;

  // Ids cycle through a small range below Integer.MAX_VALUE; a dialog still holding the id is evicted.
  static private int takeNextId() {
    // The evicted entry is removed from both maps, so the key index never points at an id that now
    // belongs to another dialog.
    final int id = nextId;
    final PendingDialog dialog = pendingById.get(id);
    if (dialog != null) {
      pendingById.remove(id);
      pendingByKey.remove(dialog.key);
    }
    // Testing for the top value before incrementing keeps nextId from overflowing. After
    // Integer.MAX_VALUE is handed out, the next call returns Integer.MAX_VALUE - 19.
    if (nextId >= Integer.MAX_VALUE)
      nextId = Integer.MAX_VALUE - 19;
    else
      ++nextId;
    return id;
  }

  static synchronized private int queueDialog(final Activity activity, int kind, String key, Object... args) {
    // A request whose key is already queued takes over that entry's id and replaces its arguments.
    // Repeating the same request therefore reuses one id rather than taking a new one per call.
    PendingDialog prev = pendingByKey.get(key);
    int id;
    if (prev != null)
      id = prev.id;
    else {
      id = takeNextId();
      if (id < 0)
        return -1;
    }

    final PendingDialog dialog = new PendingDialog(id, key, kind, args);
    pendingById.put(id, dialog);
    pendingByKey.put(key, dialog);
    final int dialogId = id;
    // showDialog must run on the UI thread. The entry is put in both maps before posting, so the
    // lookup by id finds it.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        activity.showDialog(dialogId);
      }
    });

    return id;
  }

  static public InputDialog createInputDialog(Activity activity, String title, String message, String defaultText, Bitmap icon, String positiveText, String negativeText, InputListener positiveCallback, InputListener negativeCallback, int flags) {
    final InputDialog inputDialog = new InputDialog(activity);
    configureInputDialog(activity, inputDialog, title, message, defaultText, icon, positiveText, negativeText, positiveCallback, negativeCallback, flags);
    return inputDialog;
  }

  static public CountdownDialog createCountdownDialog(Activity activity, String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
    return createCountdownDialog(activity, message, positiveText, negativeText, positiveListener, negativeListener, 0);
  }

  static public CountdownDialog createCountdownDialog(Activity activity, String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, long seconds) {
    final CountdownDialog countdownDialog = new CountdownDialog(activity);
    configureCountdownDialog(activity, countdownDialog, message, positiveText, negativeText, positiveListener, negativeListener, seconds);
    return countdownDialog;
  }

  static public AlertDialog createOkDialog(final Activity activity, final int stringId) {
    return createAlertDialog(activity, activity.getString(stringId), "OK", null);
  }

  static public AlertDialog createOkDialog(final Activity activity, String message) {
    return createAlertDialog(activity, message, "OK", null);
  }

  static public AlertDialog createOkDialog(final Activity activity, String message, DialogInterface.OnClickListener listener) {
    return createAlertDialog(activity, message, "OK", listener);
  }

  static public AlertDialog createInputDialog(Activity activity, String title, String message, String defaultText, Bitmap icon, String positiveText, String negativeText, InputListener positiveCallback, InputListener negativeCallback) {
    return createInputDialog(activity, title, message, defaultText, icon, positiveText, negativeText, positiveCallback, negativeCallback, 0);
  }

  static public AlertDialog createInputDialog(Activity activity, String title, String message, String defaultText, String positiveText, String negativeText, InputListener positiveCallback, InputListener negativeCallback) {
    return createInputDialog(activity, title, message, defaultText, null, positiveText, negativeText, positiveCallback, negativeCallback);
  }

  static private AlertDialog buildAlert(Context context, String message, String positiveText) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(message);
    builder.setPositiveButton(positiveText, null);
    return builder.create();
  }

  /**
   * buildAlert already sets the message and a listener-less button. configureAlert sets them again
   * with the callback and makes the dialog non-cancelable.
   */
  static public AlertDialog createAlertDialog(Context context, String message, String positiveText, DialogInterface.OnClickListener positiveCallback) {
    AlertDialog dialog = buildAlert(context, message, positiveText);
    if (dialog == null)
      return null;
    configureAlert(context, dialog, message, positiveText, positiveCallback);
    return dialog;
  }

  static public void configureInputDialog(Activity activity, final InputDialog inputDialog, String title, String message, String defaultText, Bitmap icon, String positiveText, String negativeText, final InputListener positiveCallback, final InputListener negativeCallback, int flags) {
    inputDialog.setMessage(message);
    inputDialog.setButtonLabel(DialogInterface.BUTTON_POSITIVE, positiveText);
    inputDialog.setButtonLabel(DialogInterface.BUTTON_NEGATIVE, negativeText);

    if (icon != null)
      inputDialog.setImage(icon);

    if (defaultText == null)
      defaultText = "";

    inputDialog.setSelectAllOnFocus(true);
    // lastText is empty at start, after a button press, or after the field was emptied; in that
    // case the default is shown fully selected. Otherwise the leftover text is restored with the
    // cursor at its end.
    if (lastText.equals("")) {
      lastText = defaultText;
      inputDialog.setText(defaultText);
      inputDialog.setSelectionRange(0, defaultText.length());
    }
    else {
      inputDialog.setText(lastText);
      inputDialog.setSelectionStart(lastText.length());
    }

    inputDialog.addTextWatcher(new TextWatcher() {
      public void afterTextChanged(Editable s) {}
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      // Every edit copies the field into the shared lastText, so the text survives if this dialog
      // closes without a button press.
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        lastText = inputDialog.getText();
      }
    });

    inputDialog.setPositiveCallback(new InputListener() {
      public void onInput(DialogInterface dialog, int which, String text) {
        // A button press ends the input, so the saved text is cleared before the caller's callback
        // runs. The callback gets the field's current text; the text argument passed in here is
        // ignored.
        lastText = "";
        if (positiveCallback != null)
          positiveCallback.onInput(inputDialog, which, inputDialog.getText());
      }
    });
    inputDialog.setNegativeCallback(new InputListener() {
      public void onInput(DialogInterface dialog, int which, String text) {
        lastText = "";
        if (negativeCallback != null)
          negativeCallback.onInput(inputDialog, which, inputDialog.getText());
      }
    });
  }

  static public void configureCountdownDialog(Activity activity, final CountdownDialog countdownDialog, String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, long seconds) {
    if (message != null)
      countdownDialog.setMessage(message);

    countdownDialog.setPositiveText(positiveText);
    countdownDialog.setNegativeText(negativeText);
    countdownDialog.setPositiveListener(positiveListener);
    countdownDialog.setNegativeListener(negativeListener);

    // Zero starts a countdown that ends at once, leaving the positive button enabled with its
    // plain label. A negative value starts nothing. The long is narrowed to int for
    // startCountdown.
    if (seconds >= 0)
      countdownDialog.startCountdown((int)seconds);
  }

  /**
   * Returns false when the id has no queued entry or its kind is unknown. For kind 1 it reapplies
   * the queued message and an "OK" button to the given dialog, which must then be an AlertDialog.
   */
  static synchronized public boolean prepareDialog(final Activity activity, final int dialogId, final Dialog dialog) {
    PendingDialog data = pendingById.get(dialogId);
    if (data == null)
      return false;

    String message;
    AlertDialog alert;
    
    switch (data.kind) {
    case 1:
      alert = (AlertDialog)dialog;
      message = (String)data.args.get(0);
      configureAlert(activity, alert, message, "OK", null);
      break;
    default:
      return false;
    }

    return true;
  }

  /**
   * Builds a fresh alert for a kind-1 entry. It returns null when the id has no entry or the entry
   * has another kind.
   */
  static synchronized public Dialog recreateDialog(final Activity activity, final int dialogId) {
    PendingDialog data = pendingById.get(dialogId);
    if (data == null)
      return null;

    String message;
    AlertDialog alert = null;
    
    switch (data.kind) {
    case 1:
      message = (String)data.args.get(0);
      alert = buildAlert(activity, message, "OK");
      break;
    default:
      return null;
    }

    return alert;
  }

  static private void configureAlert(Context context, AlertDialog alertDialog, String message, String positiveText, DialogInterface.OnClickListener positiveCallback) {
    alertDialog.setMessage(message);
    alertDialog.setCancelable(false);
    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveCallback);
  }

  /**
   * Shared by every input dialog configured here; their text watchers and button callbacks read
   * and write it.
   */
  static private String lastText = "";

  /**
   * The key is a digest of "1" plus the message, and 1 is also the kind passed to queueDialog. The
   * same message therefore always maps to one queued entry. Ids come from a range near
   * Integer.MAX_VALUE, so a successful queue returns a positive id and this yields true.
   */
  static public boolean showKeyedDialog(Activity activity, String message) {
    String hash = "";
    try {
      hash = DigestUtil.digest(("1" + message).getBytes());
    } catch(NoSuchAlgorithmException e) {
    }
    return (queueDialog(activity, 1, hash, message) > 0);
  }

  static public boolean showKeyedDialogRes(Activity activity, int messageId) {
    return showKeyedDialog(activity, activity.getResources().getString(messageId));
  }
}
