package app.network;

import app.core.WatchListItem;

/**
 * Structure for received data from server
 *
 *
 */
public class NameValue {
    public String value;
    public String name;

    private static String SEPARATOR_V = " V=";
    private static String SEPARATOR_EQ = "=";

    /**
     * This method used to parse received data from server
     * @param s received data from server
     * @return NameValue object having parsed name and value
     */
    public static NameValue parse(String s) {
        String name = "";
        String value = "";
        NameValue nameValue = new NameValue();
        String[] arr=null;

        // " V=" takes priority over "=". Pieces after the first are concatenated without
        // separators, dropping any equal to "null" ignoring case: "A V=1 V=2" gives name "A" and
        // value "12". No separator, or nothing after it, gives an empty name and value.
        if (s.indexOf(SEPARATOR_V) != -1) {
            arr = s.split(SEPARATOR_V);
        } else if (s.indexOf(SEPARATOR_EQ) != -1) {
            arr = s.split(SEPARATOR_EQ);
        }
        if (arr != null && arr.length > 1) {
            for (int i = 1; i < arr.length; i++) {
                if(!arr[i].equalsIgnoreCase("null"))
                    value = value + arr[i];
            }
            name = arr[0];
        }
        nameValue.value = value;
        nameValue.name = name;
        return nameValue;
    }

    /**
     * Like parse, but a name split off by "=" is looked up as a field id when parseFid is set.
     */
    public static NameValue parseWithLookup(String s, Boolean parseFid) {
        String value = "";
        String name = "";
        NameValue nameValue = new NameValue();
        String[] arr=null;
        Boolean lookupRequired = false;
        if (s.contains(SEPARATOR_V)) {
            arr = s.split(SEPARATOR_V);
        }
        else if (s.contains(SEPARATOR_EQ)) {
            arr = s.split(SEPARATOR_EQ);
            lookupRequired = true;
            // split drops trailing empty strings, so "A=" gives one piece, and "--" then becomes
            // the value.
            if (arr.length == 1)
                arr = new String[]{arr[0], "--"};
        }
        if (arr != null && arr.length > 1) {
            for (int i = 1; i < arr.length; i++) {
                // Unlike parse, "null" pieces are dropped only when they match exactly in
                // lowercase.
                if (!arr[i].equals("null"))
                    value = value + arr[i];
            }
            name = arr[0];
            // Only names split off by "=" are looked up, and an unknown field id keeps the raw
            // name.
            if (parseFid && lookupRequired) {
                String lookUpName = WatchListItem.getInstance().lookupFid(name);
                name = (lookUpName == null) ? name = arr[0] : lookUpName;
            }
        }
        nameValue.value = value;
        nameValue.name = name;
        return nameValue;
    }

    /**
     * This method used to parse JSON data from server
     * @param s Received JSON data from server
     * @return NameValue Object having parsed name and JSON data
     */
    public static NameValue parseWrapped(String s) {
        NameValue nameValue = null;
        if (s.indexOf("JSOND>") != -1 && s.indexOf("</JSOND") != -1) {
            nameValue = new NameValue();
            nameValue.name = "JSOND";
            // "<JSOND>{}</JSOND>" gives "{}", the text between the first "JSOND>" and the first
            // "</JSOND".
            nameValue.value = s.substring(s.indexOf("JSOND>") + 6, s.indexOf("</JSOND"));
        } else {
            nameValue = parse(s);
        }
        return nameValue == null?new NameValue():nameValue;
    }
}
