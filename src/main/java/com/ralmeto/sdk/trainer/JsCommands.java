/*
 * Builds JavaScript snippets for the widget page. Fixed strings switch the widget, select a
 * counter or cancel a search, and the factory methods format arguments into calls.
 */
package com.ralmeto.sdk.trainer;

public class JsCommands {
    /**
     * Backslashes are escaped first so the backslashes added for quotes are not doubled; single
     * quotes are escaped and newlines become spaces, which keeps info inside the single-quoted
     * literal.
     */
    public static String debugPushScript(String info){
        return String.format("cnx_embeddedPushDebugContent(\"widgetconfig\", '%s')", info.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " "));
    }

    public static String chartScript = "switchToWidget(\"chart\")";
    public static String sectInfoScript = "switchToWidget(\"sectinfo\")";
    public static String dividendScript = "switchToWidget(\"dividend\")";

    public static String selectCounterScript = "cnx_selectCounter(3, \"AMZN\")";

    public static String userSearchScript(CharSequence keyword){
        // escape the keyword so it stays inside the JS string literal
        return String.format("cnx_embeddedUserSearch(\"%s\")",  String.valueOf(keyword).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " "));
    }

    /**
     * The %s conversion prints the int in decimal.
     */
    public static String dividendFilterScript(int option) {
        return String.format("js_set_dividend_filter_option(%s)", option);
    }

    public static String cancelSearchScript = "cnx_embeddedCancelSearch()";

    /**
     * str is inserted without quotes, so the caller must pass a valid JavaScript expression.
     */
    public static String loadNavigatorScript(String str, int indextag) {
        return String.format("cnx_loadCountersNavigator(%s, %s)", str, indextag);
    }

}
