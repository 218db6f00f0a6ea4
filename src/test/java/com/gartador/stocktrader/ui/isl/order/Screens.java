package com.gartador.stocktrader.ui.isl.order;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartador.stocktrader.Host;

import java.util.ArrayList;
import java.util.List;


/**
 * What a user does on the screens of the order and chart jobs: find what a screen shows by its text or id, type into
 * it, tap it.
 */
public final class Screens {

    private Screens() {
    }

    private static Activity activity;

    /** From the launcher: logs DEMO01 in and turns down the push notification offer that follows. */
    public static com.gartador.stocktrader.ui.isl.main.Login logIn() throws Exception {
        com.gartador.stocktrader.ui.isl.main.Login login = (com.gartador.stocktrader.ui.isl.main.Login) Host.logIn("DEMO01").getActivity();
        on(login);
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
        throw new AssertionError("Nothing shown has the id " + id + "; the screen shows " + screen());
    }

    /** Taps the shown view with this id (top-most window first). */
    public static void tap(int id) {
        Host.tap(shown(id));
    }

    /** The activity whose window (and pop-ups) the look-ups search. */
    public static void on(Activity shown) {
        activity = shown;
    }

    /** The shown views in the activity's window and its pop-up windows, the top-most window last. */
    public static List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (View root : Host.windows()) {
            if (root != null && root.isShown()) {
                roots.add(root);
            }
        }
        if (roots.isEmpty() && activity != null) {
            roots.add(activity.getWindow().getDecorView());
        }
        return roots;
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

    /** The shown text view with exactly this text below view, the last drawn (top-most) first; null if none. */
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
            Host.pause(50);
        }
        // Further down a list, as a user scrolls to it.
        for (int page = 0; page < 10 && find(text) == null; page++) {
            for (android.widget.AbsListView list : lists(roots(), new ArrayList<>())) {
                list.setSelection(list.getLastVisiblePosition());
            }
            Host.pause(50);
        }
        View view = find(text);
        if (view == null) {
            throw new AssertionError("Nothing shows \"" + text + "\"; the screen shows " + screen());
        }
        Host.tap(view);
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

    /** The texts of the shown windows (for failure messages). */
    private static List<String> screen() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            texts.addAll(Host.texts(root));
        }
        return texts;
    }
}
