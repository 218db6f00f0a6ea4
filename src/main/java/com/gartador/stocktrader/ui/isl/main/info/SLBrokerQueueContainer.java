/*
 * Shows a stock's broker queue as two grids of broker codes, one for the bid side and one for the
 * ask side, and keeps them current from a streamed feed. Resuming the fragment subscribes to the
 * feed by broadcasting a request under a fresh caller ID, and the data receiver accepts only
 * broadcasts whose action equals that ID. Each update is parsed on a worker thread into two lists,
 * which are reordered for column-wise display and bound to the grids on the main thread. A grid
 * whose contents changed gets a yellow background until a timer resets it. Tapping a cell fetches
 * that broker's name over HTTP and shows it in a dialog. Pause and view destruction cancel the
 * timers and drop the lists, and view destruction also ends the subscription.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.network.HttpController;
import app.network.LgRequest;
import app.network.NameValue;
import app.network.ResponseCallback;
import app.ui.table.BaseFragment;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * The bid and ask grids, their current and previous lists, and one flashing timer per grid are
 * parallel pairs, and each method treats the two sides the same way.
 */
public class SLBrokerQueueContainer extends BaseFragment {

    /**
     * Looked up in onCreateView. createTimer compares a grid against bidQueueGridView by reference
     * to choose which timer field to update.
     */
    private GridView bidQueueGridView, askQueueGridView;
    /**
     * Replaced with new lists on every parse rather than cleared, so a reference kept in a prev
     * list still holds the older contents.
     */
    private ArrayList<String> bidQueueList, askQueueList;
    /**
     * The lists from the previous parse, used only to decide whether a grid should flash. A null
     * or empty prev list makes the next update flash.
     */
    private ArrayList<String> prevBidQueueList, prevAskQueueList;
    /**
     * Drives executeMockData. stopTimer cancels it together with the two flashing timers.
     */
    protected Timer mockDataTimer;
    /**
     * Holds the pending background reset for the bid grid. createTimer cancels it before
     * scheduling a new one, so at most one reset per grid is pending.
     */
    protected Timer bidQueueflashingTimer;
    protected Timer askQueueflashingTimer;
    /**
     * Both locks are final String constants used only as monitors. One guards background changes
     * and the other guards list parsing.
     */
    protected final String flashingLock = "Flashing Lock";
    protected final String parseDataLock = "Parse Data Lock";

    /**
     * Incremented before each subscription and appended to the caller ID, so every startStreaming
     * call in this instance uses an ID not seen before.
     */
    private int subscriptionID = 0;
    /**
     * The current subscription's caller ID. It is also the action of the intent filter for
     * broadcastReceiver, and stopStreaming sends it to end the subscription.
     */
    private String lgCallerID;
    /**
     * Set only through updateInfoWithCounter. When it is null, startStreaming and stopStreaming
     * return without doing anything.
     */
    public StockCounter currentCounter;

    /**
     * True between startStreaming and stopStreaming. Both receivers check it before acting on a
     * broadcast.
     */
    private boolean isStreaming = false;

    /**
     * Index of the next canned entry in executeMockData. Each timer tick advances it by one.
     */
    private int counter = 0;

    /**
     * TAG is the inherited tag. It is used for log output and to name the flashing timer threads.
     */
    public SLBrokerQueueContainer() {
        TAG = "SLBrokerQueue";
    }

