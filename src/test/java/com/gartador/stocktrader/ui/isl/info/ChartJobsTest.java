/*
 * Drives the price chart through the app's own screens under Robolectric with native graphics,
 * then reads the chart controller's state to check what it drew. Each test logs in and opens a
 * counter's chart from the watch list with openChart. It then works the chart menu through
 * chooseStyle, toggleStudies, choosePeriod and pinchOut, each of which waits or pauses so the
 * chart can redraw before the next check. The loaded bars and the study plots are read by
 * reflection from the controller's dataList and plotDict fields. Indicator values are recomputed
 * by hand from those bars and compared with each series' first or last point within a relative
 * tolerance.
 */
package com.gartador.stocktrader.ui.isl.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.isl.Chart.SLPlot;
import com.gartador.stocktrader.ui.isl.main.Login;
import com.gartador.stocktrader.ui.isl.main.info.SLChartingViewController;
import com.gartador.stocktrader.ui.isl.order.Screens;
import com.steema.teechart.styles.Series;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sg.com.utrade.androidapp.R;

/**
 * The price chart jobs, from the launcher against the stand-in broker: styles and periods of a counter's
 * chart, the studies of the chart menu checked against hand computations, and a counter without history.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartJobsTest extends AppTest {

    /** The main chart's series: 0 area, 1 line, 2 high-low bars, 3 candles. */
    private static final int AREA = 0, LINE = 1, BARS = 2, CANDLES = 3;

    /**
     * Covers the one-day view, the switch between line, bars and candles, and two longer periods
     * that load hourly and daily points.
     */
    @Test
    public void chartShowsTheHistoryInEachStyleAndPeriod() throws Exception {
        Login login = Screens.logIn();
        SLChartingViewController chart = openChart(login, "My Favourites", "LCB");

        // 1D: the server's 5-minute points of one day.
        List<Map<String, Object>> day = loaded(chart);
        // 96 points of 5 minutes span eight hours of trading.
        assertEquals(96, day.size());
        assertEquals(day.size(), mainSeries(chart, LINE).getCount());
        // Only the first and last points are compared, in the default time zone that sameDay uses.
        assertTrue(sameDay(time(day.get(0)), time(day.get(day.size() - 1))));

        chooseStyle("Line");
        assertEquals(LINE, visibleStyle(chart));
        chooseStyle("OHLC / Candlestick");
        // visibleStyle reports the first visible series of the four, so over the whole day the
        // OHLC choice shows series 2 rather than the candles.
        assertEquals("the whole day shows high-low bars", BARS, visibleStyle(chart));
        pinchOut(chart);
        // The 120 px pinch narrows the visible range, and the chart switches the same OHLC style
        // to candles.
        assertEquals("zoomed in, the bars become candles", CANDLES, visibleStyle(chart));
        Series candles = mainSeries(chart, CANDLES);
        // The last candle's Y value is expected to be the last bar's Last Price, within 1e-6.
        assertEquals(last(loaded(chart), "Last Price"), candles.getYValues().get(candles.getCount() - 1), 1e-6);
        Host.screenshot(login, "ChartJobsTest-candles");

        // 1W: hourly points, intraday.
        choosePeriod(chart, "1W");
        // A week of hourly points comes to 40 here.
        assertEquals(40, loaded(chart).size());
        // 3M: one point a trading day from the three-year daily history.
        choosePeriod(chart, "3M");
        List<Map<String, Object>> months = loaded(chart);
        // Trading days in three months vary, so only a range is checked rather than an exact
        // count.
        assertTrue(months.size() > 80 && months.size() < 100);
        // Adjacent points must fall on different days, which rules out intraday points in the 3M
        // data.
        for (int i = 1; i < months.size(); i++) {
            assertFalse(sameDay(time(months.get(i - 1)), time(months.get(i))));
        }
        // The high-low bars series holds exactly one entry per loaded point after the reload.
        assertEquals(months.size(), mainSeries(chart, BARS).getCount());
        chooseStyle("Line");
        // The screenshot must produce a non-empty result once the line style is back on.
        assertTrue(Host.screenshot(login, "ChartJobsTest-3M").length() > 0);
    }

    /**
     * Turns seven studies on in one visit to the menu, checks a point of each against a hand
     * computation, then turns them all off and checks that their series and panes are gone.
     */
    @Test
    public void eachStudyDrawsWhatTaLibComputesAndGoesAgain() throws Exception {
        Login login = Screens.logIn();
        SLChartingViewController chart = openChart(login, "My Favourites", "LCB");
        String[] studies = {"Simple Moving Average", "Exponential Moving Average", "Bollinger Band", "Parabolic SAR",
                "RSI", "MACD", "Stochastic"};

        toggleStudies(studies);
        List<Map<String, Object>> bars = loaded(chart);
        // column narrows each value to float before widening it, so the hand sums start from
        // float-rounded prices.
        double[] c = column(bars, "Last Price"), h = column(bars, "High Price"), l = column(bars, "Low Price");
        int n = c.length;

        // SMA(20) and EMA(10) on the price chart: their last points.
        assertLast(mean(c, n - 20, n), plot(chart, "SLSimpleMovAvg", 0));
        // The EMA is seeded with the mean of the first 10 closes, then moves by 2/11 of each gap;
        // from 1.00 a close of 1.11 takes it to 1.02.
        double ema = mean(c, 0, 10);
        for (int i = 10; i < n; i++) {
            ema += (c[i] - ema) * 2 / 11;
        }
        assertLast(ema, plot(chart, "SLExpoMovAvg", 0));
        // Bollinger(20, 2, 2): the mean and two population deviations of the last 20 closes.
        double mid = mean(c, n - 20, n), deviation = Math.sqrt(mean(squares(c), n - 20, n) - mid * mid);
        // The deviation is the square root of the mean of squares less the squared mean. For
        // closes 1, 2 and 3 that is sqrt(14/3 − 4) ≈ 0.816. The upper and lower bands are series 1
        // and 2.
        assertLast(mid, plot(chart, "SLBollingerBand", 0));
        assertLast(mid + 2 * deviation, plot(chart, "SLBollingerBand", 1));
        assertLast(mid - 2 * deviation, plot(chart, "SLBollingerBand", 2));
        // Parabolic SAR(2%, 20%): the first point, at bar 1, is bar 0's low in a rising start (bar 0's high in a
        // falling one) unless bar 1 already crosses it, which turns it to the other extreme of bar 1.
        boolean rising = !(l[0] - l[1] > 0 && h[1] - h[0] < l[0] - l[1]);
        double sar = rising ? (l[1] <= l[0] ? h[1] : l[0]) : (h[1] >= h[0] ? l[1] : h[0]);
        // assertFirst also checks that the first point sits at X = 1, not 0.
        assertFirst(1, sar, plot(chart, "SLParabolicSAR", 0));
        // RSI(14): the first point, at bar 14, from the average gain and loss of the first 14 changes.
        double gain = 0, loss = 0;
        // The 1/14 averaging cancels in the ratio, so 100·gain/(gain+loss) equals 100 − 100/(1 +
        // avgGain/avgLoss); a gain of 7 and a loss of 3 give 70.
        for (int i = 1; i <= 14; i++) {
            gain += Math.max(0, c[i] - c[i - 1]);
            loss += Math.max(0, c[i - 1] - c[i]);
        }
        assertFirst(14, 100 * gain / (gain + loss), plot(chart, "SLRelativeStrIndex", 0));
        // MACD(12, 26, 9): both averages start at bar 25 from simple means (the fast one of bars 14-25); the signal's
        // first point, at bar 33, is the mean of the first nine MACD values.
        double fast = mean(c, 14, 26), slow = mean(c, 0, 26), signal = fast - slow;
        // Bars 26 to 33 advance both averages by 2/13 and 2/27 and add eight more MACD values to
        // the one at bar 25, so the sum divided by 9 below covers nine values.
        for (int i = 26; i <= 33; i++) {
            fast += (c[i] - fast) * 2 / 13;
            slow += (c[i] - slow) * 2 / 27;
            signal += fast - slow;
        }
        signal /= 9;
        assertFirst(33, fast - slow, plot(chart, "SLMovingAvgConvDiverg", 0));
        assertFirst(33, signal, plot(chart, "SLMovingAvgConvDiverg", 1));
        // Series 2 is the histogram: MACD less its signal.
        assertFirst(33, fast - slow - signal, plot(chart, "SLMovingAvgConvDiverg", 2));
        // Stochastic(14, 3, 3): slow K averages three fast K, slow D three slow K.
        double[] slowK = new double[3];
        // slowK[k] belongs to bar n−3+k and averages the fast K of that bar and the two before it;
        // each fast K uses the 14 bars ending at its own bar. The lowest low is taken as −max of
        // the negated lows.
        for (int k = 0; k < 3; k++) {
            for (int j = 0; j < 3; j++) {
                int bar = n - 5 + k + j;
                double highest = max(h, bar - 13, bar + 1), lowest = -max(negate(l), bar - 13, bar + 1);
                slowK[k] += 100 * (c[bar] - lowest) / (highest - lowest) / 3;
            }
        }
        assertLast(slowK[2], plot(chart, "SLStochastic", 0));
        assertLast((slowK[0] + slowK[1] + slowK[2]) / 3, plot(chart, "SLStochastic", 1));
        // Overlays draw on the price chart, indicators in panes of their own below it.
        assertTrue(chart.mainChart.chart.getSeries().contains(plot(chart, "SLBollingerBand", 0)));
        assertTrue(plot(chart, "SLRelativeStrIndex", 0).getVisible());
        // Five panes are price, volume, and one each for RSI, MACD and Stochastic.
        assertEquals(5, chartPanes(chart));
        Host.screenshot(login, "ChartJobsTest-studies");

        // The series are gathered before the second toggle, because after it plotDict no longer
        // yields them.
        List<Series> drawn = new ArrayList<>();
        for (SLPlot plot : plots(chart).values()) {
            drawn.addAll(plot.seriesList);
        }
        // Each tap flips a study, so tapping the same names again turns all seven off.
        toggleStudies(studies);
        for (Series series : drawn) {
            assertFalse(chart.mainChart.chart.getSeries().contains(series));
        }
        // Only price and volume remain.
        assertEquals(2, chartPanes(chart));
        // Any key left in plotDict must map to null; an emptied map also passes.
        for (SLPlot plot : plots(chart).values()) {
            assertEquals(null, plot);
        }
    }

    /**
     * MRP on the "Watch & Wait" list has no price history.
     */
    @Test
    public void counterWithoutHistoryShowsTheEmptyChart() throws Exception {
        Login login = Screens.logIn();
        SLChartingViewController chart = openChart(login, "Watch & Wait", "MRP");
        assertTrue(Screens.shows("No chart data"));
        // The chart view itself, the first child of the chart layout, stays hidden behind the
        // message.
        assertEquals(View.INVISIBLE, ((android.view.ViewGroup) chart.getView().findViewById(R.id.linearLayoutChart))
                .getChildAt(0).getVisibility());
        // The chart menu stays shut without data.
        chart.getView().findViewById(R.id.chartsetting).performClick();
        // The pause gives the menu time to open if it were going to, before its entry is looked
        // for.
        Host.pause(300);
        assertFalse(Screens.shows("Technical studies"));
    }

    // --- the user's steps

    /** Bottom bar Watchlist, the list, the counter's row, then Chart in its action sheet. */
    static SLChartingViewController openChart(Login login, String list, String code) throws Exception {
        // The fourth bottom-bar entry opens the watch list, which starts on "My Favourites";
        // tapping that name lists the other lists.
        login.findViewById(R.id.bottomNavMenu4).performClick();
        Host.waitForWithClock("the watch list", 20000, () -> Screens.shows("My Favourites"));
        if (!list.equals("My Favourites")) {
            Screens.tap("My Favourites");
            Host.waitForWithClock("the watch lists", 5000, () -> Screens.shows(list));
            Screens.tap(list);
        }
        Host.waitForWithClock(code, 20000, () -> Screens.shows(code));
        Screens.tap(code);
        Host.waitForWithClock("the action sheet", 5000, () -> Screens.shows("Chart"));
        Screens.tap("Chart");
        // chart(login) is looked up afresh on each poll because it is null until the fragment is
        // added. The wait also needs the layout shown and the loading spinner hidden.
        Host.waitForWithClock("the chart", 20000, () -> chart(login) != null && chart(login).getView() != null
                && chart(login).getView().findViewById(R.id.linearLayoutChart).isShown() && !loading(chart(login)));
        return chart(login);
    }

    static void chooseStyle(String style) throws Exception {
        // Reaches the menu button through the first root window, so no controller has to be passed
        // in; the fixed pause afterwards lets the chart redraw.
        Screens.roots().get(0).findViewById(R.id.chartsetting).performClick();
        Host.waitForWithClock("the chart menu", 5000, () -> Screens.shows("Chart type"));
        Screens.tap("Chart type");
        Screens.tap(style);
        Screens.tap("Close");
        Host.pause(1000);
    }

    static void toggleStudies(String... studies) throws Exception {
        Screens.roots().get(0).findViewById(R.id.chartsetting).performClick();
        Host.waitForWithClock("the chart menu", 5000, () -> Screens.shows("Technical studies"));
        Screens.tap("Technical studies");
        // Only the first study name is awaited, as a sign that the whole list is on screen.
        Host.waitForWithClock("the studies", 5000, () -> Screens.shows(studies[0]));
        for (String study : studies) {
            Screens.tap(study);
        }
        Screens.tap("Close");
        Host.pause(1500);
    }

    static void choosePeriod(SLChartingViewController chart, String period) throws Exception {
        Host.tap(chart.getView().findViewById(R.id.reporttime));
        // "3Y" appearing shows that the period list is open.
        Host.waitForWithClock("the periods", 5000, () -> Screens.shows("3Y"));
        Screens.tap(period);
        // The pause gives the spinner a chance to appear, so the wait below does not pass before
        // loading has begun.
        Host.pause(500);
        Host.waitForWithClock("the " + period + " chart", 20000, () -> !loading(chart));
    }

    /** Two fingers on the price chart moving 120 px apart: zooms in. */
    static void pinchOut(SLChartingViewController chart) throws Exception {
        View pane = chart.getView().findViewById(R.id.pview);
        // Both moves share one down time, so they read as a single gesture.
        long down = SystemClock.uptimeMillis();
        float y = chart.mainChart.chart.getHeight() / 2f;
        // The fingers start 100 px apart and end 220 px apart around x = 160, a growth of 120 px.
        for (float spread : new float[]{100, 220}) {
            MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
            // The second pointer needs its own id; both default to 0.
            fingers[1].id = 1;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 160 - spread / 2;
            at[1].x = 160 + spread / 2;
            at[0].y = at[1].y = y;
            MotionEvent move = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 2, fingers, at,
                    0, 0, 1, 1, 0, 0, 0, 0);
            pane.dispatchTouchEvent(move);
        }
        // A single-pointer up at the centre ends the gesture.
        pane.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 160, y, 0));
        Host.pause(300);
    }

    // --- what the chart shows

    static SLChartingViewController chart(Login login) {
        return find(login.getSupportFragmentManager());
    }

    private static SLChartingViewController find(FragmentManager manager) {
        // Searches depth-first and skips fragments that are not added, along with their children;
        // returns the first added controller, or null.
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof SLChartingViewController && fragment.isAdded()) {
                return (SLChartingViewController) fragment;
            }
            SLChartingViewController found = fragment.isAdded() ? find(fragment.getChildFragmentManager()) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static boolean loading(SLChartingViewController chart) {
        // The spinner is taken to be the second child of the controller's root view.
        View spinner = ((android.view.ViewGroup) chart.getView()).getChildAt(1);
        return spinner.getVisibility() == View.VISIBLE;
    }

    static Series mainSeries(SLChartingViewController chart, int index) {
        return chart.mainChart.chart.getSeries().get(index);
    }

    static int visibleStyle(SLChartingViewController chart) {
        // Returns −1 when none of the four styles is visible.
        for (int i = AREA; i <= CANDLES; i++) {
            if (mainSeries(chart, i).getVisible()) {
                return i;
            }
        }
        return -1;
    }

    /** The panes the chart shows: price, volume and one per indicator. */
    static int chartPanes(SLChartingViewController chart) {
        // Counts the children of the first child of the chart layout.
        return ((android.view.ViewGroup) ((android.view.ViewGroup) chart.getView().findViewById(R.id.linearLayoutChart))
                .getChildAt(0)).getChildCount();
    }

    /** The bars the chart loaded (its data list: maps of Time, Open/High/Low/Last Price, Volume). */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> loaded(SLChartingViewController chart) throws Exception {
        java.lang.reflect.Field field = SLChartingViewController.class.getDeclaredField("dataList");
        field.setAccessible(true);
        // The copy keeps the test's list fixed if the controller swaps or edits its own; the maps
        // inside are still shared.
        return new ArrayList<>((List<Map<String, Object>>) (List<?>) field.get(chart));
    }

    @SuppressWarnings("unchecked")
    static Map<String, SLPlot> plots(SLChartingViewController chart) throws Exception {
        java.lang.reflect.Field field = SLChartingViewController.class.getDeclaredField("plotDict");
        field.setAccessible(true);
        // Returns the controller's live map, so later toggles show up in it.
        return (Map<String, SLPlot>) field.get(chart);
    }

    static Series plot(SLChartingViewController chart, String type, int series) throws Exception {
        SLPlot plot = plots(chart).get(type);
        // Fails with the message "<type> is on" when the study has no plot.
        assertNotNull(type + " is on", plot);
        return plot.seriesList.get(series);
    }

    static void assertLast(double expected, Series series) {
        // The tolerance is relative, plus 1e-9 so an expected 0 still has a margin; an expected
        // value of 2 allows about 2e-5.
        assertEquals(expected, series.getYValues().get(series.getCount() - 1), Math.abs(expected) * 1e-5 + 1e-9);
    }

    static void assertFirst(int bar, double expected, Series series) {
        // The first point's X must equal the bar index exactly.
        assertEquals(bar, series.getXValues().get(0), 0);
        assertEquals(expected, series.getYValues().get(0), Math.abs(expected) * 1e-5 + 1e-9);
    }

    static Date time(Map<String, Object> bar) {
        return (Date) bar.get("Time");
    }

    static boolean sameDay(Date a, Date b) {
        // Compares calendar year and day of year in the default time zone.
        Calendar x = Calendar.getInstance(), y = Calendar.getInstance();
        x.setTime(a);
        y.setTime(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
    }

    static double last(List<Map<String, Object>> bars, String key) {
        return ((Number) bars.get(bars.size() - 1).get(key)).doubleValue();
    }

    static double[] column(List<Map<String, Object>> bars, String key) {
        double[] values = new double[bars.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((Number) bars.get(i).get(key)).floatValue();
        }
        return values;
    }

    static double mean(double[] values, int from, int to) {
        double sum = 0;
        // Averages the half-open range [from, to); an empty range gives 0/0, which is NaN.
        for (int i = from; i < to; i++) {
            sum += values[i];
        }
        return sum / (to - from);
    }

    static double max(double[] values, int from, int to) {
        // Seeded with values[from], so from must be a valid index; the range is half-open.
        double max = values[from];
        for (int i = from; i < to; i++) {
            max = Math.max(max, values[i]);
        }
        return max;
    }

    static double[] squares(double[] values) {
        double[] out = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i] * values[i];
        }
        return out;
    }

    static double[] negate(double[] values) {
        // Used with max to find the lowest low as −max(−l).
        double[] out = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = -values[i];
        }
        return out;
    }
}
