package com.gartador.stocktrader.ui.isl.main;

import static com.gartador.stocktrader.ui.isl.main.Screens.cellText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gartador.stocktrader.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sg.com.utrade.androidapp.R;

/** Watch lists and market information (issue 9), from the launcher as DEMO01 against the stand-in broker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchListJobsTest {

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start();
    }

    @Test
    public void watchListShowsTheUsersCountersWithLivePricesSortAndLegends() throws Exception {
        MainController main = Screens.logIn();
        SLWatchListViewController table = openWatchList(main, 3);
        assertEquals(Arrays.asList("LCB", "HRT", "PRL"), codes(table));

        String first = cellText(table, 0, 1);
        Screens.waitFor("a streamed price", 20000, () -> !cellText(table, 0, 1).equals(first));

        // Sorting is on: a tap on the Last header orders the rows by price.
        Screens.tapText(table.getView(), "Last");
        Screens.waitFor("the rows in price order", 5000, () -> !codes(table).equals(Arrays.asList("LCB", "HRT", "PRL")));
        List<Double> prices = new ArrayList<>();
        for (int row = 0; row < 3; row++) {
            prices.add(Double.parseDouble(cellText(table, row, 1).replace(",", "")));
        }
        List<Double> sorted = new ArrayList<>(prices);
        sorted.sort(prices.get(0) > prices.get(2) ? java.util.Collections.reverseOrder() : null);
        assertEquals(sorted, prices);

        main.getView().findViewById(R.id.wl_button_legends).performClick();
        Screens.pause(300);
        assertTrue(Screens.texts(Screens.popup()).contains("CIRB"));
    }

    @Test
    public void circuitBreakerRemarkOpensItsPopUp() throws Exception {
        MainController main = Screens.logIn();
        openWatchList(main, 3);
        Screens.choose(main.getView().findViewById(R.id.wl_buttonlist), "Watch & Wait");
        SLWatchListViewController table = openWatchList(main, 3);
        // SHP opens far above its reference price: the stream marks it CIRB (cooling-off) from the first tick.
        Screens.waitFor("the circuit-breaker remark", 20000, () -> cellText(table, 2, 8).equals("CIRB"));
        Screens.cell(table, 2, 8).performClick();
        Screens.waitFor("the circuit-breaker pop-up", 5000, () -> Screens.find(main.getActivity(), SLCircuitBreaker.class) != null);
        View popUp = Screens.find(main.getActivity(), SLCircuitBreaker.class).getView();
        Screens.waitFor("its figures", 5000, () -> Screens.texts(popUp).contains("SHP (Straits Shipping)"));
        assertTrue(Screens.texts(popUp).contains("1.000"));
        assertTrue(Screens.texts(popUp).contains("1.100"));
    }

    /** Opens the watch lists from the bottom bar and waits for the list shown to have its rows priced. */
    static SLWatchListViewController openWatchList(MainController main, int rows) throws InterruptedException {
        main.getView().findViewById(R.id.bottomNavMenu4).performClick();
        Screens.waitFor("the watch list", 20000, () -> {
            SLWatchListViewController table = Screens.find(main, SLWatchListViewController.class);
            return table != null && table.isVisible() && codes(table).size() == rows && !cellText(table, rows - 1, 1).isEmpty()
                    && !cellText(table, rows - 1, 1).equals("--");
        });
        return visible(main);
    }

    private static SLWatchListViewController visible(MainController main) {
        for (androidx.fragment.app.Fragment f : Screens.find(main, SLWatchListContainer.class).getChildFragmentManager().getFragments()) {
            if (f instanceof SLWatchListViewController && f.isVisible()) {
                return (SLWatchListViewController) f;
            }
        }
        return null;
    }

    /** The counter codes of the rows shown, top to bottom. */
    static List<String> codes(app.ui.table.AbstractScrollTableFragment table) {
        List<String> codes = new ArrayList<>();
        for (int row = 0; Screens.cell(table, row, 0) != null; row++) {
            codes.add(cellText(table, row, 0));
        }
        return codes;
    }
}
