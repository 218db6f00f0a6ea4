/*
 * Runs the message features from the demo user's drawer: mail read and swiped away, push
 * registration offered after login, alert-type switches, and the list of registered devices.
 * Screens are opened by drawer menu ID: "73" is the mailbox, the same ID badge looks for, and "65"
 * is the device list. Each step waits with Host.waitForWithClock on text on screen or on alert
 * text, with the expected alert texts taken from LanguageManager translations. The private helpers
 * find a view by its text and climb its parents to the row or control the test needs. The test
 * also reaches that control through synthetic touches.
 */
package com.gartador.stocktrader.ui.isl.main;

import static org.junit.Assert.assertEquals;
import static com.gartador.stocktrader.ui.isl.main.UserSteps.issuePushToken;
import static com.gartador.stocktrader.ui.isl.main.UserSteps.shows;
import static com.gartador.stocktrader.Host.withText;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.entity.Menu;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.LanguageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.com.utrade.androidapp.R;

/** The mailbox, push device and alert preference jobs, from the drawer of the logged-in demo user. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest extends AppTest {

    /** The unread count the drawer's mailbox entry shows ("" without a badge). */
    private static String badge(MainController main) {
        // The badge is read from a group view the adapter builds on the spot, so it reflects the
        // adapter's data even while the drawer is closed.
        ExpandableListView list = main.getView().findViewById(R.id.main_menulist);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            if (((Menu) adapter.getGroup(group)).getMenuID().equals("73")) {
                TextView badge = adapter.getGroupView(group, false, null, list).findViewById(R.id.menu_badge);
                // A badge that is not visible counts as no unread mail, whatever text it still
                // holds.
                return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
            }
        }
        throw new AssertionError("No mailbox in the drawer");
    }

    /** Drags a row of a list to the left by most of its width, the way a finger swipes it away. */
    private static void swipeLeft(View row) throws Exception {
        ViewGroup list = (ViewGroup) row.getParent();
        // Coordinates are in the list's space, at the row's vertical middle, because the events go
        // to the list for it to pass on.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getWidth() * 0.9f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves of 8% each take x from 90% to 10% of the width; a 1000 px row goes from
            // 900 to 100. Moves are 10 ms apart and the lift comes at 120 ms.
            x -= row.getWidth() * 0.08f;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The row view of the mail list that shows this subject. */
    private static View mailRow(MainController main, String subject) {
        View text = withText(main.getView().findViewById(R.id.mail_listview_maillist), subject);
        // Climbs to the direct child of the RecyclerView, the item view that a swipe moves.
        while (!(text.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            text = (View) text.getParent();
        }
        return text;
    }

    /** Whether the drawer shows (or is still sliding). */
    private static boolean drawerShows(MainController main) {
        androidx.drawerlayout.widget.DrawerLayout layout = main.getView().findViewById(R.id.main_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // Only children with a nonzero gravity are drawers; the content child has gravity 0
            // and is skipped.
            if (((androidx.drawerlayout.widget.DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != 0
                    && layout.isDrawerVisible(child)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mailIsReadAndSwipedAwayWithTheServerKeepingBoth() throws Exception {
        MainController main = Host.logIn("DEMO01");
        // Waits for the unread count to reach the badge before opening the mailbox.
        Host.waitForWithClock("the unread mail in the drawer", 20000, () -> !badge(main).isEmpty());
        Host.tapDrawer(main, "73");
        Host.waitForWithClock("the mails", 20000, () -> shows(main, "Welcome") && shows(main, "Statement ready"));
        androidx.recyclerview.widget.RecyclerView list = main.getView().findViewById(R.id.mail_listview_maillist);
        // Opening and closing each mail marks it read. Each row is scrolled to first, because only
        // rows that are bound have a view holder.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            int position = i;
            list.scrollToPosition(position);
            Host.waitForWithClock("the mail's row", 5000, () -> list.findViewHolderForAdapterPosition(position) != null);
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
            Host.waitForWithClock("the mail", 5000, () -> main.requireActivity().findViewById(R.id.mail_detail_button_close) != null);
            main.requireActivity().findViewById(R.id.mail_detail_button_close).performClick();
        }
        // The drawer must be fully closed so that the menu button opens it. With the drawer open,
        // the badge must become empty.
        Host.waitForWithClock("the drawer to close", 5000, () -> !drawerShows(main));
        main.getView().findViewById(R.id.main_button_menu).performClick();
        Host.waitForWithClock("no unread mail in the drawer", 20000, () -> badge(main).isEmpty());
        // The second tap closes the drawer again so the mail list can be swiped.
        main.getView().findViewById(R.id.main_button_menu).performClick();

        swipeLeft(mailRow(main, "Statement ready"));
        // Welcome stays, which shows that only the swiped mail was deleted.
        Host.waitForWithClock("the list without the deleted mail", 20000, () -> !shows(main, "Statement ready") && shows(main, "Welcome"));
    }

    @Test
    public void registeringForPushFromTheOfferAfterLoginThenChoosingAlerts() throws Exception {
        MainController main = Host.logIn(Host.launchLogin(), "DEMO01", "pass1234");
        Host.waitForWithClock("the offer", 20000, () -> LanguageManager.getInstance().translate("PUSH_NOTIF_REG").equals(Host.alert()));
        // A new token each run, so the server sees a device that is not yet registered.
        issuePushToken("phone-" + System.nanoTime());
        // The right button accepts the registration offer.
        Host.tapAlert(R.id.alertview_buttonAlertRight);
        Host.waitForWithClock("the registration", 20000, () -> LanguageManager.getInstance().translate("PUSH_NOTIF_REG_SUCCESS").equals(Host.alert()));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
        Host.tapDrawer(main, "65");
        Host.waitForWithClock("this device registered", 20000, () -> shows(main, main.getString(R.string.label_deregister))
                && UserSteps.screen(main).stream().anyMatch(text -> text.endsWith("(Registered)")));

        main.getView().findViewById(R.id.tv_notifPref).performClick();
        Host.waitForWithClock("the alert types", 5000, () -> shows(main, "Price alerts") && shows(main, "Order status"));
        preference(main, "Price alerts").performClick();
        // Each tap flips the switch, and the label changes only once the answer is in.
        Host.waitForWithClock("price alerts off", 20000, () -> preference(main, "Price alerts").getText().toString().trim().equals("OFF"));
        preference(main, "Price alerts").performClick();
        Host.waitForWithClock("price alerts on again", 20000, () -> preference(main, "Price alerts").getText().toString().trim().equals("ON"));

        // Leaving the screen before the answer comes: the switch still takes, and the spinner goes.
        String wire = Host.brokerTrace(trace -> {
            preference(main, "Price alerts").performClick();
            MainScreenJobsTest.tapBottomBar(main, R.id.bottomNavMenu1);
            // Waits for the preference request in the trace and for the spinner to close, even
            // though the dashboard is already shown.
            Host.waitForWithClock("the answer", 20000, () -> trace.toString().contains("DIMT_AlertPreference_3")
                    && !LoadSpinnerDialog.getInstance().isShowing());
        });
        // "N" for PRICE means the third tap turned price alerts off from the ON left by the
        // second.
        assertEquals(wire, "N", SLEnvironment.getInstance().getUserSettings().getAlertPreferences().getString("PRICE"));
    }

    /** The switch of an alert type on the alert preference screen. */
    private static TextView preference(MainController main, String type) {
        View row = withText(main.requireActivity().findViewById(R.id.alert_preference_list), type);
        // Climbs until a parent row holds the status switch.
        while (row.findViewById(R.id.alert_preference_status) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.alert_preference_status);
    }

    @Test
    public void devicesAreRegisteredAndRemovedFromTheList() throws Exception {
        MainController main = Host.logIn("DEMO01");
        // The token is issued before the list opens, so the register button has one to send.
        issuePushToken("phone-" + System.nanoTime());
        Host.tapDrawer(main, "65");
        Host.waitForWithClock("the other device", 20000, () -> shows(main, "Mei Ling's Tablet"));
        View screen = main.getView();
        screen.findViewById(R.id.actionBtn).performClick();
        // The right button confirms; the success alert must be dismissed before the button's label
        // is checked.
        Host.tapAlert(R.id.alertview_buttonAlertRight);
        Host.waitForWithClock("this device registered", 20000, () -> LanguageManager.getInstance().translate("PUSH_NOTIF_REG_SUCCESS").equals(Host.alert()));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
        Host.waitForWithClock("the button to deregister", 5000, () -> ((TextView) screen.findViewById(R.id.actionBtn)).getText()
                .toString().equals(main.getString(R.string.label_deregister)));

        screen.findViewById(R.id.actionBtn).performClick();
        Host.tapAlert(R.id.alertview_buttonAlertRight);
        Host.waitForWithClock("this device removed", 20000, () -> LanguageManager.getInstance().translate("PUSH_NOTIF_UNREG_SUCCESS").equals(Host.alert()));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);

        View other = withText(screen, "Mei Ling's Tablet");
        // Climbs to the row of the other device, which holds its own btnSetting button.
        while (other.findViewById(R.id.btnSetting) == null) {
            other = (View) other.getParent();
        }
        other.findViewById(R.id.btnSetting).performClick();
        Host.tapAlert(R.id.alertview_buttonAlertRight);
        // The removal succeeds and the other device leaves the list.
        Host.waitForWithClock("the other device removed", 20000, () -> LanguageManager.getInstance().translate("PUSH_NOTIF_UNREG_SUCCESS").equals(Host.alert())
                && !shows(main, "Mei Ling's Tablet"));
    }
}
