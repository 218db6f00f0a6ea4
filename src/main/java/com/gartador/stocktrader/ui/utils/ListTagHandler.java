/*
 * Formats list markup that Html.fromHtml passes on as unknown tags named unordered, ordered and
 * list. Opening and closing list tags push and pop a stack of list kinds and track the depth. Each
 * item writes a line break, one tab per depth, then a bullet or a running number kept per depth. A
 * depth's counter is dropped when its list closes, so a later list at that depth starts again at
 * 1.
 */
package com.gartador.stocktrader.ui.utils;

import android.text.Editable;
import android.text.Html;

import java.util.HashMap;
import java.util.LinkedList;

import org.xml.sax.XMLReader;

/**
 * ListTagHandler
 */

public class ListTagHandler implements Html.TagHandler {
    private enum ListType {
        UL,
        OL
    };

    int nestingLevel = 0;
    private LinkedList<ListType> tagStack = new LinkedList<ListType>();
    private HashMap<Integer, Integer> itemCounters = new HashMap<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output,
                          XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("unordered") || tag.equalsIgnoreCase("ordered")) {
            if (opening) {
                if (tag.equalsIgnoreCase("unordered"))
                    tagStack.push(ListType.UL); 
                else
                    tagStack.push(ListType.OL);
                nestingLevel++;
            } else {
                // The counter is removed before the depth drops, so it is the closing list's own
                // counter that goes.
                if (!tagStack.isEmpty()) {
                    tagStack.pop();
                    itemCounters.remove(nestingLevel);
                }
                nestingLevel--;
                if (nestingLevel < 0)
                    nestingLevel = 0;
            }
        } else if (tag.equalsIgnoreCase("list")) {
            if (opening && nestingLevel > 0) {
                int outputLength = output.toString().length();
                // No extra line break when output already ends with one, nor for the first item
                // when nothing has been written yet.
                if (outputLength > 0 && output.toString().charAt(outputLength - 1) == '\n') {

                } else {
                    if (nestingLevel == 1 && outputLength == 0) {
                        output.append("");
                    } else {
                        output.append("\n");
                    }
                }

                // At depth 2 in an ordered list, the third item writes a newline, two tabs, "3.  "
                // and a tab.
                for (int i = 0; i < nestingLevel; i++) {
                    output.append("\t");
                }

                if (ListType.UL == tagStack.peek()) {
                    output.append("\u2022" + "   ");
                } else {
                    if (itemCounters.get(nestingLevel) == null) {
                        itemCounters.put(nestingLevel, 1);
                    } else {
                        itemCounters.put(nestingLevel, itemCounters.get(nestingLevel) + 1);
                    }
                    output.append((int)itemCounters.get(nestingLevel) + ".  ");
                }
                output.append("\t");
            } else {
                output.append("\n");
            }
        }
    }
}
