package com.dorletec.mysql;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.PopupMenu;

import java.util.function.BooleanSupplier;

/** What the UI tests share: the main looper run, a wait for background work, a user's clicks. */
final class AppUi {

    private AppUi() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work posts back to it), 20 s at most. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Picks an item of the activity's own options menu, as a tap on it does. */
    static void clickMenu(Activity a, int id) {
        PopupMenu popup = new PopupMenu(a, a.getWindow().getDecorView());
        a.onCreateOptionsMenu(popup.getMenu());
        MenuItem item = popup.getMenu().findItem(id);
        assertNotNull("menu item " + a.getResources().getResourceEntryName(id), item);
        a.onOptionsItemSelected(item);
        idle();
    }

    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }
}
