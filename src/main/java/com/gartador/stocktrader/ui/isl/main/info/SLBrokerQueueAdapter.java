/*
 * Shows broker-queue strings in an adapter-backed list or grid. Any string containing "<b>" is
 * drawn as a dark, disabled heading with its HTML stripped, and every other string as a light,
 * enabled row. Each cell click reports that cell's string to the listener when one was given.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.core.WatchListItem;

import java.util.ArrayList;

import sg.com.utrade.androidapp.R;

public class SLBrokerQueueAdapter extends ArrayAdapter<String> {
    private ArrayList<String> dataList;
    private OnItemClickListener mOnItemClickListener;

    public SLBrokerQueueAdapter(Context context, int resource, ArrayList<String> objects, OnItemClickListener listener) {
        // The base class gets the same list, so its item count follows that list, while getView
        // reads entries through dataList.
        super(context, resource, objects);
        this.dataList = objects;
        this.mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(String data);
    }

    private class ViewHolder {
        public TextView textView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.view_broker_cell, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) view.findViewById(R.id.abstract_table_cell_maintextview);
            view.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        // Headings are detected only by the substring "<b>" appearing anywhere in the entry.
        if (dataList.get(position).contains("<b>")) {
            holder.textView.setBackground(getContext().getResources().getDrawable(R.color.colorDGrey));
            // Html.fromHtml followed by toString drops the tags and the formatting, leaving plain
            // text.
            holder.textView.setText(Html.fromHtml(dataList.get(position)).toString());
            holder.textView.setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeGridNormalDark);
            // Enabled state is set on both branches, because recycled views may have been a
            // heading or a row before.
            view.setEnabled(false);
        }
        else {
            holder.textView.setBackground(null);
            holder.textView.setText(dataList.get(position));
            holder.textView.setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeGridNormalLight);
            view.setEnabled(true);
        }

        // A new listener is attached on every bind so it captures the current position of the
        // recycled view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(dataList.get(position));
                }
            }
        });

        return view;
    }
}
