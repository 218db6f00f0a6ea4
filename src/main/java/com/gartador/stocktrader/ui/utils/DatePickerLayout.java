/*
 * Builds a date picker panel whose allowed range runs from minDate to offsetAmount units of
 * offsetUnit later, and reports an accepted choice to a DateSelectListener. The constructor
 * inflates the layout, wires the Select and Today buttons, then sets the picker's initial date and
 * its min and max limits. Select rebuilds the range from minDate at day precision and either shows
 * an out-of-range alert through AlertViewDialog or passes the chosen day to the listener. Today
 * moves the picker to the current date and runs the same check by clicking Select.
 */
package com.gartador.stocktrader.ui.utils;

import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import app.core.LanguageManager;
import app.core.WatchListItem;
import sg.com.utrade.androidapp.R;

public class DatePickerLayout extends RelativeLayout {

    private DateSelectListener dateSelectListener;
    private DatePicker datePicker;
    private int offsetAmount;
    private int offsetUnit;
    private Date minDate;

    /*
        DatePickerLayout

        Sets up a DatePickerLayout

        Parameters:
        - offsetAmount: The maximum date that can be selected from the offsetUnit and minDate
                    E.g. offsetAmount = 6 and offsetUnit = Calendar.MONTH -> a max date of 6 months from minDate
        - offsetUnit: Must be a Calendar.(Day, Month, or Year) parameter, determines how to increment offsetAmount
        - minDate: Minimum date that can be chosen, the maxDate is set by the offsetAmount and offsetUnit from minDate
        - initialDate: The date that is displayed as current on the datePicker.
    */
    public DatePickerLayout(DateSelectListener callback, int offsetAmount, int offsetUnit, Date minDate, Date initialDate) {
        super(WatchListItem.getInstance().getAppContext());
        RelativeLayout.inflate(WatchListItem.getInstance().getAppContext(), R.layout.view_datepicker, this);
        ImageView bg = (ImageView) findViewById(R.id.datepicker_bg);
        // An empty listener makes the background clickable, so taps on it are consumed here
        // instead of reaching views behind the panel.
        bg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        dateSelectListener = callback;
        this.offsetAmount = offsetAmount;
        this.offsetUnit = offsetUnit;
        this.minDate = minDate;

        final Button b = (Button) findViewById(R.id.datepicker_btn_select);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen day at midnight, compared against minDate and the bound, both cut to
                // midnight, so the time of day in minDate plays no part.
                GregorianCalendar selectedCal = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                Calendar minCal = new GregorianCalendar();
                minCal.setTime(DatePickerLayout.this.minDate);
                GregorianCalendar minDate = new GregorianCalendar(minCal.get(Calendar.YEAR), minCal.get(Calendar.MONTH),
                        minCal.get(Calendar.DATE));
                Calendar maxDate = new GregorianCalendar(minCal.get(Calendar.YEAR), minCal.get(Calendar.MONTH),
                        minCal.get(Calendar.DATE));
                maxDate.add(DatePickerLayout.this.offsetUnit, DatePickerLayout.this.offsetAmount);
                // before and after are strict, so both ends are allowed: with minDate 10 Jan and 6
                // months, 10 Jan and 10 Jul pass and 11 Jul shows the alert.
                if (selectedCal.before(minDate) || selectedCal.after(maxDate)) {
                    AlertViewDialog.getInstance().showCenterButton(
                            LanguageManager.getInstance().translate("CALENDAR_OUT_OF_RANGE"),
                            getResources().getString(R.string.button_ok),
                            null, null);
                } else {
                    // With a null listener, an in-range Select does nothing.
                    if (dateSelectListener != null) {
                        dateSelectListener.onSaveDate(selectedCal);
                    }
                }
            }
        });

        final Button t = (Button) findViewById(R.id.datepicker_btn_today);
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Today goes through the Select click, so it is range-checked and reported exactly
                // like a manual pick; datePicker is assigned further down, before any click can
                // arrive.
                Calendar today = Calendar.getInstance();
                datePicker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                b.performClick();
            }
        });

        datePicker = (DatePicker) findViewById(R.id.datepicker);
        Calendar c = Calendar.getInstance();
        c.setTime(initialDate);
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePicker.setMinDate(this.minDate.getTime());
        GregorianCalendar minCalendar = new GregorianCalendar();
        minCalendar.setTime(this.minDate);
        // The picker's upper limit starts from minDate's day at midnight plus the offset, then
        // HOUR 0 with AM_PM set to PM moves it to 12:00 noon. For minDate 10 Jan and 6 months this
        // gives 10 Jul 12:00, and the month branch below moves it to 9 Jul 12:00.
        Calendar maxDate = new GregorianCalendar(minCalendar.get(Calendar.YEAR), minCalendar.get(Calendar.MONTH),
                minCalendar.get(Calendar.DATE));
        maxDate.add(this.offsetUnit, this.offsetAmount);
        maxDate.set(Calendar.HOUR,0);
        maxDate.set(Calendar.MINUTE,0);
        maxDate.set(Calendar.SECOND,0);
        maxDate.set(Calendar.AM_PM, 1); // PM

        maxDate.add(Calendar.DATE, 0);
        if (this.offsetUnit == Calendar.MONTH) {
            // Month offsets end one day earlier
            maxDate.add(Calendar.DATE, -1);
        } else  {
            // Do not subtract any date
            maxDate.add(Calendar.DATE, 0);
        }


        datePicker.setMaxDate(maxDate.getTimeInMillis());


    }


    /**
     * Receives a GregorianCalendar at midnight of the chosen day, only for picks inside the range.
     */
    public interface DateSelectListener {
        void onSaveDate(Calendar calendar);
    }
}
