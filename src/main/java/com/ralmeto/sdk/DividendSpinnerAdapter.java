/*
 * Shows a list of TextHolder items in a spinner. getView and getDropDownView both call one method
 * that picks a layout and a text view id by a flag, inflates only when no recycled view is passed
 * in, and writes the item's text into it.
 */
package com.ralmeto.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public class DividendSpinnerAdapter extends ArrayAdapter<TextHolder> {

    public DividendSpinnerAdapter(Context ctx, ArrayList<TextHolder> textList){
        // The resource id 0 given to the superclass is never used for inflation, because both view
        // methods are overridden and inflate their own layouts.
        super(ctx,0, textList);
    }


    /**
     * needDropdown is true for the open list's rows and false for the collapsed selection. The
     * flag decides both which layout is inflated and which child id is looked up.
     */
    public View inflateItemView(int position, View convertView, ViewGroup parent, boolean needDropdown){

        // A recycled convertView is used as it is, so the lookup below relies on it coming from
        // the same layout as the chosen branch; otherwise findViewById returns null and setText
        // fails.
        View view = convertView;
        TextView spinnerText;

        if (needDropdown) {
            if (view == null) {
                view = LayoutInflater.from(getContext())
                        .inflate(LayoutIds.spinner_dividend_dropdown, parent, false);
            }
            spinnerText = view.findViewById(AppIds.spinner_item_dividend_dropdown);
        } else {
            if (view == null) {
                view = LayoutInflater.from(getContext())
                        .inflate(LayoutIds.spinner_dividend, parent, false);
            }
            spinnerText = view.findViewById(AppIds.spinner_item_dividend);
        }

        TextHolder textHolder = getItem(position);

        // With a null item, the text view keeps whatever text a recycled view already held.
        if (textHolder != null) {
            spinnerText.setText(textHolder.getText());
        }
        return view;
    }


    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return inflateItemView(position,convertView,parent, true);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        return inflateItemView(position,convertView,parent, false);
    }
}
