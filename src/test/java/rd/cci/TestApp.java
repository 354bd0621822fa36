package rd.cci;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import rd.cci.db.AppRegistry;

/** Drives the app as a user would: from its launcher, through the screens it opens. */
public final class TestApp {
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private static final Map<Activity, Activity> callers = new HashMap<>();

    private TestApp() { }

    /** Runs the UI thread until the condition holds, while background work goes on. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the manifest's launcher screen, as Android does when the app is started. */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the app and waits until it has opened the main menu. */
    public static Activity start() {
        Activity main = launch();
        waitFor(main::isFinishing);
        controllers.remove(main).pause().stop().destroy();
        return next(main);
    }

    /** Starts the app with no objectives set. Goals keeps its settings file for the whole JVM. */
    public static Activity startWithoutGoals() {
        Activity menu = start();
        AppRegistry.getGoals().setValues(-1, -1, -1, -1);
        return menu;
    }

    /** Opens, as Android would, the screen that activity started last. */
    public static Activity next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        Activity opened = open(intent);
        callers.put(opened, activity);
        return opened;
    }

    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Rotates a screen: Android builds it again and hands it the state the old one retained. */
    public static Activity rotate(Activity activity) {
        ActivityController<? extends Activity> controller = controllers.remove(activity);
        controller.recreate();
        controllers.put(controller.get(), controller);
        Activity caller = callers.remove(activity);
        if (caller != null) callers.put(controller.get(), caller);
        return controller.get();
    }

    /** Closes a screen that finished itself, handing its result to the screen that opened it. */
    public static Activity close(Activity activity) {
        idle();
        assertTrue(activity.getClass().getSimpleName() + " did not finish", activity.isFinishing());
        controllers.remove(activity).pause().stop().destroy();
        Activity caller = callers.remove(activity);
        if (caller != null)
            shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle();
        return caller;
    }

    /** Clicks the visible view showing exactly this text; in a list, its row. */
    public static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("nothing shows " + text, view);
        View row = row(view);
        if (row != null) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
        } else
            assertTrue(view.performClick());
        idle();
    }

    /** Long-presses the list row showing this text, which opens its context menu. */
    public static void longClick(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("nothing shows " + text, view);
        assertTrue(row(view).performLongClick());
        idle();
    }

    private static View row(View view) {
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent())
            if (v.getParent() instanceof AdapterView) return v;
        return null;
    }

    public static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Clicks a button of the dialog shown last. */
    public static void clickDialog(String text) {
        idle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** Types into the text field of the dialog shown last. */
    public static void typeDialog(String text) {
        idle();
        EditText field = editText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertNotNull("the dialog has no text field", field);
        field.setText(text);
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The message of the dialog shown last, which must still be showing. */
    public static String alert() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shows", dialog != null && dialog.isShowing());
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    /** The text of the view with this id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle();
    }

    public static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    /** The first column of the first row the query gives, as text, or null. */
    public static String query(String sql, Object... args) {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) params[i] = String.valueOf(args[i]);
        try (Cursor c = AppRegistry.getDatabase().rawQuery(sql, params)) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    /** The visible texts of a screen, one line each: the view's class and its text. */
    public static String describe(View view) {
        StringBuilder b = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            b.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                b.append(describe(((ViewGroup) view).getChildAt(i)));
        return b.toString();
    }
}
