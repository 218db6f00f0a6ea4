/*
 * Wraps a GregorianCalendar in the default time zone. Fields are exposed with years counted from
 * 1900 and months zero-based, as Calendar counts them.
 */
package com.ralmeto.sdk.trainer;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CalendarHelper {
    final Calendar calendar = new GregorianCalendar(TimeZone.getDefault());

    public int getDayOfMonth(){
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
    public int getHourOfDay(){
        return calendar.get(Calendar.HOUR_OF_DAY);
    }
    public int getMinute(){
        return calendar.get(Calendar.MINUTE);
    }
    public int getMonth(){
        return calendar.get(Calendar.MONTH);
    }
    public long getMillis(){
        return calendar.getTimeInMillis();
    }
    public int getYearFrom1900(){
        return calendar.get(Calendar.YEAR)-1900;
    }
    /**
     * For example, year1900 124, month 0 and day 5 set the date to the fifth of January 2024 at
     * 00:00:00 local time. Calendar.set leaves the millisecond field as it was, so getMillis may
     * keep leftover milliseconds.
     */
    public void setDate(int year1900, int month, int day){
        calendar.set(year1900+1900, month, day, 0, 0, 0);
    }
    public void setMillis(long time){
        calendar.setTimeInMillis(time);
    }

    /**
     * The calendar starts at the current time.
     */
    public CalendarHelper() {
    }

    public CalendarHelper(long timeMillis){
        setMillis(timeMillis);
    }

}
