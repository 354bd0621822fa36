/*
 * Shows a dialog with an image view above a plain-text field, plus two buttons that report the
 * field's text. The constructor installs its own button listeners, which call onPositiveClick or
 * onNegativeClick. Those methods pass the text to whichever InputListener is set for that button.
 * The inherited setButton methods throw, so these listeners stay in place, and labels change
 * through setButtonLabel.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;

public class InputDialog extends AlertDialog {
  private final TableLayout layout;
  private final EditText input;
  private final ImageView imageView;

  /**
   * These wrappers are what the buttons actually hold. Because they forward to protected click
   * methods, a subclass may override those methods while the buttons keep the same wrappers.
   */
  private DialogInterface.OnClickListener positiveListener = null;
  private DialogInterface.OnClickListener negativeListener = null;
  private InputListener positiveCallback = null;
  private InputListener negativeCallback = null;

  protected InputDialog(Context context) {
    super(context);

    layout = new TableLayout(context);
    layout.setOrientation(TableLayout.VERTICAL);

    imageView = new ImageView(context);
    layout.addView(imageView);

    input = new EditText(context);
    input.setInputType(EditorInfo.TYPE_CLASS_TEXT);
    input.setSelectAllOnFocus(true);
    layout.addView(input);

    setView(layout);

    positiveListener = new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        onPositiveClick();
      }
    };
    negativeListener = new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        onNegativeClick();
      }
    };

    // The dialog is not cancelable, so the back key does not close it and leaving needs a button
    // press. The calls go to super because this class's setButton overrides throw.
    setCancelable(false);
    super.setButton(DialogInterface.BUTTON_POSITIVE, "OK", positiveListener);
    super.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", negativeListener);
  }

  /**
   * With no callback set, the click only does the dialog's default dismissal. Otherwise the
   * callback receives the field's text as a String.
   */
  protected void onPositiveClick() {
    if (positiveCallback == null)
      return;
    positiveCallback.onInput(this, DialogInterface.BUTTON_POSITIVE, input.getText().toString());
  }

  protected void onNegativeClick() {
    if (negativeCallback == null)
      return;
    negativeCallback.onInput(this, DialogInterface.BUTTON_NEGATIVE, input.getText().toString());
  }

  public void setPositiveCallback(InputListener callback) {
    positiveCallback = callback;
  }

  public void setNegativeCallback(InputListener callback) {
    negativeCallback = callback;
  }

  /**
   * Replacing the text also fires the TextWatchers added through addTextWatcher.
   */
  public void setText(String text) {
    input.setText(text);
  }

  public void setSelectionStart(int start) {
    input.setSelection(start);
  }

  /**
   * Indices must lie within the current text, so set the text first. Dialogs passes 0 and the text
   * length to select all of it.
   */
  public void setSelectionRange(int start, int end) {
    input.setSelection(start, end);
  }

  public void setSelectAllOnFocus(boolean selectall) {
    input.setSelectAllOnFocus(selectall);
  }

  public String getText() {
    return input.getText().toString();
  }

  public void setImage(Bitmap bmp) {
    imageView.setImageBitmap(bmp);
  }

  public void addTextWatcher(TextWatcher listener) {
    input.addTextChangedListener(listener);
  }

  @Override
  @Deprecated
  public void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
    throw new Error("Disabled method. Use without listener");
  }

  @Override
  @Deprecated
  public void setButton(CharSequence text, DialogInterface.OnClickListener listener) {
    throw new Error("Disabled method. Use without listener");
  }

  @Override
  @Deprecated
  public void setButton2(CharSequence text, DialogInterface.OnClickListener listener) {
    throw new Error("Disabled method. Use without listener");
  }

  @Override
  @Deprecated
  public void setButton3(CharSequence text, DialogInterface.OnClickListener listener) {
    throw new Error("Disabled method. Use without listener");
  }

  // Changes a button's label while keeping the dialog's own click handler.
  public void setButtonLabel(int which, CharSequence text) {
    int type;
    DialogInterface.OnClickListener listener;
    // Only the positive and negative buttons are handled; any other value returns without change.
    switch (which) {
    case DialogInterface.BUTTON_POSITIVE:
      type = DialogInterface.BUTTON_POSITIVE;
      listener = positiveListener;
      break;
    case DialogInterface.BUTTON_NEGATIVE:
      type = DialogInterface.BUTTON_NEGATIVE;
      listener = negativeListener;
      break;
    default:
      return;
    }
    super.setButton(type, text, listener);
  }
}
