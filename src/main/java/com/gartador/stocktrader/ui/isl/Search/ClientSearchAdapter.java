/*
 * Backs a list of client search results, one row per client. The top line of each row shows
 * whichever client field matches the current search criterion, and the info line shows the
 * account. Rows are recycled through a ViewHolder kept in the view's tag. updateClients swaps the
 * list and the criterion together and redraws, and tapping a row passes that client to the select
 * listener.
 */
package com.gartador.stocktrader.ui.isl.Search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.core.WatchListItem;

import com.gartador.stocktrader.ui.entity.Client;

import java.util.ArrayList;

import sg.com.utrade.androidapp.R;

public class ClientSearchAdapter extends BaseAdapter {
    /**
     * Taken from the app-wide singleton when the adapter is created, and used only to inflate
     * rows.
     */
    private Context context = WatchListItem.getInstance().getAppContext();
    private ArrayList<Client> clients;
    private SLSearchClientController.SearchCriteria clientParam;
    private SLSearchClientController.ClientSelectListener listener;

    public ClientSearchAdapter(ArrayList<Client> clients, SLSearchClientController.SearchCriteria clientParam, SLSearchClientController.ClientSelectListener listener) {
        this.clients = clients;
        this.clientParam = clientParam;
        this.listener = listener;
    }

    /**
     * Both the list and the criterion are replaced before notifyDataSetChanged, so every redrawn
     * row reads the new data and the matching label scheme.
     */
    public void updateClients(ArrayList<Client> clients, SLSearchClientController.SearchCriteria clientParam) {
        this.clients = clients;
        this.clientParam = clientParam;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return clients.size();
    }

    @Override
    public Object getItem(int position) {
        return clients.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across updateClients.
        return position;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        Client item = (Client) getItem(position);
        ViewHolder holder;
        // A fresh row is inflated only when no recycled row is offered; its holder is stored in
        // the tag so that later reuse skips findViewById.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.searchcounter_item, parent, false);
            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // A null clientParam makes this switch throw a NullPointerException. For ACNo the top line
        // is the account user id and the info reads "accountName (clientName)"; the other three
        // cases show their own field on top and "A/C: userId (accountName)" below.
        switch (clientParam) {
            case ACNo:
                holder.nameView.setText(item.getAccount().getUserId());
                holder.infoView.setText(item.getAccount().getName() + " (" + item.getName() + ")");
                break;
            case LoginID:
                holder.nameView.setText(item.getLoginID());
                holder.infoView.setText("A/C: " + item.getAccount().getUserId() + " (" + item.getAccount().getName() + ")");
                break;
            case NAME:
                holder.nameView.setText(item.getName());
                holder.infoView.setText("A/C: " + item.getAccount().getUserId() + " (" + item.getAccount().getName() + ")");
                break;
            case ICNo:
                holder.nameView.setText(item.getIcNo());
                holder.infoView.setText("A/C: " + item.getAccount().getUserId() + " (" + item.getAccount().getName() + ")");
                break;
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clients field is read when the row is tapped, not when it is bound, so the
                // lookup uses whatever list is current at that moment.
                Client client = clients.get(position);
                listener.getValue(client);
            }
        });

        return row;
    }

    private class ViewHolder {
        TextView nameView;
        TextView infoView;

        public ViewHolder(View row) {
            this.nameView = (TextView) row.findViewById(R.id.counter_name);
            this.infoView = (TextView) row.findViewById(R.id.counter_info);
        }
    }
}
