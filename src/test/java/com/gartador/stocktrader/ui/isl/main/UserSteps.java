package com.gartador.stocktrader.ui.isl.main;

import static org.robolectric.Shadows.shadowOf;

import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import com.gartador.stocktrader.Host;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** What a user does on the main screen in the job tests: the drawer, pop-up lists, reading what a screen shows. */
public final class UserSteps {

    private UserSteps() {
    }

    /** The texts the activity's window shows. */
    public static List<String> screen(MainController main) {
        return Host.texts(main.requireActivity().getWindow().getDecorView());
    }

    /** Whether the window shows a text view with exactly this text. */
    public static boolean shows(MainController main, String text) {
        return screen(main).contains(text);
    }

    /** Opens a pop-up list by its button and taps the entry with this text. */
    public static void pick(ToggleButton button, String item) {
        button.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = ScreenSteps.find(popup.getContentView(), ListView.class);
        Adapter adapter = list.getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.equals(String.valueOf(adapter.getItem(i)))) {
                adapter.getView(i, null, list).performClick();
                return;
            }
            items.add(String.valueOf(adapter.getItem(i)));
        }
        throw new AssertionError("No entry " + item + " in " + items);
    }

    /** Types into a counter search field and taps the result of that code. */
    public static void searchCounter(com.gartador.stocktrader.ui.isl.Search.SLSearchCounterController search, String code) {
        android.widget.EditText field = ScreenSteps.find(search, android.widget.EditText.class);
        field.setText(code);
        ListView list = ScreenSteps.find(search.popupWindow.getContentView(), ListView.class);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            String[] item = String.valueOf(adapter.getItem(i)).split("\n");
            if (item.length > 1 && item[1].startsWith(code + ":")) {
                adapter.getView(i, null, list).performClick();
                return;
            }
        }
        throw new AssertionError("No search result " + code);
    }

    /** What the push platform does when it issues the app a token: hands it to the app's messaging service. */
    public static void issuePushToken(String token) {
        org.robolectric.Robolectric.buildService(com.gartador.stocktrader.services.SLFirebaseMessagingService.class)
                .create().get().onNewToken(token);
    }
}
