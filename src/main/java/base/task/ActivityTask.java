package base.task;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * An AsyncTask bound to the activity that shows its progress. The activity is detached (null)
 * while it is recreated and attached again afterwards; reads of it are guarded by getLock().
 */
public abstract class ActivityTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final Object lock = new Object();
    private Activity activity = null;

    public void attach(Activity activity) {
        synchronized (lock) {
            this.activity = activity;
        }
    }

    public Activity getActivity() {
        synchronized (lock) {
            return activity;
        }
    }

    public Object getLock() {
        return lock;
    }

    /**
     * Shows, or with show false dismisses, the managed dialog dialogId on the attached activity.
     */
    public void setProgress(boolean show, int dialogId) {
        synchronized (lock) {
            if (activity == null)
                return;
            if (show)
                activity.showDialog(dialogId);
            else
                activity.dismissDialog(dialogId);
        }
    }
}
