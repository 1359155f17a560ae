/*
 * Provides today's date and time as strings and the calendar arithmetic the pages need: month
 * offsets, days in a month and the weekday of a date. Everything goes through
 * Calendar.getInstance, so the default time zone applies. The string inputs are split on '-' and
 * parsed as ints, so padded and unpadded forms both work.
 */
package yc.bluetooth.androidble.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. Dates are written year-month-day without zero padding, e.g. "2026-12-5": the day
 * files are named that way and the calendar builds the same form to find them.
 */
public class DateUtils {
    private static final String[] WEEK_NAMES = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    // 当前日期，不补零
    public static String getDate() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
    }

    // 当前时间 HH:mm
    public static String getTime() {
        // Minute precision, 24-hour clock, default time zone.
        return new SimpleDateFormat("HH:mm").format(new Date());
    }

    // "2026-1-5" 转为 "2026-01-05"
    public static String setDateZero(String date) {
        // Needs exactly three numeric parts; a missing part throws ArrayIndexOutOfBoundsException
        // and a non-number throws NumberFormatException.
        String[] parts = date.split("-");
        return parts[0] + "-" + setZero(Integer.parseInt(parts[1])) + "-" + setZero(Integer.parseInt(parts[2]));
    }

    // 小于10的数字前补零
    public static String setZero(int num) {
        return num < 10 ? "0" + num : String.valueOf(num);
    }

    // 距今 num 个月的日历
    public static Calendar getNewCalendar(int num) {
        Calendar cal = Calendar.getInstance();
        // A negative num goes back in time; the day is kept unless the target month is shorter, in
        // which case it becomes that month's last day.
        cal.add(Calendar.MONTH, num);
        return cal;
    }

    // 某年某月（1-12）的天数
    public static int getDaysByYearMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        // clear drops the current time fields so only the date set next counts; for example,
        // (2024, 2) sets 2024-02-01 and returns 29.
        cal.clear();
        cal.set(year, month - 1, 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    // "2026-4-1" 是周几：周日为0，周六为6
    public static int dateToWeek(String date) {
        String[] parts = date.split("-");
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; 2024-2-1, a Thursday, gives 5 - 1
        // = 4.
        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    }

    // 日期对应的星期名
    public static String getWeekOfDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The same 1-to-7 value minus one indexes WEEK_NAMES, which starts with Sunday.
        return WEEK_NAMES[cal.get(Calendar.DAY_OF_WEEK) - 1];
    }
}
