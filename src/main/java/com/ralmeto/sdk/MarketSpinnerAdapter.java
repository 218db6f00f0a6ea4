/*
 * Shows MarketEntry items in a spinner through one method shared by the collapsed view and the
 * dropdown rows, each with its own layout and child ids. A recycled view is reused when one is
 * passed in, and otherwise a new one is inflated. An entry with a nonzero drawable id gets its
 * icon, and only dropdown rows add the name beside it; an entry with id 0 shows its name alone.
 */
package com.ralmeto.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public class MarketSpinnerAdapter extends ArrayAdapter<MarketEntry> {

    public MarketSpinnerAdapter(Context ctx, ArrayList<MarketEntry> marketEntries){
        super(ctx,0, marketEntries);
    }


    public View inflateItemView(int position, View convertView, ViewGroup parent, boolean needDropdown){

        // The null start value is always replaced in both branches below.
        View view = null;
        ImageView imageView;
        TextView textView;

        if (needDropdown) {
            view = convertView != null ? convertView : LayoutInflater.from(getContext())
                    .inflate(LayoutIds.spinner_market_dropdown, parent, false);
            imageView = view.findViewById(AppIds.spinner_item_image_dropdown);
            textView = view.findViewById(AppIds.spinner_item_text_dropdown);
        } else {
            view = convertView != null ? convertView : LayoutInflater.from(getContext())
                    .inflate(LayoutIds.spinner_market, parent, false);
            imageView = view.findViewById(AppIds.spinner_item);
            textView = view.findViewById(AppIds.spinner_item_text);
        }

        MarketEntry marketEntry = getItem(position);

        if (marketEntry != null) {

            // A drawable id of 0 is taken as no icon. For example, an entry with id 0 and name X
            // shows X in both views with no image.
            if (marketEntry.getDrawableId() != 0) {
                imageView.setImageResource(marketEntry.getDrawableId());
                // The dropdown shows the name next to the icon
                if (needDropdown) {
                    textView.setText(marketEntry.getName());
                } else {
                    // Clearing the text matters on a recycled view, which may still show the name
                    // from an earlier entry that had no icon.
                    textView.setText(null);
                }
            } else {
                // The image is cleared for the same reason, so a recycled view does not keep a
                // previous entry's icon.
                imageView.setImageDrawable(null);
                textView.setText(marketEntry.getName());
            }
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
