/*
 * Opens and, if needed, upgrades a SQLite database on an AsyncTask while an attached Activity
 * shows a horizontal progress dialog. start launches upgradeDatabase, which builds a helper
 * through createHelper and opens it writable. The helper's onUpgrade calls runUpgrade, which posts
 * showDialog, runs the subclass's onUpgradeDatabase, then posts dismissDialog. Subclasses report
 * progress through setMax, setProgress, incrementProgress and setMessage. createDialog and
 * attachDialog answer only id 485023, the same id runUpgrade shows and dismisses. getDatabase
 * works only once upgradeDatabase has stored the finished helper, after which onFinished runs.
 */
package app.dbupgrade;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

public abstract class DatabaseUpgrader {

    /**
     * Guards the activity, dialog, progress, max, message and helper against the background thread
     * and the UI thread touching them at once.
     */
    private Object lock = new Object();
    private Activity activity = null;
    private SQLiteOpenHelper helper = null;
    private boolean upgrading = false;
    private String message = "Updating database...";
    private ProgressDialog progressDialog = null;
    private int progress = 0;
    private int max = 0;

    public ProgressDialog createDialog(Context context, int id) {
        // Only the upgrader's own dialog id is handled; any other id returns null for the caller
        // to deal with.
        if (id != 485023) return null;

        synchronized (lock) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);
            // Copying max and progress here lets a dialog created mid-upgrade show the progress
            // reached so far.
            updateDialog();
        }
        return progressDialog;
    }

    protected SQLiteOpenHelper createHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // Forwards creation to onCreateDatabase and upgrades to runUpgrade; AssetDatabaseUpgrader
        // overrides this method to use an asset-backed helper instead.
        return new SQLiteOpenHelper(context, name, factory, version) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                onCreateDatabase(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                runUpgrade(db, oldVersion, newVersion);
            }
        };
    }

    /** Hook, called after the database has been opened and upgraded. */
    public void onFinished() {}

    /**
     * Final and empty, so a newly created database gets nothing from this class. Only
     * onUpgradeDatabase does work.
     */
    protected final void onCreateDatabase(SQLiteDatabase db) {}

    public final void setProgress(int progress) {
        synchronized (lock) {
            // Values outside 0..max are dropped, not clamped: with max 10, setProgress(11) leaves
            // progress unchanged.
            if (progress >= 0) {
                if (progress <= max) {
                    this.progress = progress;
                    updateDialog();
                }
            }
        }
    }

    public void setActivity(Activity activity) {
        synchronized (lock) {
            this.activity = activity;
        }
    }

    public abstract void onUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);

    public boolean attachDialog(int id, ProgressDialog dialog) {
        if (id != 485023) return false;

        synchronized (lock) {
            progressDialog = dialog;
            progressDialog.setMessage(message);
            updateDialog();
            return true;
        }
    }

    public final void setMax(int max) {
        synchronized (lock) {
            // A negative max becomes 0, and progress is pulled down to fit, so progress 8 followed
            // by setMax(5) leaves progress at 5.
            if (max < 0) {
                max = 0;
            }
            this.max = max;
            if (this.progress > max) {
                this.progress = max;
            }
            updateDialog();
        }
    }

    /** Opens (and if needed upgrades) the database on a background thread. */
    public void start(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
        // Clearing helper makes getDatabase throw until this new open has finished.
        upgrading = true;
        helper = null;
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                upgradeDatabase(context, name, factory, version);
                return null;
            }
        }.execute();
    }

    /**
     * Runs on the background thread. Showing and dismissing the dialog are posted to the UI thread
     * around onUpgradeDatabase.
     */
    protected final void runUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        synchronized (lock) {
            // Without an attached activity the upgrade still runs, only without the dialog.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The activity is read again here, since it may have been replaced or
                        // detached after this was posted.
                        Activity current;
                        synchronized (lock) {
                            current = activity;
                        }
                        if (current != null)
                            current.showDialog(485023);
                    }
                });
            }
        }
        // Runs outside the lock so the UI thread and the subclass's progress and message calls can
        // take the lock in the meantime.
        onUpgradeDatabase(db, oldVersion, newVersion);
        synchronized (lock) {
            if (this.activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Activity current;
                        synchronized (lock) {
                            // Clearing the dialog stops later setMessage and updateDialog calls
                            // from touching a dismissed dialog.
                            progressDialog = null;
                            current = activity;
                        }
                        if (current != null)
                            current.dismissDialog(485023);
                    }
                });
            }
        }
    }

    public void upgradeDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        SQLiteOpenHelper newHelper = createHelper(context, name, factory, version);
        // Opening writable is what makes SQLiteOpenHelper run onCreate or onUpgrade when the
        // stored version differs; the database is closed at once and reopened by getDatabase.
        SQLiteDatabase db = newHelper.getWritableDatabase();
        if (db != null) {
            db.close();
        }
        synchronized (lock) {
            helper = newHelper;
            upgrading = false;
        }
        // Runs on the background thread and outside the lock.
        onFinished();
    }

    public void setMessage(final String message) {
        synchronized (lock) {
            // The message is kept even when there is no dialog, so createDialog and attachDialog
            // apply it to the next dialog.
            this.message = message;
            if (this.activity != null) {
                if (this.progressDialog != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog may have been dismissed and cleared since this was posted.
                            synchronized (lock) {
                                if (progressDialog != null)
                                    progressDialog.setMessage(message);
                            }
                        }
                    });
                }
            }
        }
    }

    public final void incrementProgress() {
        synchronized (lock) {
            // At max, progress + 1 exceeds max and is dropped, so progress stays at max; the
            // nested lock is fine because Java monitors are reentrant.
            setProgress(progress + 1);
        }
    }

    protected final void updateDialog() {
        synchronized (lock) {
            if (progressDialog == null) return;
            progressDialog.setMax(max);
            progressDialog.setProgress(progress);
        }
    }

    public SQLiteDatabase getDatabase() {
        synchronized (lock) {
            // Throws until the background open started by start has finished.
            if (helper == null)
                throw new IllegalStateException("start() not called");
            return helper.getReadableDatabase();
        }
    }
}
