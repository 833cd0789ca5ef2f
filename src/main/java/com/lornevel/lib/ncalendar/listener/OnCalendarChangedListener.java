package com.lornevel.lib.ncalendar.listener;

import com.lornevel.lib.ncalendar.calendar.Miui10Calendar;
import com.lornevel.lib.ncalendar.enumeration.DateChangeBehavior;

import org.joda.time.LocalDate;

/** Called with the shown year and month (1-12) and the checked date whenever either changes. */
public interface OnCalendarChangedListener {
    void onCalendarChange(Miui10Calendar calendar, int year, int month, LocalDate localDate, DateChangeBehavior dateChangeBehavior);
}
