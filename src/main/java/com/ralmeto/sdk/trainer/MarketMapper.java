/*
 * Translates between numeric market ids, market name strings and icon drawable ids. getMarketId
 * and getMarketCode map ids 0, 2, 3, 4, 5, 9, 14 and 19 to fixed codes and back. For id 15 the
 * code is the HKSE label in the current language, and getMarketId accepts both the English and the
 * Chinese form. An unknown name maps to -1, and an unknown id maps to an empty code and the home
 * icon.
 */
package com.ralmeto.sdk.trainer;

import com.ralmeto.sdk.DrawableIds;

public class MarketMapper {

    /**
     * Ids 3, 4, 5 and 9 share the US icon; -1 and any unlisted id both fall back to the home icon.
     */
    public static int getMarketIcon(int marketId) {
        int marketIcon = 0;
        switch (marketId) {
            case -1:
                marketIcon = DrawableIds.ic_home_black_24dp;
                break;
            case 0:
                marketIcon = DrawableIds.ic_market_sgx;
                break;
            case 2:
                marketIcon = DrawableIds.ic_market_bursa;
                break;
            case 3:
            case 4:
            case 5:
            case 9:
                marketIcon = DrawableIds.ic_market_us;
                break;
            case 14:
                marketIcon = DrawableIds.ic_market_jsx;
                break;
            case 15:
                marketIcon = DrawableIds.ic_market_hkse;
                break;
            case 19:
                marketIcon = DrawableIds.ic_market_set;
                break;
            default:
                marketIcon = DrawableIds.ic_home_black_24dp;
                break;
        }
        return marketIcon;
    }

    /**
     * Matching ignores case, so "nasdaq" gives 3; a null name throws NullPointerException at the
     * first comparison.
     */
    public static int getMarketId(String marketName){
        int id = -1;
        if(marketName.equalsIgnoreCase("SGX")){
            id = 0;
        }else if(marketName.equalsIgnoreCase("BURSA")){
            id = 2;
        }else if(marketName.equalsIgnoreCase("NASDAQ")){
            id = 3;
        }else if(marketName.equalsIgnoreCase("NYSE")){
            id = 4;
        }else if(marketName.equalsIgnoreCase("AMEX")){
            id = 5;
        }else if(marketName.equalsIgnoreCase("NYSEARCA")){
            id = 9;
        }else if(marketName.equalsIgnoreCase("IDX")){
            id = 14;
        }else if(marketName.equalsIgnoreCase("HKSE") || marketName.equalsIgnoreCase("香港交易所")){
            id = 15;
        }else if(marketName.equalsIgnoreCase("SET")){
            id = 19;
        }
        return id;
    }

    public static String getMarketCode(int marketId) {
        // An id with no case stays an empty string.
        String code = "";
        switch (marketId) {
            case 0:
                code = "SGX";
                break;
            case 2:
                code = "BURSA";
                break;
            case 3:
                code = "NASDAQ";
                break;
            case 4:
                code = "NYSE";
                break;
            case 5:
                code = "AMEX";
                break;
            case 9:
                code = "NYSEARCA";
                break;
            case 14:
                code = "IDX";
                break;
            case 15:
                // The result follows LocalizedStrings.languageIndex, so the same id can yield
                // different codes under different languages.
                code = LocalizedStrings.hkseLabel[LocalizedStrings.languageIndex];
                break;
            case 19:
                code = "SET";
                break;

            default:
                break;
        }

        return code;
    }

}
