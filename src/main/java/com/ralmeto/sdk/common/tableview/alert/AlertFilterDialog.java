/*
 * Shows a filter dialog with one checkbox per registered signal rule, an "All" master checkbox and
 * a minimum-strength seek bar. The constructor inflates the layout, labels the headers, registers
 * the dismiss handler and builds the rule rows. The row, master and seek-bar listeners all set the
 * shared filterChanged flag. On dismiss, the registered FilterDismissListener is told once and the
 * flag is cleared. Callers read the chosen filter through the live checkbox map, keyed by rule id,
 * and through the seek bar.
 */
package com.ralmeto.sdk.common.tableview.alert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.ralmeto.sdk.AppIds;
import com.ralmeto.sdk.ColorIds;
import com.ralmeto.sdk.FontIds;
import com.ralmeto.sdk.LayoutIds;
import com.ralmeto.sdk.trainer.LocalizedStrings;
import com.ralmeto.sdk.trainer.SignalDefinition;
import com.ralmeto.sdk.trainer.SignalRegistry;

import java.util.HashMap;
import java.util.Map;

public class AlertFilterDialog extends Dialog {
    FilterDismissListener filterListener;
    /**
     * Set by any checkbox or seek-bar change and cleared after the dismiss listener runs, so
     * dismissing without edits notifies nobody.
     */
    Boolean filterChanged = false;
    private MinimumSignalStrengthSeekBar signalSeekBar;
    HashMap<Integer, CheckBox> checkBoxes = new HashMap<>();
    private LinearLayout rulesContainer;
    /**
     * One-shot flag: when it is set, the next master-checkbox change is swallowed instead of being
     * copied to every rule row.
     */
    Boolean ignoreMasterToggle = false;

    public AlertFilterDialog(@NonNull Context context) {
        super(context);

        // Alpha 100 of 255 dims the screen behind the dialog.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 0, 0)));

        // Setup the layout.
        setContentView(LayoutIds.fragment_alert_filter);
        setCancelable(true);
        // Set up button click listener.
        ImageButton closeButton = (ImageButton) findViewById(AppIds.alert_close_filter);
        closeButton.setOnClickListener(view -> dismiss());
        // Set the header labels.
        TextView rules = (TextView) findViewById(AppIds.alert_header_rules);
        rules.setText(LocalizedStrings.rulesLabel[LocalizedStrings.languageIndex]);
        rules.setTypeface(ResourcesCompat.getFont(this.getContext(), FontIds.roboto_regular), Typeface.BOLD);
        TextView minSig = (TextView) findViewById(AppIds.alert_header_min_str_sig);
        minSig.setText(LocalizedStrings.minimumStrengthLabel[LocalizedStrings.languageIndex]);
        minSig.setTypeface(ResourcesCompat.getFont(this.getContext(), FontIds.roboto_regular), Typeface.BOLD);

        // Set dismiss listener.
        this.setOnDismissListener(dialogInterface -> {
            // Skipped when nothing changed or no listener is set; in both cases filterChanged
            // keeps its value.
            if (filterListener != null && filterChanged) {
                filterListener.onFilterDismissed();
                filterChanged = false;
            }
        });

        // Populate the indicator checkboxes.
        populateRules();
    }

    /**
     * Returns the dialog's own map, not a copy, so it reflects later toggles and is emptied and
     * refilled by populateRules.
     */
    public HashMap<Integer, CheckBox> getCheckBoxes() {
        return checkBoxes;
    }

    public MinimumSignalStrengthSeekBar getSignalSeekBar() {
        // The seek bar is looked up and wired lazily, so its changes only count as filter changes
        // after this getter has run once.
        if (signalSeekBar == null) {
            signalSeekBar = (MinimumSignalStrengthSeekBar) findViewById(AppIds.mss_seek_bar);
            signalSeekBar.setOnChangeListener(new MinimumSignalStrengthSeekBar.ChangeListener() {
                @Override
                public void onChanged() {
                    filterChanged = true;
                }
            });
        }
        return signalSeekBar;
    }

    public LinearLayout getRulesContainer() {
        if (rulesContainer == null) {
            rulesContainer = (LinearLayout) findViewById(AppIds.rules_container);
        }
        return rulesContainer;
    }

    public void setFilterListener(FilterDismissListener filterListener) {
        this.filterListener = filterListener;
    }

    /**
     * Rebuilds all rows from the current registry, so calling it again resets every box to checked
     * and replaces the map entries.
     */
    public void populateRules() {
        // Rule definitions keyed by id.
        HashMap<Integer, SignalDefinition> signals = new HashMap<>(SignalRegistry.getDefinitions());
        // Remove existing rows.
        getRulesContainer().removeAllViews();
        // Reset checkboxes hashmap
        checkBoxes.clear();
        // Add an "All" master row.
        CheckBox allRow = new CheckBox(this.getContext());
        allRow.setText(LocalizedStrings.allLabel[LocalizedStrings.languageIndex]);
        allRow.setTextColor(ContextCompat.getColor(this.getContext(), ColorIds.black));
        allRow.setTypeface(ResourcesCompat.getFont(this.getContext(), FontIds.roboto_regular));
        allRow.setChecked(true);
        // Checking or unchecking All copies the state to every rule row. Each row whose state
        // flips then runs its own listener, but with isChecked matching All it never flips All
        // again.
        allRow.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (ignoreMasterToggle) {
                ignoreMasterToggle = false;
                return;
            }
            for (Map.Entry<Integer, CheckBox> pairs : checkBoxes.entrySet()) {
                CheckBox cb = pairs.getValue();
                cb.setChecked(isChecked);
            }
            filterChanged = true;
        });
        getRulesContainer().addView(allRow);

        // Add the signal rows.
        for (Map.Entry<Integer, SignalDefinition> pair : signals.entrySet()) {
            Integer ruleId = pair.getKey();
            SignalDefinition rule = pair.getValue();
            // Create the checkbox for indicator row.
            CheckBox row = new CheckBox(this.getContext());
            row.setText(rule.name);
            row.setTextColor(ContextCompat.getColor(this.getContext(), ColorIds.black));
            row.setTypeface(ResourcesCompat.getFont(this.getContext(), FontIds.roboto_regular));
            row.setChecked(true);
            row.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                filterChanged = true;
                // If any signals are unchecked, uncheck the 'all' checkbox.
                if (!isChecked) {
                    // The flag is set only when All is really going to flip, because
                    // setChecked(false) on an already unchecked box fires no listener and would
                    // leave the flag armed.
                    if (allRow.isChecked()) {
                        ignoreMasterToggle = true;
                    }
                    allRow.setChecked(false);
                }
            });
            getRulesContainer().addView(row);
            // Add the checkbox to the checkbox list
            checkBoxes.put(ruleId, row);
        }
    }
}
