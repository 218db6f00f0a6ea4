/*
 * Serializable holder of a signal's id, name and display name, all fixed at construction.
 */
package com.ralmeto.sdk.trainer;

import java.io.Serializable;

/**
 * a struct of signal definition
 */
public class SignalDefinition  implements Serializable {
    /**
     * One StringBuffer is shared by every instance, and toString locks on it, clears it and builds
     * "name (id)"; for example, name X with id 7 gives "X (7)".
     */
    static final StringBuffer builder = new StringBuffer();

    public final int id;
    public final String name;
    public final String displayName;

    public SignalDefinition(int i, String name, String displayName, int nextAlertDefaultInterval){
        id = i;
        this.name = name;
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        synchronized (builder){
            builder.setLength(0);
            builder.append(name);
            builder.append(" (");
            builder.append(id);
            builder.append(")");
            return builder.toString();
        }

    }

}
