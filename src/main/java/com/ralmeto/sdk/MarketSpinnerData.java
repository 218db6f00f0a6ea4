/*
 * Builds the data behind three spinners from a list of market ids. Each id becomes one
 * MarketEntry, with its code and icon taken from MarketMapper, and that entry is added to two
 * separate lists; a fixed third list holds four period labels. The constructor fills the lists
 * before wrapping each in its adapter, so each adapter starts with its full content, and the
 * getters then hand out those adapters.
 */
package com.ralmeto.sdk;

import android.content.Context;

import com.ralmeto.sdk.trainer.MarketMapper;

import java.util.ArrayList;

public class MarketSpinnerData {
    private final int[] marketIds;

    private final ArrayList<MarketEntry> markets;
    private final ArrayList<MarketEntry> marketItems;
    private final ArrayList<TextHolder> periodItems;

    private final MarketSpinnerAdapter marketAdapter;
    private final MarketSpinnerAdapter marketItemsAdapter;
    private final DividendSpinnerAdapter periodAdapter;


    public MarketSpinnerData(Context ctx, int[] marketIds)
    {
        // The array is kept as passed in. A null array makes initMarkets throw
        // NullPointerException in its loop.
        this.marketIds = marketIds;

        markets = new ArrayList<>();
        marketItems = new ArrayList<>();
        periodItems = new ArrayList<>();

        initMarkets();
        initPeriods();

        marketAdapter = new MarketSpinnerAdapter(ctx, markets);
        marketItemsAdapter = new MarketSpinnerAdapter(ctx, marketItems);
        periodAdapter = new DividendSpinnerAdapter(ctx, periodItems);
    }


    private void initPeriods()
    {
        // Insertion order sets the spinner positions: All is 0, Upcoming 1, Today 2 and Historical
        // 3.
        periodItems.add(new TextHolder("All"));
        periodItems.add(new TextHolder("Upcoming"));
        periodItems.add(new TextHolder("Today"));
        periodItems.add(new TextHolder("Historical"));
    }



    private void initMarkets()
    {
        String marketDisplayName;
        int drawableId;

        // The same MarketEntry object goes into both lists, so a change to an entry shows in both
        // adapters, while adding or removing items in one list leaves the other alone. Duplicate
        // ids give duplicate entries.
        for (int marketId : marketIds) {
            marketDisplayName = MarketMapper.getMarketCode(marketId);
            drawableId = MarketMapper.getMarketIcon(marketId);
            MarketEntry market = new MarketEntry(marketDisplayName, drawableId);
            markets.add(market);
            marketItems.add(market);
        }

    }

    public MarketSpinnerAdapter getMarketItemsAdapter() {
        return marketItemsAdapter;
    }

    public DividendSpinnerAdapter getPeriodAdapter() {
        return periodAdapter;
    }

    public MarketSpinnerAdapter getMarketAdapter() {
        return marketAdapter;
    }
}
