/*
 * Wraps a RalmeToConfig and turns its settings into typed values. The constructor parses the
 * widget JSON string once and reads each key in its own try block, so a missing or ill-typed key
 * leaves only its own field at null or 0 while the others are still read. If the string itself
 * fails to parse, every JSON-backed field keeps its default. getCustomList, getDelayedMap,
 * getSubscribedMarketIds and getUsername cache their result from RalmeToConfig on first use, while
 * the other config-backed getters read it again on every call.
 */
package com.ralmeto.sdk;

import android.util.Log;

import com.ralmeto.sdk.trainer.CounterInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the widget JSON once at construction and serves the remaining values from
 * RalmeToConfig.
 */
public class WidgetConfig
{

    private RalmeToConfig config;

    /**
     * Lookups with these keys are case-sensitive, so the keys must match the JSON field names
     * exactly.
     */
    private final String featuresKey = "features";
    private final String alertHostPathKey = "alertHostPath";
    private final String dividendHostPathKey = "dividendHostPath";
    private final String webviewUrlKey = "webviewUrl";
    private final String pollerIntervalKey = "pollerInterval";
    private final String platformKey = "platform";
    private final String authTokenKey = "auth_token";
    private final String localeKey = "locale";
    public final String globalKey = "GLOBAL";

    /**
     * Held per instance, so each WidgetConfig keeps the object parsed from its own config.
     */
    private JSONObject widgetJson ;

    /**
     * Stays 0 when the key is missing or its value cannot be read as an int.
     */
    private int pollerInterval;
    /**
     * Stays null when the features key is missing or is not an array, so callers of getFeatures
     * must allow for null.
     */
    private String[] features;
    private int[] subscribedMarketIds;
    private String alertHostPath;
    private String dividendHostPath;
    private String username;
    private String webviewUrl;
    private int language;

    private HashMap<String, ArrayList<CounterInfo>> customList;
    private HashMap<Integer, Integer> delayedMap;




    public WidgetConfig(RalmeToConfig config)
    {
        this.config = config;
        // Parsing happens only here, so later changes to the config's widget string do not reach
        // the parsed fields, although getWidgetsConfig returns the string as it is now.
        parseWidgetJson(config.widgetsConfig());
    }

    private void parseWidgetJson(String jsonString)
    {
       try
       {
           // On a parse failure the method returns at once, leaving widgetJson null and every
           // parsed field at its default.
           widgetJson = new JSONObject(jsonString);
       }
       catch (JSONException e) {
            e.printStackTrace();
            return;
        }


        try
        {
            JSONArray JSarr = widgetJson.getJSONArray(featuresKey);
            // The array is sized before the loop, so if reading an element throws, the earlier
            // slots keep their strings and the rest stay null.
            features = new String[JSarr.length()];
            for ( int i = 0; i < JSarr.length(); i++) {
                features[i] = JSarr.getString(i);
            }
            // Logs the parsed features at verbose level under the TESTJSON tag.
            Log.v("TESTJSON", Arrays.toString(features));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


        try
        {
            alertHostPath = widgetJson.getString(alertHostPathKey);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            dividendHostPath = widgetJson.getString(dividendHostPathKey);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            webviewUrl = widgetJson.getString(webviewUrlKey);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            pollerInterval = widgetJson.getInt(pollerIntervalKey);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }



    /**
     * Null when the webviewUrl key was missing or could not be read as a string.
     */
    public String getWebviewUrl()
    {
        return webviewUrl;
    }

    public HashMap<String, ArrayList<CounterInfo>> getCustomList()
    {
        // Fetched on first use and kept. If the config returns null, the next call asks again.
        if(customList == null) {
            customList = config.getCustomList();
        }
        return customList;
    }

    // The delayed config is a comma separated list of market/delay pairs
    public HashMap<Integer, Integer> getDelayedMap()
    {
        if(delayedMap == null) {
            String j = config.delayed_config();
            // An empty string returns null without caching anything, so each later call reads the
            // config again. A null string would throw NullPointerException here.
            if(j.length() == 0) return null;
            String[] nos = j.split(",");
            int market, fixDelay;
            delayedMap = new HashMap<>();

            // Entries are read in pairs, market then delay, with i advanced twice per pass. For
            // example, 12, 5, 30, 10 gives {12=5, 30=10}. An odd count throws
            // ArrayIndexOutOfBoundsException on the last pair, a non-numeric part throws
            // NumberFormatException, and a repeated market keeps its last delay.
            for(int i = 0; i < nos.length; i++)
            {
                market = Integer.parseInt(nos[i].trim());
                fixDelay = Integer.parseInt((nos[++i]).trim());
                delayedMap.put(market, fixDelay);
            }
        }
        return delayedMap;
    }

    public String getDelayedMarket()
    {
        return config.delayedMarket();
    }



    public String getDividendHostPath()
    {
        return dividendHostPath;
    }

    public String[] getFeatures()
    {
        return features;
    }

    public String getAlertHostPath()
    {
        return alertHostPath;
    }

    public int getLanguage()
    {
        // Read from the config on every call with no caching, so a changed language shows at once;
        // the field only holds the last value read.
        language = config.language();
        return language;
    }


    public int[] getSubscribedMarketIds()
    {
        if(subscribedMarketIds == null)
        {
            // For example, 1, 3,7 gives [1, 3, 7]. An empty string splits into one empty part, and
            // parseInt then throws NumberFormatException. The cached array itself is returned, so
            // a caller that changes it changes what later callers get.
            String marketIds = config.subscribedMarket();
            String[] marketIdsArray = marketIds.split(",");
            subscribedMarketIds = new int[marketIdsArray.length];

            for(int i = 0; i < marketIdsArray.length; i++) {

               subscribedMarketIds[i] = Integer.parseInt(marketIdsArray[i].trim());
            }
        }

        return subscribedMarketIds;
    }

    public String getSubscribedMarket()
    {
        return config.subscribedMarket();
    }

    public int getPollerInterval() {
        return pollerInterval;
    }

    public String getUsername() {
        // Cached once a non-null name comes back; a null result is fetched again on the next call.
        if(username == null) {
            username = config.username();
        }
        return username;
    }

    public String getWidgetsConfig()
    {
        // Returns the raw JSON string from the config, read again on each call, not the object
        // parsed at construction.
        return config.widgetsConfig();
    }


}
