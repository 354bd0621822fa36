/*
 * Shows a dialog whose positive button stays disabled and displays the remaining seconds until a
 * countdown ends. The negative button sits beside it. startCountdown records an end time under the
 * lock and starts a timer thread. That thread recomputes the whole seconds left every half second
 * and posts label changes through updatePositiveText. Starting a newer countdown or pressing
 * either button raises generation, which ends older timer threads after their next sleep.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class CountdownDialog extends AlertDialog {
  /**
   * Each dialog counts its own: a new countdown or a button press in this dialog stops its older
   * timer threads. Volatile, since the timer threads read it outside the lock.
   */
  private volatile int generation = 0;
  private final Button positiveButton;
  private final Button negativeButton;

  final private Object lock = new Object();
  private DialogInterface.OnClickListener positiveListener = null;
  private DialogInterface.OnClickListener negativeListener = null;
  private int seconds = 0;
  /**
   * Wall-clock end of the current countdown in milliseconds. It is zero when none runs, which
   * makes the remaining time negative and leaves the positive button enabled.
   */
  private long endTimeMillis = 0;
  private Thread timerThread = null;

  private String positiveText = "OK";
  private String negativeText = "Cancel";

  public CountdownDialog(Context context) {
    super(context);

    setMessage("f,jkgjljdklfjgkldjfklgjfkl");

    LinearLayout layout = new LinearLayout(context);
    layout.setGravity(Gravity.CENTER_HORIZONTAL);
    layout.setOrientation(LinearLayout.HORIZONTAL);

    positiveButton = new Button(context);
    negativeButton = new Button(context);

    positiveButton.setMinWidth(100);
    negativeButton.setMinWidth(100);

    positiveButton.setText(positiveText);
    negativeButton.setText(negativeText);

    positiveButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The caller's listener runs first. Raising generation afterwards stops any running timer
        // thread after its next sleep, and then the dialog closes.
        if (positiveListener != null)
          positiveListener.onClick(CountdownDialog.this, DialogInterface.BUTTON_POSITIVE);
        ++generation;
        dismiss();
      }
    });

    negativeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (negativeListener != null)
          negativeListener.onClick(CountdownDialog.this, DialogInterface.BUTTON_NEGATIVE);
        ++generation;
        dismiss();
      }
    });

    layout.addView(positiveButton);
    layout.addView(negativeButton);

    setView(layout);
    };

  /**
   * The timer thread also calls this, so the label change is posted to the button's thread. A
   * positive count disables the button and appends the count, e.g. "OK (3)". Zero or less
   * re-enables it with the bare text.
   */
  private void updatePositiveText(final long displaySeconds) {
    positiveButton.post(new Runnable() {
        public void run() {
          if (displaySeconds > 0) {
            positiveButton.setEnabled(false);
            positiveButton.setText(positiveText + " (" + displaySeconds + ")");
          }
          else {
            positiveButton.setEnabled(true);
            positiveButton.setText(positiveText);
          }
        }
        });
    }

    private void refreshCountdown() {
      final double millisLeft = endTimeMillis-System.currentTimeMillis();
      // Rounds up so a partial second still shows. For example, 2300 ms left gives ceil(2.3) = 3,
      // and 0 ms or less gives a count of 0 or below, which enables the button.
      final long displaySeconds = (long)Math.ceil(millisLeft / 1000.0);
      updatePositiveText(displaySeconds);
    }

    // Each started countdown gets its own generation; an older timer thread stops once a newer one starts or a button is pressed.
    public void startCountdown(final int seconds) {
      synchronized (lock) {
        this.seconds = seconds;
        if (seconds > 0) {
          endTimeMillis = System.currentTimeMillis() + seconds * 1000L;
          final int myGeneration = ++generation;
          timerThread = new Thread() {
            public void run() {
              for (;;) {
                long displaySeconds;
                // The end time is read under the lock, so startCountdown cannot replace it between
                // the read and the label update. The loop ends once the count reaches zero,
                // leaving the button enabled.
                synchronized (lock) {
                  long endTimeMillis = CountdownDialog.this.endTimeMillis;
                  long time = System.currentTimeMillis();
                  final double millisLeft = endTimeMillis-time;
                  displaySeconds = (long)Math.ceil(millisLeft / 1000.0);
                  updatePositiveText(displaySeconds);
                  if (displaySeconds <= 0)
                    break;
                }
                // The shown count lags by at most about half a second. The generation check after
                // waking is what stops a replaced or dismissed countdown.
                try { Thread.sleep(500); } catch (InterruptedException e) {}
                if (generation != myGeneration)
                  break;
              }
            }
          };

          timerThread.start();
        }
        else {
          // With no positive count the end time is cleared, so the refresh below shows the plain,
          // enabled button.
          endTimeMillis = 0;
        }
        refreshCountdown();
      }
    }

    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        positiveListener = listener;
    }

    public void setPositiveText(String text) {
        positiveText = text;
        refreshCountdown();
    }

    public void setNegativeListener(DialogInterface.OnClickListener listener) {
        negativeListener = listener;
    }

    public void setNegativeText(final String text) {
        negativeText = text;
        // The negative label has no countdown, so the text is simply posted to the button's thread
        // as given.
        negativeButton.post(new Runnable() {
          public void run() {
            negativeButton.setText(negativeText);
          }
        });
    }
}
