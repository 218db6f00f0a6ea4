package com.gartador.stocktrader.ui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.LanguageManager;
import sg.com.utrade.androidapp.R;

public class PopupListAdapter extends ArrayAdapter<String>{

    /*
        PopupListAdapter

        Extension of ArrayAdapter for custom popup lists. Essentially a list that changes its
        display according to a selected position

        Here are the variables/functions that are potentially useful in customising the adapter

        selectedIndex: The current index selected (e.g. if we have a list of strings ["Foo","Bar","Baz"],
                       and selectedIndex is 1, then we have "Bar" selected
        selectedLabel: String label of the select item (set automatically by select(int index) )

        select: method to select list items
                Maps the selected item to its translated label
        refreshItems: A dummy function to give the option of re-mapping all items when list changes

        getView: The method that returns a newly rendered view showing the index we want, with the
                 displayed text and tick mark rendered
     */


    private final Context context;
    private final String[] items;
    private int selectedIndex = -1;
    private String selectedLabel = "";
    private ItemClickListener itemClickListener;

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /**
     * selectedLabel starts as the raw, untranslated first item, or "" for an empty list.
     * selectedIndex stays -1 until select() is called.
     */
    public PopupListAdapter(Context _context, String[] list) {
        super(_context, 0, list);
        context = _context;
        items = list;
        selectedLabel = "";
        if (items.length > 0) {
            selectedLabel = items[0];
        }
    }

    /**
     * The argument is ignored, and the rows are only redrawn.
     */
    public void refreshItems(int selectedIndex) {
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener l) {
        itemClickListener = l;
    }

    /**
     * An index at or past the end is ignored. The label rules must match getView, because the tick
     * is placed by comparing labels, not indexes.
     */
    public void select(int index) {
        if (items != null && index < items.length) {
            selectedIndex = index;
            // These two items use translation keys that differ from their text. Other items use
            // their own text as the key and fall back to the raw text when translate returns null.
            if (items[index].equals("Contract Statement")) {
            	//Mapping
            	selectedLabel = LanguageManager.getInstance().translate("Contract_statement");
            } else if (items[index].equals("Monthly Statement")){
            	selectedLabel = LanguageManager.getInstance().translate("Monthly_statement");
            } else if (LanguageManager.getInstance().translate(items[index])!=null){
                selectedLabel = LanguageManager.getInstance().translate(items[index]);
            }else {
                selectedLabel = items[index];
            }

            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int index, View convertView, final ViewGroup parent) {
        // Override getView in ArrayAdapter
        LayoutInflater inflater = LayoutInflater.from(context);
        // A new row is inflated on every call, and convertView is not reused. Child 0 is the label
        // and child 1 is the tick.
        RelativeLayout rowView = (RelativeLayout) inflater.inflate(R.layout.popview_item, parent, false);
        rowView.setTag(index);
        String translatedString = "";
        if (items != null && index < items.length) {
            if (items[index].equals("Contract Statement")) {
            	//Mapping
            	translatedString = LanguageManager.getInstance().translate("Contract_statement");
            } else if (items[index].equals("Monthly Statement")){
            	translatedString = LanguageManager.getInstance().translate("Monthly_statement");
            } else if (LanguageManager.getInstance().translate(items[index])!=null){
                translatedString = LanguageManager.getInstance().translate(items[index]);
            } else {
                translatedString = items[index];
            }
        }

        TextView itemText = (TextView) rowView.getChildAt(0);
        itemText.setText(translatedString);
        // Every row whose label equals selectedLabel is ticked, so items that translate to the
        // same text are all ticked.
        if (selectedLabel != null && selectedLabel.equals(translatedString)) {
            View tickImage = rowView.getChildAt(1);
            tickImage.setVisibility(View.VISIBLE);
        } else {
            View tickImage = rowView.getChildAt(1);
            tickImage.setVisibility(View.INVISIBLE);
        }
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index comes from the row tag. select() runs before the listener, so the
                // listener sees the new selection.
                selectedIndex = (Integer) v.getTag();
                select(selectedIndex);
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(selectedIndex);
                }

            }
        });

        return rowView;
    }

}
