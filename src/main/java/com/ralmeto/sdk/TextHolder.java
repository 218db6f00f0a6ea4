/*
 * Wraps one string fixed at construction and returns it from both getText and toString.
 */
package com.ralmeto.sdk;

import androidx.annotation.NonNull;

public class TextHolder {
    private String text;
    public TextHolder(String text){
        this.text = text;
    }
    public String getText() {
        return text;
    }

    @Override
    @NonNull
    public String toString() {
        return text;
    }
}
