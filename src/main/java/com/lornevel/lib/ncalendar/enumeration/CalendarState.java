package com.lornevel.lib.ncalendar.enumeration;

/** Whether the calendar shows a whole month or is folded to one week. */
public enum CalendarState {
    MONTH, WEEK
}
