/*
 * Lists strings one per row in a RecyclerView. Each asterisk is marked in a highlight color
 * through HTML, and row backgrounds alternate.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import sg.com.utrade.androidapp.R;

public class SLCalculatorAdapter extends RecyclerView.Adapter<SLCalculatorAdapter.MyViewHolder> {
    Context context;
    private List<String> resultsData;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView numberString;

        private MyViewHolder(View view) {
            super(view);
            numberString = (TextView) view.findViewById(R.id.nextBids);
        }
    }

    protected SLCalculatorAdapter(Context context, List<String> results) {
        this.context = context;
        this.resultsData = results;
    }

    @Override
    public int getItemCount() {
        return resultsData.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int i) {
        String s = resultsData.get(i);
        // Each "*" is wrapped in a font tag and the whole string is parsed as HTML; strings
        // without an asterisk are set as plain text.
        if (s.contains("*")) {
            String modifiedString = s.replace("*", "<font color=#E44D2E>*</font>");
            holder.numberString.setText(Html.fromHtml(modifiedString));
        }
        else
            holder.numberString.setText(s);
        // Even positions get the light grey background and odd positions colorF, so rows 0, 2 and
        // 4 share one shade. The background is set on every bind, so recycled views keep nothing
        // from a previous row.
        if (i % 2 ==0)
            holder.numberString.setBackgroundColor(context.getResources().getColor(R.color.colorLGrey));
        else
            holder.numberString.setBackgroundColor(context.getResources().getColor(R.color.colorF));
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.next_bids, viewGroup, false);
        return new MyViewHolder(v);
    }
}
