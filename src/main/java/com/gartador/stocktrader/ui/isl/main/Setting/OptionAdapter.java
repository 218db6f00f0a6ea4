/*
 * Backs a settings list whose rows show option strings and whose chosen row shows a selection
 * image. It also drives the main activity's back button, menu button and header title. getView
 * inflates one row per position and tags it with its index. Each row's click handler records the
 * selection, redraws the list and reports the index through OnItemClickListener. updateBackButton
 * puts the header into list mode and installs a back handler that restores the menu state, so call
 * it when the list is shown. In menu mode every row shows its indicator and going back reports -1.
 */
package com.gartador.stocktrader.ui.isl.main.Setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.LanguageManager;
import app.core.WatchListItem;

import java.util.ArrayList;

import sg.com.utrade.androidapp.R;

public class OptionAdapter extends BaseAdapter {
    /**
     * Index of the chosen row, or -1 for none; written by row clicks and read by getView and the
     * back handler.
     */
    private int mSelectedIndex = -1;
    private OnItemClickListener mOnItemClickListener = null;
    private String mListTitle = null;
    private ArrayList<String> mOptionListData = null;
    /**
     * Menu mode: every row shows its indicator, clicks leave the header buttons alone, and going
     * back reports -1; set through setIsMenuType.
     */
    private boolean isMenuType = false;

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    /**
     * These three views are looked up in the main activity when the adapter is created, before the
     * constructor body runs, and the adapter changes them directly from its click handlers.
     */
    final ImageButton backButton = ((ImageButton)WatchListItem.getInstance().getActivity().findViewById(R.id.main_button_back));
    final ImageButton menuButton = ((ImageButton)WatchListItem.getInstance().getActivity().findViewById(R.id.main_button_menu));
    final TextView titleView = ((TextView)WatchListItem.getInstance().getActivity().findViewById(R.id.main_textview_menuheader));

    public OptionAdapter(int selectedIndex, String listTitle, ArrayList<String> optionListData, OnItemClickListener onItemClickListener) {
        mSelectedIndex = selectedIndex;
        mListTitle = listTitle;
        mOptionListData = optionListData;
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public int getCount()
    {
        return mOptionListData.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mOptionListData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Returns the initial or last clicked index, or -1 when nothing is chosen.
     */
    public int getSelectedIndex()
    {
        return mSelectedIndex;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(WatchListItem.getInstance().getAppContext());
        // A new row is inflated on every call and convertView is not reused, so the tag and click
        // handler always match this position.
        final RelativeLayout itemLayout = (RelativeLayout) inflater.inflate(R.layout.view_setting_item, parent, false);
        // The tag carries the position to the click handler, which reads it back from the clicked
        // view.
        itemLayout.setTag(position);

        TextView textView = itemLayout.findViewById(R.id.text_setting_item);
        textView.setTextAppearance(WatchListItem.getInstance().getAppContext(),R.style.ThemeTypeTableDropdownRow);

        String optionPrefix = "";
        // A null list or a position past the end gives a blank label.
        if(mOptionListData != null && position < mOptionListData.size()) {
            optionPrefix = mOptionListData.get(position);
        }

        ((TextView)(itemLayout.getChildAt(0))).setText(optionPrefix);

        // In menu mode the indicator (second child of the row's second child) is shown on every
        // row, whatever the selection.
        if(isMenuType){
            (((ViewGroup) (itemLayout.getChildAt(1))).getChildAt(1)).setVisibility(View.VISIBLE);

            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedIndex = (int) v.getTag();
                    notifyDataSetChanged();

                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(mSelectedIndex);
                    }
                }
            });

        }else{
            // Only the row matching a real selection shows the indicator; for example,
            // mSelectedIndex 2 shows it on the third row and hides it on the others.
            if (mSelectedIndex == position && mSelectedIndex != -1) {
                (((ViewGroup)itemLayout.getChildAt(1))).getChildAt(1).setVisibility(View.VISIBLE);
                ((ImageView)(((ViewGroup)itemLayout.getChildAt(1))).getChildAt(1)).setBackgroundResource(R.drawable.selected);
            }
            else {
                (((ViewGroup)itemLayout.getChildAt(1))).getChildAt(1).setVisibility(View.INVISIBLE);
            }

            ((ImageView)(((ViewGroup)itemLayout.getChildAt(1))).getChildAt(1)).setBackgroundResource(R.drawable.selected);

            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedIndex = (int)v.getTag();
                    notifyDataSetChanged();

                    // Picking an option ends the list view: the menu button comes back and the
                    // back button is hidden.
                    menuButton.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.INVISIBLE);

                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(mSelectedIndex);
                        // The title goes back to the preferences string only when a listener is
                        // set.
                        titleView.setText(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_PREF));
                    }
                }
            });

        }

        return itemLayout;
    }

    /**
     * The flag is read when rows are built and when back is pressed, so set it before the list is
     * shown.
     */
    public void setIsMenuType(boolean isMenuType) {
        this.isMenuType = isMenuType;
    }

    /**
     * Updates the back button when an item list is shown.
     * Step 1: show back button and hide menu button
     * Step 2: set correct title
     * Step 3: re-assign the onclick of back button
     */
    public void updateBackButton(){
        // setOnClickListener replaces whatever handler the back button had, so the most recent
        // call wins.
        backButton.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.INVISIBLE);
        titleView.setText(LanguageManager.getInstance().translate(mListTitle));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                titleView.setText(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_PREF));
                if (mOnItemClickListener != null) {
                    // Menu mode reports -1 so the caller sees that no option was chosen; otherwise
                    // the current selection is passed back.
                    if(isMenuType){
                        mOnItemClickListener.onItemClick(-1);
                    }else{
                        mOnItemClickListener.onItemClick(mSelectedIndex);
                    }
                }
            }
        });
    }
}
