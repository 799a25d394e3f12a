/*
 * Converts between epoch timestamps and formatted strings, reads the current time, and tests
 * whether the clock lies inside a daily hour-and-minute window, all in the default locale and time
 * zone; each method builds its own formatter or Time objects, so nothing is shared between calls.
 */
package com.vallerex.utils;

import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Input is in seconds: appending "000" to the text makes it milliseconds, so "1700" becomes
     * 1700000 ms; null, empty or "null" gives "", a missing pattern falls back to the full
     * date-time one, and non-numeric text throws NumberFormatException.
     */
    public static String timeStamp2Date(String seconds, String formatStr) {
        if (seconds == null || seconds.isEmpty() || seconds.equals("null")){
            return "";
        }
        if (formatStr == null || formatStr.isEmpty())
            formatStr = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr, Locale.getDefault());
        return sdf.format(new Date(Long.parseLong(seconds + "000")));
    }


    /**
     * Returns milliseconds rather than seconds, so it is not the inverse of timeStamp2Date, and
     * returns 0 when parsing fails for any reason, including a null date or pattern.
     */
    public static long date2TimeStamp(String date, String dateFormat) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
            return sdf.parse(date).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getNowTime() {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        return format.format(date);
    }

    /**
     * Prints today with a literal zero time and parses it back, giving local midnight in
     * milliseconds as text, or "0" if parsing fails.
     */
    public static String getNowDateStartTime() {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.getDefault());
        String now = format.format(date);
        long timeStamp = 0;
        try {
            timeStamp = format.parse(now).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return String.valueOf(timeStamp);
    }

    /**
     * 判断当前时间是否在 [startTime, endTime] 区间，只有时分
     */
    public static boolean isCurrentInTimeScope(int hour1, int min1, int hour2, int min2) {
        final long aDayInMillis = 1000 * 60 * 60 * 24;
        final long currentTimeMillis = System.currentTimeMillis();
        Time now = new Time();
        now.set(currentTimeMillis);

        Time startTime = new Time();
        startTime.set(currentTimeMillis);
        startTime.hour = hour1;
        startTime.minute = min1;


        Time endTime = new Time();
        endTime.set(currentTimeMillis);
        endTime.hour = hour2;
        endTime.minute = min2;
        // Start at or after end means the window crosses midnight: start moves back a day and now
        // is tested against yesterday's start through today's end, and any moment from today's
        // start onward also counts. For 22:00-08:00, 23:00 fails the first test but is past 22:00,
        // while 12:00 fails both; equal bounds therefore cover the whole day.
        if (!startTime.before(endTime)) {
            // 跨天的特殊情况（比如22:00-8:00）
            startTime.set(startTime.toMillis(true) - aDayInMillis);
            boolean result = !now.before(startTime) && !now.after(endTime);

            Time startTimeInThisDay = new Time();
            startTimeInThisDay.set(startTime.toMillis(true) + aDayInMillis);
            if (now.before(startTimeInThisDay)) {
                return result;
            }
            return true;
        } else {
            // 普通情况(09:00-17:00)
            return !now.before(startTime) && !now.after(endTime);
        }
    }


    /**
     * Unlike timeStamp2Date, the input here is already in milliseconds.
     */
    public static String stampToDate(String s) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        long lt = Long.parseLong(s);
        Date date = new Date(lt);
        return simpleDateFormat.format(date);
    }

}
