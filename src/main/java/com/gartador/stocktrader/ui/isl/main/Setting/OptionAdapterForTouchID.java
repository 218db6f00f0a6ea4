/*
 * Settings option adapter that also fills a header and a footer layout around the list. The
 * constructor adds a styled header label and a footer label whose trailing text is a link that
 * opens a web popup with the terms. Rows are built and selected as in the plain option list, and
 * each getView call makes both labels visible; leaving the list hides them again. With
 * shouldGoBack true a row click closes the list by restoring the menu button and title. With it
 * false the list stays open and the click goes to onItemClickEx when the listener implements
 * OnItemClickListenerEx. updateBackButton sets up the back button for the same close step.
 */
package com.gartador.stocktrader.ui.isl.main.Setting;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartador.stocktrader.ui.utils.TypefaceTextView;
import com.gartador.stocktrader.ui.utils.WebPopupView;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;

import java.util.ArrayList;

import sg.com.utrade.androidapp.R;

public class OptionAdapterForTouchID extends BaseAdapter {
    private int mSelectedIndex = -1;
    private OnItemClickListener mOnItemClickListener = null;
    private String mListTitle = null;
    private ArrayList<String> mOptionListData = null;
    /**
     * Header and footer containers supplied by the caller; the constructor adds headerText and
     * footerText into them.
     */
    private RelativeLayout mheaderView;
    private RelativeLayout mfooterView;
    private TextView headerText;
    private TypefaceTextView footerText;
    /**
     * True closes the list after a pick; false keeps it open so the user can pick again.
     */
    private boolean shouldGoBack;

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Listeners that implement this receive onItemClickEx(position) instead of onItemClick when
     * shouldGoBack is false.
     */
    public interface OnItemClickListenerEx extends OnItemClickListener {
        void onItemClickEx(int index);
    }

    final ImageButton backButton = ((ImageButton)WatchListItem.getInstance().getActivity().findViewById(R.id.main_button_back));
    final ImageButton menuButton = ((ImageButton)WatchListItem.getInstance().getActivity().findViewById(R.id.main_button_menu));
    final TextView titleView = ((TextView)WatchListItem.getInstance().getActivity().findViewById(R.id.main_textview_menuheader));

    public OptionAdapterForTouchID(int selectedIndex, String listTitle, ArrayList<String> optionListData, OnItemClickListener onItemClickListener) {
        // The short form passes no header or footer views and closes the list after each pick.
        this(selectedIndex,listTitle,optionListData,onItemClickListener,null,null,true);
    }

    public OptionAdapterForTouchID(int selectedIndex, String listTitle, ArrayList<String> optionListData, OnItemClickListener onItemClickListener, final RelativeLayout headerView, RelativeLayout footerView, boolean shouldGoBack) {
        mSelectedIndex = selectedIndex;
        mListTitle = listTitle;
        mOptionListData = optionListData;
        mOnItemClickListener = onItemClickListener;

        mheaderView = headerView;
        mfooterView = footerView;

        headerText =  new TextView(WatchListItem.getInstance().getAppContext());
        headerText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        headerText.setGravity(Gravity.CENTER|Gravity.LEFT);
        // Padding here is in raw pixels, not dp.
        headerText.setPadding(50,0,0,0);
        headerText.setTextAppearance(WatchListItem.getInstance().getAppContext(),R.style.ThemeTypeInfoLabel);
        this.mheaderView.addView(headerText);

        footerText =  new TypefaceTextView(WatchListItem.getInstance().getAppContext());
        footerText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footerText.setGravity(Gravity.LEFT);
        footerText.setPadding(50,50,50,50);
        footerText.setTextAppearance(WatchListItem.getInstance().getAppContext(),R.style.ThemeTypeInfoLabelReversed);
        // Converts 5 dp to pixels for the extra line spacing; on a screen with density 2 this
        // gives 10 px.
        float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, WatchListItem.getInstance().getAppContext().getResources().getDisplayMetrics());
        footerText.setLineSpacing(pixel,1);// set the distance between the line
        String footerString =  WatchListItem.getInstance().getAppContext().getResources().getString(R.string.touchid_setting_footer);

