package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives the app's screens under Robolectric as a user would: opens the screen an activity
 * started, taps list rows, and tells what a screen shows.
 */
public final class Screens {
    private Screens() {
    }

    /** Runs the main looper until the condition holds; background work may post to it. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the intent the activity has started, at once when it already started one; otherwise
     * runs the main looper until it starts one.
     */
    public static Intent started(Activity from) {
        Intent[] next = {shadowOf(from).getNextStartedActivity()};
        if (next[0] == null) {
            await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        }
        return next[0];
    }

    /** Opens the screen that the activity starts next. */
    public static <T extends Activity> T follow(Activity from) {
        return open(started(from));
    }

    /** The labels of a list's rows. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    /** Taps the row with this label. */
    public static void tap(ListView list, String label) {
        int index = rows(list).indexOf(label);
        if (index < 0) {
            throw new AssertionError("no row " + label + " in " + rows(list));
        }
        list.performItemClick(list.getChildAt(index), index, index);
    }

    /** What the screen shows: its title, list rows, visible buttons and any open dialog. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("Screen: ").append(activity.getTitle()).append('\n');
        describe(activity.getWindow().getDecorView(), text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("Dialog: ").append(shadowOf(dialog).getMessage()).append('\n');
        }
        return text.toString();
    }

    private static void describe(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            for (String row : rows((ListView) view)) {
                text.append("  row: ").append(row).append('\n');
            }
        } else if (view instanceof Button) {
            text.append("  [").append(((TextView) view).getText()).append("]\n");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), text);
            }
        }
    }
}
