/*
 * Shows a list of SwipeUpModel options in a RecyclerView, one inflated row per model, and forwards
 * row taps to an optional OnItemClickListener. Each row's text is what WatchListItem.lookupMessage
 * returns for the model's name. The adapter keeps a reference to the caller's list, not a copy.
 * refreshLocalizedNames therefore rewrites names on those same objects and then redraws every row.
 */
package com.gartador.stocktrader.ui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.core.LanguageManager;
import app.core.WatchListItem;

import com.gartador.stocktrader.ui.entity.SwipeUpModel;

import java.util.List;

import sg.com.utrade.androidapp.R;

public class SwipeUpAdapter extends RecyclerView.Adapter<SwipeUpAdapter.SwipeUpViewHolder> {

    private List<SwipeUpModel> items;
    private OnItemClickListener listener;

    public SwipeUpAdapter(Context context, List<SwipeUpModel> list) {
        items = list;
    }

    @NonNull
    @Override
    public SwipeUpViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_swipe_up_option, parent,
                false);
        return new SwipeUpViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull SwipeUpViewHolder holder, int position) {
        SwipeUpModel item = items.get(position);

        // The stored name is a lookup key. The row shows what WatchListItem returns for it, not the
        // name itself.
        String message = WatchListItem.getInstance().lookupMessage(item.getName());
        holder.textView.setText(message);
        // A fresh click handler is attached on every bind and reads the listener field at click
        // time. A setListener call made after binding still takes effect, and while the listener
        // is null taps do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClicked(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class SwipeUpViewHolder extends RecyclerView.ViewHolder {
        private TypefaceTextView textView;

        public SwipeUpViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.swipe_up_text);
        }
    }

    public void setListener(OnItemClickListener el) {
        listener = el;
    }
    public interface OnItemClickListener {
        public void onItemClicked(SwipeUpModel item);
    }

    /**
     * Only names exactly equal to FORGOT_PWD, FORGOT_LOGIN_ID or UNLOCK_ACC are replaced, each by
     * LanguageManager's translation of that key, and other names are left as they are. Once a name
     * is replaced it no longer equals its key unless the translation is the key itself, so a
     * second call leaves it unchanged.
     */
    public void refreshLocalizedNames() {
        for(SwipeUpModel item : items) {
            if(item.getName().equals("FORGOT_PWD")) {
                item.setName(LanguageManager.getInstance().translate("FORGOT_PWD"));
            }
            else if(item.getName().equals("FORGOT_LOGIN_ID")) {
                item.setName(LanguageManager.getInstance().translate("FORGOT_LOGIN_ID"));
            }
            else if(item.getName().equals("UNLOCK_ACC")) {
                item.setName(LanguageManager.getInstance().translate("UNLOCK_ACC"));
            }
        }
        // Rebinds every row so that onBindViewHolder looks up the new names.
        notifyDataSetChanged();
    }
}