    /**
     * Called from onResume. It seeds the list fields, subscribes to the feed, and registers
     * resubscribeRecv, which onPause unregisters again.
     */
    private void checkAndProcessService() {
        prevBidQueueList = new ArrayList<String>();
        askQueueList = new ArrayList<String>();

        // Returns at once when no counter has been set yet, so the grids stay empty until
        // updateInfoWithCounter provides one and the fragment resumes again.
        startStreaming();
        // After this registration, a broadcast on this action makes an active subscription
        // re-issue itself under a new caller ID.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance()
                .getAppContext()).registerReceiver(
                resubscribeRecv,
                new IntentFilter(
                        "com.gartador.stocktrader.mobile.islsubscribe.re"));

    }

    /**
     * Nulling both prev lists means the first update after pause or destruction is treated as
     * changed, so both grids flash.
     */
    private void clearData() {
        bidQueueList = null;
        askQueueList = null;

        prevBidQueueList = null;
        prevAskQueueList = null;
    }

    /**
     * Replays canned feed strings through parseBrokerData, one every 2000 ms, without a network
     * subscription.
     */
    @SuppressWarnings("unused")
    private void executeMockData() {

        // Restarts the replay from the first entry.
        counter = 0;

        prevBidQueueList = new ArrayList<String>();
        askQueueList = new ArrayList<String>();

        // Each entry is handed unchanged to parseBrokerData, so every entry must have the same
        // shape as a live feed message.
        final ArrayList<String> mockData = new ArrayList<>();

        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9698 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9698 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9698 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9698 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2016 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9698 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2016 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9698 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9698 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2016 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2016 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2016 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2016 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2016 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2016 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9698 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2016 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2016 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2016 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2016 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2016 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2016 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9698 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2016 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2016 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9698 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2016 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2015 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9698 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");
        mockData.add("<P><I V=3_1><K V=0_RTR_EQUITY_BQ_HKG_58308.HK__><R V=R1><D><12451=2016 8303 2245 8467 9699 1479 8517 0387 <b>-1</b> 1799 0456 9699 8517 1479 <b>-2</b> 8397 1068 8304 1799 0456 9699 <b>-3</b> 2311 0456 <b>-4</b> - <b>-5</b> 8396 8304 8914 8397 <b>-6</b> - <b>-7</b> - <b>-8</b> - <b>-9</b> 8949 <b>-10</b> ><12452=9699 8517 1044 <b>+1</b> 8517 9699 1044 1404 8127 <b>+2</b> 8511 <b>+3</b> 1799 <b>+4</b> - <b>+5</b> 8463 <b>+6</b> - <b>+7</b> 8467 <b>+8</b> - <b>+9</b> - <b>+10</b> - <b>+11</b> - <b>+12</b> - <b>+13</b> 8302 <b>+14</b> - <b>+15</b> - <b>+16</b> - <b>+17</b> ></D></P>\")");

        // The timer is stored in mockDataTimer so that stopTimer can cancel it.
        mockDataTimer = new Timer();
        // Runs with no initial delay and then every 2000 ms on the timer's own thread, so parsing
        // happens off the main thread, as it does for live data.
        mockDataTimer.schedule(new TimerTask() {

            @Override
            public void run()

            {
                // Once every entry has been parsed, the timer keeps firing but does nothing until
                // stopTimer cancels it.
                if (counter < mockData.size()) {
                    parseBrokerData(mockData.get(counter));
                    counter++;
                }

            }
        }, 0, 2000);
    }

    /**
     * Returns true when either list is null or empty, or when the two lists differ at some index
     * they share. Example: ["1","2"] against ["1","3"] is true. Only the shorter length is
     * compared, so ["1","2"] against ["1","2","3"] is false.
     */
    private boolean isNeedFlashingTimer(ArrayList<String> list1,
            ArrayList<String> list2) {

        // A missing previous list, as after clearData, counts as a change.
        if (list1 == null || list2 == null) {
            return true;
        }

        Iterator<String> it1 = list1.iterator();
        Iterator<String> it2 = list2.iterator();

        // An empty list on either side counts as a change, even if both are empty.
        if (!it1.hasNext() || !it2.hasNext()) {
            return true;
        }

        // Walks both lists in step and stops at the end of the shorter one.
        while (it1.hasNext() && it2.hasNext()) {
            String string1 = it1.next();
            String string2 = it2.next();

            if (!string1.equals(string2)) {
                return true;
            }
        }

        // Every shared position matched, so the grid is left without a flash.
        return false;
    }

    /**
     * Called when a grid cell is tapped. It requests the broker's details by ID and shows the
     * result in a centred OK dialog.
     */
    private void queryBrokerName(final String brokerID) {

        // "-" fills empty queue slots, and "" pads the grid, so there is no broker to look up.
        if (brokerID.equals("-") || brokerID.isEmpty()) {
            return;
        }

        // The spinner is dismissed in both callbacks, so it closes whether the request succeeds or
        // fails.
        LoadSpinnerDialog.getInstance().showMessage(
                LanguageManager.getInstance().translate("Loading\u2026"));

        // The broker ID is the only request parameter, sent under the key broker_id.
        Map<String, String> params = new HashMap<String, String>();
        params.put("broker_id", brokerID);
        // The first callback handles a response body, and the second only dismisses the spinner.
        HttpController.getInstance().sendRequest(Trading.brokerInfoUrl,
                new ResponseCallback() {

                    @Override
                    protected void run(String object) {
                        // Dismissed before any check, so an error response or a detached fragment
                        // still closes the spinner.
                        LoadSpinnerDialog.getInstance().dismiss();

                        // A body that ServerError recognises, or a fragment no longer attached,
                        // ends the callback without a dialog. The string and resource lookups
                        // below need an attached fragment.
                        ServerError error = ServerError.parse(object);
                        if (error != null || !isAdded()) {
                            return;
                        }

                        // If the body is not valid JSON, the JSONException is caught and no dialog
                        // is shown. The spinner was already dismissed above.
                        try {
                            JSONObject jsonObject = new JSONObject(object);
                            String message;
                            // With a name present, the message is the name followed by the ID in
                            // brackets; for example, name N and ID 1234 give "N (1234)". Without a
                            // name, the NO_BROKER_NAME string is formatted with the ID.
                            if (jsonObject.has("name")) {
                                String name = jsonObject.getString("name");
                                message = String.format("%s (%s)",
                                        name, brokerID);
                            }
                            else
                                message = String.format(getString(R.string.NO_BROKER_NAME),brokerID);

                        AlertViewDialog.getInstance().showCenterButton(
                                message,getResources().getString(R.string.button_ok),
                                null, null);

                        }
                        catch (JSONException e) { }

                    }

                }, new ResponseCallback() {

                    // A failed request only closes the spinner. No message is shown.
                    @Override
                    protected void run(String object) {
                        LoadSpinnerDialog.getInstance().dismiss();
                    }

                }, params, null, WatchListItem.getMainHandler());
    }

    /**
     * Restores the grid's plain colD background once a flash ends. Fragment.getResources needs an
     * attached fragment, hence the isAdded check.
     */
    private void resetBackground(GridView gridView) {
        if (isAdded())
            gridView.setBackgroundColor(getResources().getColor(R.color.colorD));
    }

    /**
     * Opens, or replaces, the feed subscription for currentCounter. It moves the data receiver to
     * a new caller ID and broadcasts a one-element request list.
     */
    private void startStreaming() {
        if (currentCounter == null) {
            return;
        }

        // The previous ID is kept so the request can carry both the old and the new caller ID.
        String oldCallerID = lgCallerID;
        // The ID is the counter ID for this view, an underscore, and the incremented sequence
        // number. The first call in an instance appends "_1", and later calls append "_2", "_3"
        // and so on.
        lgCallerID = WatchListItem.getInstance().getCounterId(viewID) + "_"
                + (++subscriptionID);

        // The request fields go out as string key/value pairs. The exchange and stock codes come
        // from currentCounter, and the caller IDs from the values computed above.
        Map<String, String> lgField = new HashMap<String, String>();
        lgField.put("nNS", "1");
        lgField.put("nDT1", "2");
        lgField.put("nAS1", "EQUITY");
        lgField.put("nIT1", "BQ");
        lgField.put("nE1", currentCounter.getExchCode());
        lgField.put("nS1", currentCounter.getStockCode());
        lgField.put("nCI1", lgCallerID);
        // On the first subscription there is no earlier ID, so the new ID fills this field too.
        lgField.put("oCI1", oldCallerID != null ? oldCallerID : lgCallerID);
        lgField.put("oNCI", "1");

        // Removing the receiver before registering it under the new action means broadcasts still
        // arriving for the old ID are no longer delivered.
        LocalBroadcastManager.getInstance(
                WatchListItem.getInstance().getAppContext()).unregisterReceiver(
                broadcastReceiver);

        // Stays visible until the first update has been parsed, or until stopStreaming hides it.
        showLoadingSpinner();


        // The caller ID is logged only when Trading.isFeatureOff is set.
        if (Trading.isFeatureOff) {
            Log.d(TAG, "Caller ID is: " + lgCallerID);
        }

        // The filter's action is the caller ID itself, so this receiver gets only messages
        // addressed to this subscription.
        LocalBroadcastManager.getInstance(
                WatchListItem.getInstance().getAppContext())
                .registerReceiver(broadcastReceiver,
                        new IntentFilter(lgCallerID));

        // The request list is attached to the intent as a Serializable extra under the key
        // request.
        LgRequest request = new LgRequest(lgCallerID, lgField);

        ArrayList<LgRequest> requestList = new ArrayList<LgRequest>();
        requestList.add(request);

        // Both subscribing and unsubscribing go out on this same action. They differ only in the
        // fields of the request.
        Intent intent = new Intent(
                "com.gartador.stocktrader.mobile.islsubscribe.lg.update");
        intent.putExtra("request", requestList);
        LocalBroadcastManager.getInstance(
                WatchListItem.getInstance().getAppContext()).sendBroadcast(
                intent);

        // Set last, once the request has been sent. Both receivers ignore broadcasts while this is
        // false.
        isStreaming = true;

    }

    /**
     * Ends the current subscription by sending a request that names only lgCallerID. It also stops
     * the data receiver and hides the spinner.
     */
    private void stopStreaming() {

        if (currentCounter == null) {
            return;
        }

        // Compared with startStreaming, this request carries the same nNS key with "0" instead of
        // "1", and names only the caller ID being ended.
        Map<String, String> lgField2 = new HashMap<String, String>();
        lgField2.put("oNCI", "1");
        // lgCallerID is left unchanged, so the next startStreaming sends it as the previous ID.
        lgField2.put("oCI1", lgCallerID);
        lgField2.put("nNS", "0");

        // Unregistered before the request goes out, so no further data for this ID reaches
        // parseBrokerData.
        LocalBroadcastManager.getInstance(
                WatchListItem.getInstance().getAppContext()).unregisterReceiver(
                broadcastReceiver);
        LgRequest request2 = new LgRequest(lgCallerID, lgField2);

        ArrayList<LgRequest> requestList2 = new ArrayList<>();
        requestList2.add(request2);

        Intent intent2 = new Intent(
                "com.gartador.stocktrader.mobile.islsubscribe.lg.update");
        intent2.putExtra("request", requestList2);
        LocalBroadcastManager
                .getInstance(WatchListItem.getInstance().getAppContext())
                .sendBroadcast(intent2);

        // Hidden here in case no update arrived after the subscription request.
        hideLoadingSpinner();

        // Cleared so that resubscribeRecv does not re-open the subscription.
        isStreaming = false;

    }

    /**
     * Schedules a one-shot reset of a grid's background after the configured flashing duration.
     * Any reset still pending for that grid is cancelled first, and the new timer is stored in the
     * grid's own field.
     */
    protected void createTimer(final ArrayList<String> list, final GridView gridView, Timer timer) {
        // Returns early when the fragment is detached, leaving the existing timer field as it is.
        if (!isAdded()) {
            return;
        }

        // An empty list schedules no reset. From parseBrokerData the list is never empty, because
        // splitting an empty queue string yields one empty entry.
        if (list.size() != 0) {
            // Cancelling the timer passed in drops its pending reset, so a quick second change
            // restarts the full flash duration.
            if (timer != null) {
                timer.cancel();
            }
            // Each flash gets its own timer thread, named from TAG.
            timer = new Timer(TAG + "Flashing");
            // The duration setting is in seconds and is multiplied by 1000L into milliseconds; a
            // setting of 2 resets the background after 2000 ms.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The reset is posted to the main handler because views may only be changed on
                    // the main thread, while this task runs on the timer thread.
                    WatchListItem.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (flashingLock) {
                                resetBackground(gridView);
                            }
                        }
                    });
                }
            }, (long) SLEnvironment.getInstance().getTextFlashingDuration() * 1000L);
            // The grid reference decides which field keeps the timer, so stopTimer can cancel it
            // later.
            if (gridView == bidQueueGridView) {
                bidQueueflashingTimer = timer;
            } else {
                askQueueflashingTimer = timer;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        layoutID = R.layout.fragment_brokerqueue;

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The casts assume the layout defines both IDs as GridViews.
        bidQueueGridView = (GridView) view
                .findViewById(R.id.bid_queue_gridview);
        askQueueGridView = (GridView) view
                .findViewById(R.id.ask_queue_gridview);

        return view;
    }


    /**
     * Tears down in order: end the subscription if one is active, cancel the timers, drop the
     * lists, then let the base class finish.
     */
    @Override
    public void onDestroyView() {
        // stopStreaming is skipped when nothing is streaming, so no unsubscribe request is sent
        // twice.
        if (isStreaming) {
            stopStreaming();
        }

        stopTimer();

        clearData();

        super.onDestroyView();
    }

    /**
     * Unregisters only the resubscribe receiver. The subscription and the data receiver remain,
     * and broadcastReceiver ignores messages while the fragment is not visible.
     */
    @Override
    public void onPause() {

        LocalBroadcastManager.getInstance(
                WatchListItem.getInstance().getAppContext())
                .unregisterReceiver(resubscribeRecv);

        // Cancelling the timers here means no background reset fires while paused. The next update
        // flashes again anyway, because the lists are cleared just below.
        stopTimer();

        clearData();

        super.onPause();
    }

    /**
     * Each resume re-seeds the lists and calls startStreaming, which moves the subscription to a
     * new caller ID.
     */
    @Override
    public void onResume() {
        super.onResume();

        checkAndProcessService();
    }

    /**
     * Turns one feed message into the bid and ask lists and binds them to the grids. It also
     * flashes each grid whose list changed. It runs on the worker handler or on the mock timer
     * thread, and posts every view change to the main handler.
     */
    public void parseBrokerData(String data) {
        // A message that ServerError recognises is dropped, leaving the current grids and lists as
        // they are.
        ServerError error = ServerError.parse(data);
        if (error != null) {
            return;
        }

        // Serialises parsing, so two messages cannot interleave their list swaps and prev-list
        // updates.
        synchronized (parseDataLock) {
            bidQueueList = null;
            askQueueList = null;

            // Fresh lists rather than clear() keep the previous lists, still referenced by the
            // prev fields, intact for comparison.
            bidQueueList = new ArrayList<String>();
            askQueueList = new ArrayList<String>();

            // Keeps the text from the first "D>" up to "/D>". If either marker is missing, indexOf
            // gives -1 and substring throws. When called from broadcastReceiver, that exception is
            // caught there.
            data = data.substring(data.indexOf("D>"), data.indexOf("/D>"));
            // Example: "…<D><F1=a b><F2=c d></D>…" becomes "D><F1=a b><F2=c d><", which splits
            // into "D", "F1=a b" and "F2=c d". The trailing empty piece is dropped by split, and
            // index 0 is the leading marker that the loop skips.
            String array1[] = data.split("><");

            // If a field is absent, its queue stays "", and splitting "" gives a list with one
            // empty entry rather than none.
            String bidQueue = "";
            String askQueue = "";

            // The field's position decides its side: index 1 is the bid queue and index 2 the ask
            // queue. Any later fields are parsed but not used.
            for (int i = 1; i < array1.length; i += 1) {
                // The environment's compression setting is passed on, and the value of the
                // returned field is taken as the raw queue text.
                NameValue field = NameValue.parseWithLookup(array1[i],
                        SLEnvironment.getInstance().isLGCompressed());
                try {
                    switch (i) {
                        case 1:
                            bidQueue = field.value;
                            break;
                        case 2:
                            askQueue = field.value;
                            break;
                    }
                } catch (NumberFormatException ex) {
                }
            }

            // Splitting on runs of whitespace turns the queue text into one entry per token,
            // including any "-" placeholder tokens.
            String bidDataArray[] = bidQueue.split("\\s+");
            String askDataArray[] = askQueue.split("\\s+");

            // Both lists are filled before the UI runnable is posted, so the main thread sees
            // complete lists.
            bidQueueList.addAll(Arrays.asList(bidDataArray));
            askQueueList.addAll(Arrays.asList(askDataArray));

            // The same monitor is already held here. Java monitors are reentrant, so this nested
            // block does not block.
            synchronized (parseDataLock) {
                // The runnable reads the list fields when it runs on the main thread. It builds a
                // new adapter for each grid and wires cell taps to queryBrokerName.
                WatchListItem.getMainHandler()
                        .post(new Runnable() {
                            public void run() {
                                // The grid is laid out four rows high, so the column count is size
                                // / 4, rounded up.
                                if (bidQueueList != null && bidQueueList.size() > 0) {
                                    bidQueueGridView
                                            .setAdapter(new SLBrokerQueueAdapter(
                                                    WatchListItem.getInstance()
                                                            .getAppContext(),
                                                    R.layout.view_broker_cell,
                                                    rearrangeArrayList(
                                                            bidQueueList,(bidQueueList.size() + 3) / 4, 4),
                                                    new SLBrokerQueueAdapter.OnItemClickListener() {

                                                        @Override
                                                        public void onItemClick(String item) {
                                                            queryBrokerName(item);

                                                        }

                                                    }));
                                }
                                // The ask grid is handled exactly like the bid grid, including the
                                // same tap handler.
                                if (askQueueList != null && askQueueList.size() > 0) {
                                    askQueueGridView
                                            .setAdapter(new SLBrokerQueueAdapter(
                                                    WatchListItem.getInstance()
                                                            .getAppContext(),
                                                    R.layout.view_broker_cell,
                                                    rearrangeArrayList(
                                                            askQueueList,(askQueueList.size() + 3) / 4, 4),
                                                    new SLBrokerQueueAdapter.OnItemClickListener() {

                                                        @Override
                                                        public void onItemClick(String item) {
                                                            queryBrokerName(item);

                                                        }

                                                    }));
                                }

                            }
                        });
            }

            // Flashes only when the new list differs from the previous one by
            // isNeedFlashingTimer's rules. The yellow background is set on the main thread, and
            // createTimer, called here on the parsing thread, schedules its reset.
            if (isNeedFlashingTimer(prevBidQueueList, bidQueueList)) {
                // The isAdded check inside the runnable covers a fragment detached between posting
                // and running.
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (flashingLock) {
                            if (isAdded()) {
                                bidQueueGridView.setBackground(getResources().getDrawable(R.drawable.flashing_yellow));
                            }
                        }
                    }
                });

                // The bid timer field is passed in so createTimer can cancel any reset still
                // pending for this grid.
                createTimer(bidQueueList, bidQueueGridView , bidQueueflashingTimer);
            }
            // The list is stored by reference, which is enough because the next parse allocates
            // new lists instead of mutating this one.
            prevBidQueueList = bidQueueList;

            // Same change check, flash and timer for the ask side, against its own previous list.
            if (isNeedFlashingTimer(prevAskQueueList, askQueueList)) {
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (flashingLock) {
                            if (isAdded()) {
                                askQueueGridView.setBackground(getResources().getDrawable(R.drawable.flashing_yellow));
                            }
                        }
                    }
                });

                createTimer(askQueueList, askQueueGridView ,askQueueflashingTimer);
            }
            // Updated whether or not a flash happened, so the next message is compared with this
            // one.
            prevAskQueueList = askQueueList;

        }

    }

    // Lays the items into a width x height grid row by row, then re-reads them
    // column by column so the grid view shows them in column order.
    public ArrayList<String> rearrangeArrayList(ArrayList<String> list,
            int width, int height) {
        // Example: six items a to f with width 2 and height 4. The first pass fills rows [a,b,c,d]
        // and [e,f,null,null]. The second pass reads those eight cells in order and writes them
        // alternately into the two result rows, giving [a,c,e,null] and [b,d,f,null]. The output
        // is a,c,e,"",b,d,f,"".
        ArrayList<String> newArrayList = new ArrayList<String>();

        // Both matrices are width rows of height cells. Cells left unfilled stay null and appear
        // as empty entries in the result.
        String[][] orgMatrix = (String[][]) Array.newInstance(String.class, width, height);
        // Has the same shape as the source matrix, so the second pass fills every cell exactly
        // once.
        String[][] transformedMatrix = (String[][]) Array.newInstance(String.class, width, height);

        // i is the row and j the position within the row while filling orgMatrix.
        int i = 0;
        int j = 0;

        // width must be at least the list size divided by height, rounded up, or i runs past the
        // last row. The callers pass exactly that rounded-up value.
        for (String item : list) {

            // When a row of height cells is full, the fill moves on to the start of the next row.
            if (j > height - 1) {
                i++;
                j = 0;
            }
            orgMatrix[i][j] = item;
            j++;
        }

        // The indices are reused with new roles. j now cycles over the width rows of the result,
        // and i moves to the next column after each full cycle.
        i = 0;
        j = 0;

        // Reads orgMatrix row by row, nulls included, so cell k of the flattened source goes to
        // result row k mod width, position k / width.
        for (String[] original : orgMatrix) {

            for (String item : original) {
                // orgMatrix.length is the width, so j wraps after every width items.
                if (j > orgMatrix.length - 1) {
                    i++;
                    j = 0;
                }
                // Consecutive source items go to different result rows at the same position, which
                // spreads the list across the rows.
                transformedMatrix[j][i] = item;
                j++;
            }
        }

        // Flattens the result row by row and turns unfilled null cells into empty strings, which
        // the grid shows as blank cells.
        for (String[] transformed : transformedMatrix) {
            for (String item : transformed) {
                newArrayList.add(item == null ? "" : item);
            }
        }

        return newArrayList;

    }

    /**
     * Cancels and discards the two flashing timers and the mock-data timer. Each is null-checked
     * and then nulled, so repeated calls do nothing more.
     */
    public void stopTimer() {

        // Cancelling drops the pending background reset, so a grid that was yellow stays yellow
        // until the next flash or redraw resets it.
        if (bidQueueflashingTimer != null) {
            bidQueueflashingTimer.cancel();
            bidQueueflashingTimer.purge();
            bidQueueflashingTimer = null;
        }

        if (askQueueflashingTimer != null) {
            askQueueflashingTimer.cancel();
            askQueueflashingTimer.purge();
            askQueueflashingTimer = null;
        }


        // Stops the mock replay. A later executeMockData call creates a new timer.
        if (mockDataTimer != null) {
            mockDataTimer.cancel();
            mockDataTimer.purge();
            mockDataTimer = null;
        }
    }

    /**
     * Registered in checkAndProcessService and unregistered in onPause. While streaming, it
     * re-issues the subscription under a new caller ID.
     */
    private BroadcastReceiver resubscribeRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without an active subscription, the broadcast is ignored.
            if (isStreaming) {
                startStreaming();
            }
        }

    };

    /**
     * Receives feed messages for the current caller ID and hands each message's data extra to the
     * worker handler for parsing.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {

            // While the fragment is not visible, for example after onPause, updates are dropped
            // rather than parsed.
            if (!isVisible()) {
                return;
            }

            // Drops messages that arrive after stopStreaming or updateInfoWithCounter cleared the
            // flag.
            if (!isStreaming) {
                return;
            }

            // The filter already matches the caller ID, but this check also drops a message whose
            // action no longer equals lgCallerID.
            if (!intent.getAction().equals(lgCallerID)) {
                return;
            }

            // The extra is read here on the receiving thread so the worker task has a final copy
            // of it.
            final String data = intent.getStringExtra("data");

            // Parsing runs on the worker handler so that splitting the strings and comparing the
            // lists stays off the main thread.
            WatchListItem.getWorkerHandler()
                    .post(new Runnable() {
                        public void run() {
                            // Any exception from parsing is caught, so the spinner below is still
                            // hidden after a malformed message.
                            try {
                                parseBrokerData(data);
                            } catch (Exception ex) {
                                WatchListItem.getMainHandler()
                                        .post(new Runnable() {
                                            public void run() {

                                            }
                                        });
                            }

                            // The first parsed message closes the spinner that startStreaming
                            // opened.
                            hideLoadingSpinner();
                        }
                    });

        }
    };

    /**
     * Switches the fragment to another counter, or to none when given null, and ends any current
     * subscription. Because startStreaming is private and this class calls it only on resume or
     * from a resubscribe while streaming, the new counter is subscribed at the next onResume.
     */
    public void updateInfoWithCounter(StockCounter stockCounter) {
        // The old subscription has to be ended while lgCallerID and currentCounter still refer to
        // it.
        if (isStreaming) {
            stopStreaming();
        }
        isStreaming = false;
        // Builds the fragment's own StockCounter from the argument instead of keeping the caller's
        // instance.
        currentCounter = stockCounter != null ? new StockCounter(stockCounter) : null;

    }

}
