/*
 * Parses comma-separated definition lines into ActiveSignal objects stored in a static map keyed
 * by id, which RuleAlert reads through getDefinition.
 */
package com.ralmeto.sdk.trainer;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class SignalRegistry {
    static final HashMap<Integer, ActiveSignal> definitions = new HashMap<>();

    /**
     * Expected format: def, id, method, active flag, order, encoded display name. Only the flag
     * "b" means active, and fields after the sixth are ignored. Non-numeric numeric fields throw
     * NumberFormatException to the caller. split drops trailing empty fields, so a line ending in
     * an empty name has five fields and is rejected.
     */
    public static boolean parseDefinition(String line){
        if(!line.startsWith("def,"))return false;

        String[] splitted = line.split(",");

        if(splitted.length<6){
            AppLog.logErrorMessage("invalid format: "+line);
            return false;
        }

        int id = Integer.parseInt(splitted[1]);

        int method = Integer.parseInt(splitted[2]);

        boolean active  = splitted[3].equals("b");

        // the list order is validated but not used
        Integer.parseInt(splitted[4]);

        String displayName = null;
        try {
            displayName = new String(StringUtil.decode(splitted[5]), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The decoded display name serves as both name and display name, and method is passed as
        // the next-alert interval.
        ActiveSignal result = new ActiveSignal(id, displayName, displayName, active, method , true);

        // A repeated id replaces the earlier definition.
        definitions.put(id, result);

        return true;
    }



    /**
     * The live static map is returned, so changes made by a caller affect every lookup.
     */
    public static HashMap<Integer, ActiveSignal> getDefinitions() {
        return definitions;
    }

    public static ActiveSignal getDefinition(int id){
        return definitions.get(id);
    }

}
