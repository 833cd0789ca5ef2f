package com.lornevel.utils;

import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date texts of the lists, cards and headers. Korean and Japanese always put the year first; other
 * languages follow the date-order preference date_format (0 y/m/d, 1 and 3 m/d/y, 2 and 4 d/m/y,
 * default 4), the same pref that Utils.dateFormat holds.
 */
public class DateUtils {

    private static final Pattern TOKEN = Pattern.compile("%(yy|mm|MM|dd|m|d)%");

    private static String language() {
        Locale locale = PathUtils.appContext != null
                ? PathUtils.appContext.getResources().getConfiguration().locale : Locale.getDefault();
        return locale.getLanguage();
    }

    private static boolean isKoJa() {
        String lang = language();
        return lang.equals("ko") || lang.equals("ja");
    }

    private static Locale locale() {
        switch (language()) {
            case "ko": return Locale.KOREAN;
            case "ja": return Locale.JAPANESE;
            default: return Locale.getDefault();
        }
    }

    /** 0 = year first, 1 = month first, 2 = day first. */
    private static int order() {
        if (isKoJa()) return 0;
        int format = PathUtils.appContext == null ? 4
                : PreferenceManager.getDefaultSharedPreferences(PathUtils.appContext).getInt("date_format", 4);
        if (format == 0) return 0;
        return (format == 2 || format == 4) ? 2 : 1;
    }

    private static Calendar parse(String date, String pattern) {
        Calendar cal = new GregorianCalendar();
        try {
            cal.setTime(new SimpleDateFormat(pattern, Locale.US).parse(date));
        } catch (ParseException | NullPointerException e) {
            return null;
        }
        return cal;
    }

    private static String weekday(Calendar cal, boolean full) {
        return new SimpleDateFormat(full ? "EEEE" : "EEE", locale()).format(cal.getTime());
    }

    private static String date(Calendar cal, String sep, boolean year, boolean week) {
        String y = String.valueOf(cal.get(Calendar.YEAR));
        String m = String.format(Locale.US, "%02d", cal.get(Calendar.MONTH) + 1);
        String d = String.format(Locale.US, "%02d", cal.get(Calendar.DAY_OF_MONTH));
        String text;
        switch (order()) {
            case 0: text = year ? y + sep + m + sep + d : m + sep + d; break;
            case 1: text = year ? m + sep + d + sep + y : m + sep + d; break;
            default: text = year ? d + sep + m + sep + y : d + sep + m; break;
        }
        return week ? text + " (" + weekday(cal, false) + ")" : text;
    }

    /** A date from its parts (month zero-based); -1, -1, -1 is today. */
    public static String format(int year, int month, int day, String sep, boolean showYear, boolean showWeek) {
        Calendar cal = new GregorianCalendar();
        if (year != -1) cal.set(year, month, day);
        return date(cal, sep, showYear, showWeek);
    }

    /** "yyyy-MM-dd HH:mm" (or just "yyyy-MM-dd") as a date, optionally with weekday and time. */
    public static String formatDateTime(String dateTime, String sep, boolean showYear, boolean showWeek, boolean showTime) {
        boolean hasTime = dateTime != null && dateTime.length() >= 16;
        Calendar cal = parse(dateTime, hasTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd");
        if (cal == null) return dateTime == null ? "" : dateTime;
        String text = date(cal, sep, showYear, showWeek);
        return showTime && hasTime ? text + "  " + dateTime.substring(11, 16) : text;
    }

    /** A year-month header (month 1-based); Korean and Japanese have the units at index 4 and at the end. */
    public static String format(String year, String month) {
        int m = Integer.parseInt(month);
        switch (language()) {
            case "ko": return year + "년 " + m + "월";
            case "ja": return year + "年 " + m + "月";
            default: {
                Calendar cal = new GregorianCalendar(Integer.parseInt(year), m - 1, 1);
                return new SimpleDateFormat("MMMM yyyy", locale()).format(cal.getTime());
            }
        }
    }

    /**
     * Fills a pattern's tokens: %yy% year, %mm% / %dd% two-digit month / day, %m% / %d% plain
     * month / day, %MM% short month name. Everything else stays as written.
     */
    public static String format(Calendar cal, String pattern, Locale locale) {
        Matcher matcher = TOKEN.matcher(pattern);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String value;
            switch (matcher.group(1)) {
                case "yy": value = String.valueOf(cal.get(Calendar.YEAR)); break;
                case "mm": value = String.format(Locale.US, "%02d", cal.get(Calendar.MONTH) + 1); break;
                case "dd": value = String.format(Locale.US, "%02d", cal.get(Calendar.DAY_OF_MONTH)); break;
                case "m": value = String.valueOf(cal.get(Calendar.MONTH) + 1); break;
                case "d": value = String.valueOf(cal.get(Calendar.DAY_OF_MONTH)); break;
                default: value = new SimpleDateFormat("MMM", locale).format(cal.getTime()); break;
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** A yyyyMMddHHmmss stamp as date and 24-hour time. */
    public static String formatStamp24h(String stamp) {
        Calendar cal = parse(stamp, "yyyyMMddHHmmss");
        if (cal == null) return stamp == null ? "" : stamp;
        return date(cal, ".", true, false) + " " + new SimpleDateFormat("HH:mm", Locale.US).format(cal.getTime());
    }

    /** The month title of a date. */
    public static String formatMonthTitle(Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        return format(String.valueOf(cal.get(Calendar.YEAR)), String.valueOf(cal.get(Calendar.MONTH) + 1));
    }

    /** The name of a month given by its 1-based number. */
    public static String monthName(String month) {
        int m = Integer.parseInt(month);
        switch (language()) {
            case "ko": return m + "월";
            case "ja": return m + "月";
            default: return new SimpleDateFormat("MMMM", locale()).format(new GregorianCalendar(2000, m - 1, 1).getTime());
        }
    }

    /** For "yyyy-MM-dd[ HH:mm]": the weekday name alone, or the date with its weekday. */
    public static String formatWeekday(String date, String sep, boolean weekOnly) {
        Calendar cal = parse(date == null || date.length() < 10 ? date : date.substring(0, 10), "yyyy-MM-dd");
        if (cal == null) return "";
        return weekOnly ? weekday(cal, true) : date(cal, sep, true, true);
    }

    /** A yyyyMMddHHmmss stamp as date and 12-hour time. */
    public static String formatStamp12h(String stamp) {
        Calendar cal = parse(stamp, "yyyyMMddHHmmss");
        if (cal == null) return stamp == null ? "" : stamp;
        return date(cal, ".", true, false) + " " + format12hour(new SimpleDateFormat("HH:mm", Locale.US).format(cal.getTime()));
    }

    /** Month and day of "yyyy-MM-dd[ HH:mm]", unpadded ("3.5", or "5.3" for day-first orders). */
    public static String formatMonthDay(String date, String sep) {
        Calendar cal = parse(date == null || date.length() < 10 ? date : date.substring(0, 10), "yyyy-MM-dd");
        if (cal == null) return date == null ? "" : date;
        int m = cal.get(Calendar.MONTH) + 1, d = cal.get(Calendar.DAY_OF_MONTH);
        return order() == 2 ? d + sep + m : m + sep + d;
    }

    /** "HH:mm" as 12-hour time with its AM/PM marker. */
    public static String format12hour(String time) {
        Calendar cal = parse(time, "HH:mm");
        if (cal == null) return time == null ? "" : time;
        return new SimpleDateFormat(isKoJa() ? "a h:mm" : "h:mm a", locale()).format(cal.getTime());
    }
}
