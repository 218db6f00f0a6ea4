/*
 * Draws the alert preference list, where each entry is either a category header or an alert type
 * with an on/off switch. Entries whose alert id is empty are drawn as grey headers 40dp tall with
 * the switch hidden. All other entries take their on/off state from the user's alert preferences
 * JSON at every bind. A tap on the switch is passed, with the row position, to the delegate's
 * submitAlertPreference.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gartador.stocktrader.ui.entity.SLAlertType;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;

import java.util.ArrayList;

import org.json.JSONException;

import sg.com.utrade.androidapp.R;

class SLAlertPreferenceAdapter extends ArrayAdapter<SLAlertType> {
    /**
     * Receives switch taps; it is assigned by the owning fragment after construction, not through
     * the constructor.
     */
    protected SLAlertPreferenceViewController    delegate;

    public SLAlertPreferenceAdapter(Context context, ArrayList<SLAlertType> users) {
        super(context, 0, users);
    }

    private class ViewHolder {
        TextView alertDescriptionLabel;
        RadioButton statusSwitch;
        /**
         * Captured when each view is first inflated, so a view reused after showing a header can
         * get its original text colors and height back.
         */
        ColorStateList defaultTextColors;
        int defaultHeight;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SLAlertType au = getItem(position);
        ViewHolder viewHolder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_slalert_preference_cell, parent, false);

            viewHolder = new ViewHolder();
            convertView.setTag(viewHolder);
            viewHolder.alertDescriptionLabel = (TextView) convertView.findViewById(R.id.alert_preference_type);
            viewHolder.statusSwitch = (RadioButton) convertView.findViewById(R.id.alert_preference_status);
            viewHolder.defaultTextColors = viewHolder.alertDescriptionLabel.getTextColors();
            viewHolder.defaultHeight = convertView.getLayoutParams().height;

        }
        // Lookup view for data population
        viewHolder = (ViewHolder) convertView.getTag();

        viewHolder.alertDescriptionLabel.setText(au.getAlertDescription());
        viewHolder.statusSwitch.setChecked(au.getStatus());

        // Header rows. Because views are recycled, each property changed here except text size and
        // padding is set back in the else branch for alert rows.
        if (au.getAlertId().isEmpty()) {
            viewHolder.alertDescriptionLabel.setText(au.getCategoryDescription());
            viewHolder.statusSwitch.setVisibility(View.INVISIBLE);
            viewHolder.alertDescriptionLabel.setTextColor(Color.GRAY);

            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // 40 density-independent pixels converted to pixels, for example 80 px at a density of
            // 2.0.
            params.height = (int) (getContext().getResources().getDisplayMetrics().density * 40);
            convertView.requestLayout();

            convertView.setBackgroundResource(0);
            convertView.setBackgroundColor(0);
        } else {
            convertView.setBackgroundResource(R.drawable.bg_row);
            viewHolder.statusSwitch.setVisibility(View.VISIBLE);
            viewHolder.alertDescriptionLabel.setTextColor(viewHolder.defaultTextColors);
            ViewGroup.LayoutParams rowParams = convertView.getLayoutParams();
            rowParams.height = viewHolder.defaultHeight;
            convertView.requestLayout();
            viewHolder.alertDescriptionLabel.setTextSize(16);
            viewHolder.alertDescriptionLabel.setPadding((int) (getContext().getResources().getDisplayMetrics().density * 10), 0, 0, 0);

            try {
                // The stored preference is read at each bind and overrides the entry's status. "Y"
                // in any case means on and any other value means off, while a missing key throws
                // JSONException and the entry is set off.
                boolean alertStatus = SLEnvironment.getInstance().getUserSettings().getAlertPreferences()
                        .getString(au.getAlertId()).equalsIgnoreCase("Y") ? true : false;
                au.setStatus(alertStatus);
            } catch (JSONException ex) {
                au.setStatus(false);

                if (Trading.debugEnabled)
                    Log.e(ContentValues.TAG, "Exception while parsing User Alert Preference List - " + ex.getMessage());
            }

            if (au.getStatus()) {
                viewHolder.statusSwitch.setChecked(true);
                viewHolder.statusSwitch.setText("ON ");
                viewHolder.statusSwitch.setSelected(true);
            }
            else {
                viewHolder.statusSwitch.setChecked(false);
                viewHolder.statusSwitch.setText("OFF");
                viewHolder.statusSwitch.setSelected(false);
            }

            // position is captured on each bind, so a recycled switch reports the row it now
            // shows.
            viewHolder.statusSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delegate.submitAlertPreference(position);
                }
            });
        }

        return convertView;
    }
}
