/*
 * Holds UI text as three parallel language variants and maps widget keys to drawable and string
 * resource ids. Each label array is read by a language index, with slot 0 English and slots 1 and
 * 2 in Chinese. languageIndex and widgetLanguageIndex are read once at class initialization from
 * the two activities' configs, default to 0, and stay public and mutable. MarketMapper reads
 * languageIndex to pick the HKSE label. The two resource maps are built on first lookup.
 */
package com.ralmeto.sdk.trainer;

import com.ralmeto.sdk.CNXEntryActivity;
import com.ralmeto.sdk.CNXWebWidgetActivity;
import com.ralmeto.sdk.DrawableIds;
import com.ralmeto.sdk.ResourceIds;

import java.util.HashMap;

public class LocalizedStrings {

    /**
     * Every label array must keep three entries in the same language order; an index above 2
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] chartLoadingText = {
            "Chart is loading... Please try again later",
            "图标正在加载。。。请稍后再试",
            "圖標正在加載。。。請稍後再試"
    };

    public static final String[] alertTitle = {
            "ALERT", "信号提示","信號提示"
    };

    //alert list ---------------------
    public static final String[] timeLabel = {
            "Time", "时间", "時間"
    };

    public static final String[] stockLabel = {
            "Stock", "股票", "股票"
    };

    public static final String[] exchangeLabel = {
            "Exchange", "交易所", "交易所"
    };

    public static final String[] signalLabel = {
            "Signal", "信号", "信號"
    };

    public static final String[] strengthLabel = {
            "Strength", "强度", "强度"
    };

    /**
     * The embedded newline splits the label over two lines.
     */
    public static final String[] signalStrengthLabel = {
            "Signal\nStrength", "信号\n强度", "信號\n强度"
    };

    public static final String[] searchChartLabel = {
            "Search Chart", "搜寻股票", "搜尋股票"
    };

    /**
     * Slots 1 and 2 hold the same text, which MarketMapper.getMarketId accepts as market 15, so a
     * code built in either Chinese language maps back to the same id.
     */
    public static final String[] hkseLabel = {
            "HKSE", "香港交易所", "香港交易所"
    };
    //end alert list ------------------

    public static final String[] stockHoldingsLabel = {
            "Stock Holdings", "持有股票", "持有股票"
    };

    public static final String[] connectionFailedLabel = {
            "Connection Failed", "连接失败", "連接失敗"
    };

    public static final String[] retrieveErrorLabel = {
            "Unable to retrieve data", "无法下载资料", "無法下載資料"
    };

    public static final String[] tryAgainLabel = {
            "Try Again", "重新尝试", "重新嘗試"
    };

    public static final String[] exitLabel = {
            "Exit", "离开", "離開"
    };

    public static final String[] noAlertLabel = {
            "No Alert", "无信号", "無信號"
    };

    public static final String[] noResultLabel = {
            "(No Result)", "(无结果)", "(無結果)"
    };

    public static final String[] rulesLabel = {
            "RULES", "规则", "規則"
    };

    public static final String[] allLabel = {
            "All", "全部", "全部"
    };

    public static final String[] minimumStrengthLabel = {
            "MINIMUM SIGNAL STRENGTH", "信号强度的最低限度", "信號強度的最低限度"
    };

    public static final String[] bullishLabel = {
            "Bullish", "看涨", "看漲"
    };

    public static final String[] bearishLabel = {
            "Bearish", "看跌", "看跌"
    };

    /**
     * This array and the next three hold identical text in every slot, so a language change does
     * not alter them.
     */
    public static final String[] chartLabel = {
            "Chart", "Chart", "Chart"
    };

    public static final String[] sectorInfoLabel = {
            "Sector Info", "Sector Info", "Sector Info"
    };

    public static final String[] dividendLabel = {
            "Dividend", "Dividend", "Dividend"
    };

    public static final String[] tradeFocusLabel = {
            "Trade Focus", "Trade Focus", "Trade Focus"
    };

    /**
     * These initializers run once, when the class is first used; a config set after that leaves
     * the value unchanged unless it is assigned again.
     */
    public static int languageIndex = CNXEntryActivity.cnxConfig == null ? 0 : CNXEntryActivity.cnxConfig.getLanguage();
    public static int widgetLanguageIndex = CNXWebWidgetActivity.cnxConfig == null ? 0 : CNXWebWidgetActivity.cnxConfig.getLanguage();

    /**
     * Each map stays null until its lookup method is first called.
     */
    private static HashMap<String, Integer> iconResIds;
    private static HashMap<String, Integer> titleResIds;

    /**
     * The Integer from the map is unboxed to int, so a widget key that is not in the map throws
     * NullPointerException.
     */
    public static int iconResIdFor(String widget) {
        if (iconResIds == null) {
            iconResIds = new HashMap<>();
            iconResIds.put("GLOBAL_ALERT", DrawableIds.ic_market_alerts_off);
            iconResIds.put("GLOBAL_DIVIDEND", DrawableIds.ic_market_dividends_off);
            iconResIds.put("CHART", DrawableIds.ic_chart_off);
            iconResIds.put("SECTOR_INFO", DrawableIds.ic_sector_info_off);
            iconResIds.put("DIVIDEND", DrawableIds.ic_dividend_off);
            // TRADE_FOCUS reuses the chart icon.
            iconResIds.put("TRADE_FOCUS", DrawableIds.ic_chart_off);
        }
        return iconResIds.get(widget);
    }

    /**
     * As with iconResIdFor, an unknown key throws NullPointerException when the null result is
     * unboxed.
     */
    public static int titleResIdFor(String widget) {
        if (titleResIds == null) {
            titleResIds = new HashMap<>();
            titleResIds.put("GLOBAL_ALERT", ResourceIds.label_market_alerts);
            titleResIds.put("GLOBAL_DIVIDEND", ResourceIds.label_market_dividends);
            titleResIds.put("CHART", ResourceIds.title_chart);
            titleResIds.put("SECTOR_INFO", ResourceIds.title_sector_info);
            titleResIds.put("DIVIDEND", ResourceIds.title_dividend);
            titleResIds.put("TRADE_FOCUS", ResourceIds.title_trade_focus);
        }
        return titleResIds.get(widget);
    }

}