        // the last characters of the footer act as a link to the terms and conditions
        SpannableString spannableString = new SpannableString(footerString);
        // The span runs from length-21 up to but not including length-1, so it covers the 20
        // characters before the final one. For a 100-character string that is indices 79 to 98.
        // The footer string needs at least 21 characters for setSpan to accept this range.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Each tap builds a new popup for the terms page and adds it on top of the main
                // layout.
                WebPopupView webpopup = new WebPopupView(Trading.touchIdPageUrl);
                webpopup.setTitle(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.touchid_term_condition_title));
                ((ViewGroup)WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(webpopup);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the default link drawing and forces an underline.
                ds.setUnderlineText(true);
            }
        }, spannableString.length()-21, spannableString.length()-1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Colours the same range as the link.
        spannableString.setSpan(new ForegroundColorSpan(WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorMenuTitleHeader)), spannableString.length()-21, spannableString.length()-1, 0);
        footerText.setText(spannableString);
        // Without LinkMovementMethod the ClickableSpan would get no taps; the transparent
        // highlight stops the link from showing a coloured background when pressed.
        footerText.setMovementMethod(LinkMovementMethod.getInstance());
        footerText.setHighlightColor(Color.TRANSPARENT);
        this.mfooterView.addView(footerText);


        this.shouldGoBack = shouldGoBack;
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


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(WatchListItem.getInstance().getAppContext());
        final RelativeLayout itemLayout = (RelativeLayout) inflater.inflate(R.layout.view_setting_item, parent, false);
        itemLayout.setTag(position);

        // Building any row shows the labels again, so they come back whenever the list is drawn
        // after being hidden.
        footerText.setVisibility(View.VISIBLE);
        headerText.setVisibility(View.VISIBLE);
        TextView textView = itemLayout.findViewById(R.id.text_setting_item);
        textView.setTextAppearance(WatchListItem.getInstance().getAppContext(),R.style.ThemeTypeTableDropdownRow);

        String optionPrefix = "";
        if(mOptionListData != null && position < mOptionListData.size())
            optionPrefix = mOptionListData.get(position);

        ((TextView)(itemLayout.getChildAt(0))).setText(optionPrefix);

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
                // Close path: restore the menu button and the preferences title, report the pick,
                // then hide the extras.
                if(shouldGoBack){
                    menuButton.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.INVISIBLE);

                    titleView.setText(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_PREF));
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(mSelectedIndex);
                    }
                    // Hides the header and footer labels and clears the footer background once the
                    // list closes.
                    footerText.setVisibility(View.GONE);
                    headerText.setVisibility(View.GONE);
                    mfooterView.setBackgroundColor(Color.TRANSPARENT);
                }else {

                    if(mOnItemClickListener != null)
                    {
                        // Ex listeners get the row position, which equals the tag just stored in
                        // mSelectedIndex.
                        if(mOnItemClickListener instanceof OnItemClickListenerEx)
                        {
                            ((OnItemClickListenerEx)mOnItemClickListener).onItemClickEx(position);
                        }
                        else
                        {
                            mOnItemClickListener.onItemClick(mSelectedIndex);
                        }
                    }
                }
            }
        });

        return itemLayout;
    }

    /**
     * Changes the selection and redraws the rows without notifying the listener.
     */
    public void setSelectedIndex(int selectedIndex)
    {
        mSelectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    /**
     * Updates the back button when an item list is shown.
     * Step 1: show back button and hide menu button
     * Step 2: set correct title
     * Step 3: re-assign the onclick of back button
     */
    public void updateBackButton(){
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
                    // Back always reports the current selection here; there is no -1 menu case.
                    mOnItemClickListener.onItemClick(mSelectedIndex);
                }
                footerText.setVisibility(View.GONE);
                headerText.setVisibility(View.GONE);
                mfooterView.setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }
}
