/*
 * Contract an embedding app implements to hand user, market, language and widget settings to the
 * SDK; both activities wrap it in a WidgetConfig.
 */
package com.ralmeto.sdk;

import androidx.annotation.Keep;

import com.ralmeto.sdk.trainer.CounterInfo;

import java.util.ArrayList;
import java.util.HashMap;

@Keep
public interface RalmeToConfig {
    String username(); //userID with web mobile interface

    String widgetsConfig();

    String subscribedMarket();

    String delayedMarket();

    String delayed_config();

    int language();

    String miscUserInfoJson();

    HashMap<String, ArrayList<CounterInfo>> getCustomList();
}
