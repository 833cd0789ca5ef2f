package com.lornevel.lib.ncalendar.enumeration;

/**
 * Why the checked date changed: the first display, a tap on a day of the shown month, a tap on a
 * day of the next or previous month (the page turns), a swipe to another page, or a call from
 * code (jumps, today).
 */
public enum DateChangeBehavior {
    INITIALIZE, CLICK, CLICK_PAGE, PAGE, API
}
