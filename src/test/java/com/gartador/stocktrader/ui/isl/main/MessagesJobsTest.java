package com.gartador.stocktrader.ui.isl.main;

import static com.gartador.stocktrader.ui.isl.main.UserSteps.logIn;
import static com.gartador.stocktrader.ui.isl.main.UserSteps.openMenu;
import static com.gartador.stocktrader.ui.isl.main.UserSteps.shows;
import static com.gartador.stocktrader.ui.isl.main.UserSteps.waitFor;
import static com.gartador.stocktrader.ui.isl.main.UserSteps.withText;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.entity.Menu;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.com.utrade.androidapp.R;

/** The mailbox, push device and alert preference jobs (issue 14), from the drawer of the logged-in demo user. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start();
    }

    /** The unread count the drawer's mailbox entry shows ("" without a badge). */
    private static String badge(MainController main) {
        ExpandableListView list = main.getView().findViewById(R.id.main_menulist);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            if (((Menu) adapter.getGroup(group)).getMenuID().equals("73")) {
                TextView badge = adapter.getGroupView(group, false, null, list).findViewById(R.id.menu_badge);
                return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
            }
        }
        throw new AssertionError("No mailbox in the drawer");
    }

    /** Drags a row of a list to the left by most of its width, the way a finger swipes it away. */
    private static void swipeLeft(View row) throws Exception {
        ViewGroup list = (ViewGroup) row.getParent();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getWidth() * 0.9f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            x -= row.getWidth() * 0.08f;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The row view of the mail list that shows this subject. */
    private static View mailRow(MainController main, String subject) {
        View text = withText(main.getView().findViewById(R.id.mail_listview_maillist), subject);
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
            if (((androidx.drawerlayout.widget.DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != 0
                    && layout.isDrawerVisible(child)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mailIsReadAndSwipedAwayWithTheServerKeepingBoth() throws Exception {
        MainController main = logIn();
        waitFor("the unread mail in the drawer", 20000, () -> !badge(main).isEmpty());
        openMenu(main, "73");
        waitFor("the mails", 20000, () -> shows(main, "Welcome") && shows(main, "Statement ready"));
        androidx.recyclerview.widget.RecyclerView list = main.getView().findViewById(R.id.mail_listview_maillist);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            int position = i;
            list.scrollToPosition(position);
            waitFor("the mail's row", 5000, () -> list.findViewHolderForAdapterPosition(position) != null);
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
            waitFor("the mail", 5000, () -> main.requireActivity().findViewById(R.id.mail_detail_button_close) != null);
            main.requireActivity().findViewById(R.id.mail_detail_button_close).performClick();
        }
        waitFor("the drawer to close", 5000, () -> !drawerShows(main));
        main.getView().findViewById(R.id.main_button_menu).performClick();
        waitFor("no unread mail in the drawer", 20000, () -> badge(main).isEmpty());
        main.getView().findViewById(R.id.main_button_menu).performClick();

        swipeLeft(mailRow(main, "Statement ready"));
        waitFor("the list without the deleted mail", 20000, () -> !shows(main, "Statement ready") && shows(main, "Welcome"));
    }
}
