package com.lornevel.lib.gregorianlunarcalendar;

import java.util.GregorianCalendar;

/**
 * The date that GregorianLunarCalendar shows. The app builds it only from Gregorian fields
 * (isLunar false); lunar fields are not supported.
 */
public class ChineseCalendar extends GregorianCalendar {

    /** @param month zero-based, as in java.util.Calendar */
    public ChineseCalendar(boolean isLunar, int year, int month, int day) {
        super(year, month, day);
        if (isLunar) throw new IllegalArgumentException("Lunar dates are not supported");
    }
}
