/*
 * Adapts a list of AlertItem entries for a spinner, inflating the same custom row layout for both
 * the closed view and the drop-down list.
 */
package com.ralmeto.sdk.common.tableview.alert;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralmeto.sdk.AppIds;
import com.ralmeto.sdk.ColorIds;
import com.ralmeto.sdk.LayoutIds;

public class TrainerSpinnerAdapter extends ArrayAdapter<AlertItem> {
    public TrainerSpinnerAdapter(Context context, int resource) {
        super(context, resource);
    }

    public void addItem(String name, int code, boolean active, boolean allowAll) {
        try {
            // Entries with a null name or a negative code are logged and skipped; accepted ones go
            // at the end of the list.
            if (name != null && code >= 0) {
                AlertItem alertItem = new AlertItem(name, code, active, allowAll);
                if (this.getCount() < 0) insert(alertItem, 0);
                else insert(alertItem, this.getCount());
            } else Log.e("Error", "Unexpected!!!");
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            // Runs on every path, including rejected input and caught exceptions.
            notifyDataSetChanged();
        }
    }

    /**
     * Inflates a new row on every call without reusing the convert view. The first position is
     * drawn with black text, and other rows keep the layout's colour.
     */
    public View createItemView(int startPosition, View converView, ViewGroup parent) {
        View v = null;

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(LayoutIds.alerts_custom_spinner, parent, false);
        TextView tv = v.findViewById(AppIds.alerts_trainer_text_view);
        // The font is loaded from the app assets by its path.
        tv.setTypeface(Typeface.createFromAsset(parent.getResources().getAssets(), "font/roboto_regular.ttf"));
        tv.setText(getItem(startPosition).text);

        if (startPosition == 0) tv.setTextColor(ContextCompat.getColor(getContext(), ColorIds.black));

        return v;
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return createItemView(position, cnvtView, prnt);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return createItemView(pos, cnvtView, prnt);
    }
}
