package com.gartador.stocktrader.ui.isl.order;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * What a user does on the screens of the order and chart jobs: find what a screen shows by its text, tap it, wait
 * while the app's clock runs (the screens post delayed work, e.g. the menu's fragments 100 ms later).
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Runs the main looper with its clock moving on, drawing the windows as the device's frames do (drawing runs the
     * views' animations, e.g. a drawer sliding open), until the condition holds; fails after the timeout.
     */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            frame();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + "; the screen shows:\n" + texts(null));
            }
            Thread.sleep(20);
        }
    }

    /** Lets the work the last tap started run for the given time of the app's clock. */
    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            frame();
            Thread.sleep(10);
        }
    }

    private static android.graphics.Bitmap canvasBitmap;

    /** 50 ms of the app's clock, then a frame drawn of every window. */
    private static void frame() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        for (View root : windows()) {
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                if (canvasBitmap == null || canvasBitmap.getWidth() < root.getWidth() || canvasBitmap.getHeight() < root.getHeight()) {
                    canvasBitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                            android.graphics.Bitmap.Config.ARGB_8888);
                }
                root.draw(new android.graphics.Canvas(canvasBitmap));
            }
        }
    }

    private static Activity activity;

    /** From the launcher: logs DEMO01 in and turns down the push notification offer that follows. */
    public static com.gartador.stocktrader.ui.isl.main.Login logIn() throws Exception {
        com.gartador.stocktrader.ui.isl.main.Login login = com.gartador.stocktrader.Host.launchLogin();
        com.gartador.stocktrader.Host.logIn(login, "DEMO01", "pass1234");
        on(login);
        waitFor("the push notification offer", 10000, () -> shows("Receive alerts on this device?"));
        tap("Cancel");
        return login;
    }

    /** Types into the edit text found by its id, or the one inside the view with that id (a plus-minus field). */
    public static void type(int id, String text) {
        View view = activity.findViewById(id);
        for (View root : roots()) {
            View found = root.findViewById(id);
            if (found != null && found.isShown()) {
                view = found;
            }
        }
        editText(view).setText(text);
    }

    /** The view itself when it is an edit text, else the first edit text inside it. */
    private static android.widget.EditText editText(View view) {
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the shown view with this id, or of the edit text inside it (top-most window first). */
    public static String text(int id) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = roots.get(i).findViewById(id);
            if (found != null && found.isShown() && (found instanceof TextView || editText(found) != null)) {
                return (found instanceof TextView ? (TextView) found : editText(found)).getText().toString();
            }
        }
        return null;
    }

    /** The shown view with this id (top-most window first). */
    @SuppressWarnings("unchecked")
    public static <T extends View> T shown(int id) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = roots.get(i).findViewById(id);
            if (found != null && found.isShown()) {
                return (T) found;
            }
        }
        throw new AssertionError("Nothing shown has the id " + id + "; the screen shows:\n" + texts(null));
    }

    /** Taps the shown view with this id (top-most window first). */
    public static void tap(int id) {
        tap(shown(id));
    }

    /** The activity whose window (and pop-ups) the look-ups search. */
    public static void on(Activity shown) {
        activity = shown;
    }

    /** The shown views in the activity's window and its pop-up windows, the top-most window last. */
    public static List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (View root : windows()) {
            if (root != null && root.isShown()) {
                roots.add(root);
            }
        }
        if (roots.isEmpty() && activity != null) {
            roots.add(activity.getWindow().getDecorView());
        }
        return roots;
    }

    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shown text view with exactly this text, searched from the top-most window down; null if none. */
    public static TextView find(String text) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            TextView found = find(roots.get(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static TextView find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static boolean shows(String text) {
        return find(text) != null;
    }

    /**
     * Taps what shows the text (once it shows, within 5 s: pop-ups lay out their rows on the next frame): the view
     * itself or the nearest one around it that reacts to taps.
     */
    public static void tap(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (find(text) == null && System.currentTimeMillis() < end) {
            frame();
        }
        // Further down a list, as a user scrolls to it.
        for (int page = 0; page < 10 && find(text) == null; page++) {
            for (android.widget.AbsListView list : lists(roots(), new ArrayList<>())) {
                list.setSelection(list.getLastVisiblePosition());
            }
            frame();
        }
        View view = find(text);
        if (view == null) {
            throw new AssertionError("Nothing shows \"" + text + "\"; the screen shows:\n" + texts(null));
        }
        tap(view);
    }

    private static List<android.widget.AbsListView> lists(List<View> views, List<android.widget.AbsListView> out) {
        for (View view : views) {
            if (view instanceof android.widget.AbsListView && view.isShown()) {
                out.add((android.widget.AbsListView) view);
            }
            if (view instanceof ViewGroup) {
                List<View> children = new ArrayList<>();
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    children.add(((ViewGroup) view).getChildAt(i));
                }
                lists(children, out);
            }
        }
        return out;
    }

    public static void tap(View view) {
        View target = view;
        while (!target.hasOnClickListeners() && !(target instanceof android.widget.CompoundButton) && target.getParent() instanceof View) {
            if (target.getParent() instanceof android.widget.AdapterView) {
                // A row of a list: the list takes the tap for its row.
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return;
            }
            target = (View) target.getParent();
        }
        target.performClick();
    }

    /**
     * Takes the app's screens away (their fragments are removed, so they pause and stop their streams and timers)
     * before the next test's process starts.
     */
    public static void close() throws InterruptedException {
        if (activity instanceof androidx.fragment.app.FragmentActivity && !activity.isDestroyed()) {
            androidx.fragment.app.FragmentManager fragments = ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction removal = fragments.beginTransaction();
            for (androidx.fragment.app.Fragment fragment : fragments.getFragments()) {
                removal.remove(fragment);
            }
            removal.commitNowAllowingStateLoss();
            // The answers and background work still under way land before the next test's process starts.
            settle(1000);
            java.util.concurrent.atomic.AtomicBoolean drained = new java.util.concurrent.atomic.AtomicBoolean();
            app.core.WatchListItem.getWorkerHandler().post(() -> drained.set(true));
            waitFor("the app's background work", 20000, drained::get);
            settle(500);
        }
        activity = null;
    }

    /** The texts shown, one a line (for failure messages). */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        if (root == null) {
            for (View each : roots()) {
                texts(each, out);
            }
        } else {
            texts(root, out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            out.append(id).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
