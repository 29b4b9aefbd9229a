// Replacement for the sibling module's date helpers: parse, format, add days, day differences, weekdays.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SWCDateTimeUtils {
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("no date", 0);
        }
        return new SimpleDateFormat(pattern).parse(text);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The user's date format (the stand-in's users all use this one). */
    public static String getUserDateFormat() {
        return "yyyy-MM-dd";
    }

    public static String formatUseUserFormat(Date date) {
        return format(date, getUserDateFormat());
    }

    /** Parses "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss". */
    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("no date", 0);
        }
        return parseDate(text.trim(), text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }

    /** The date cut to a pattern's precision, such as "yyyy" or "yyyy-MM". */
    public static Date formatDateToDate(Date date, String pattern) throws ParseException {
        return parseDate(format(date, pattern), pattern);
    }

    public static Date addDay(Date date, long days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, (int) days);
        return cal.getTime();
    }

    /** The weekday, 1 for Monday to 7 for Sunday. */
    public static int getWeekDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
        return day == 0 ? 7 : day;
    }

    /** The difference from start to end in the unit "d" (days), "h", "m" or "s", not counting the end. */
    public static long dateDiff(String unit, Date start, Date end) {
        long millis = end.getTime() - start.getTime();
        switch (unit) {
            case "h":
                return TimeUnit.MILLISECONDS.toHours(millis);
            case "m":
                return TimeUnit.MILLISECONDS.toMinutes(millis);
            case "s":
                return TimeUnit.MILLISECONDS.toSeconds(millis);
            default:
                return Math.round(millis / 86400000d);
        }
    }
}
