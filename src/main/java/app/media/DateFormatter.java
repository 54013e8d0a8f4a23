/*
 * Turns the current time, an hour or day offset from it, a given Date, or a count of seconds into
 * strings, using the default locale and time zone. getCurrentDate and format read Calendar fields
 * and zero-pad them through the private sprintf helper, while getBackDate, getDateWithOffsetOfHour
 * and getLocalDateTime hand a pattern to SimpleDateFormat instead. No static fields hold state,
 * and each call builds its own Calendar and formatter, so the methods can be called in any order.
 */
package app.media;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {
    /**
     * A negative day moves backwards; the Calendar handles month and year rollover.
     */
    public static String getBackDate(int day) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // The offset is applied before formatting, so getBackDate(0) returns today's date.
        calendar.add(Calendar.DATE, day);
        return mDateFormat.format(calendar.getTime());
    }

    /**
     * Adding to HOUR_OF_DAY carries into the day, month and year, so an offset of 25 moves the
     * result one day and one hour ahead, and a negative offset moves it back.
     */
    public static String getDateWithOffsetOfHour(int hour) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        calendar.add(Calendar.HOUR_OF_DAY, hour);
        return mDateFormat.format(calendar.getTime());
    }

    /**
     * Selects a format by code, for example 9 is yyyy-MM-dd, 13 is yyyy-MM-dd HH:mm:ss and 16 is
     * yyyy_MM_dd_HH_mm_ss_SSS. Any unlisted code returns an empty string. All fields are read from
     * a single Calendar snapshot.
     */
    public static String getCurrentDate(int datetimeFormat) {
        // The switch has no default branch, so an unlisted code leaves this initial empty string
        // as the result.
        String result = "";
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTime(new Date());
        // These English abbreviations are used only by case 7, and they do not follow the default
        // locale.
        String[] weekdays = new String[] { "Sun", "Mon", "Tue", "Wed", "Thu",
                "Fri", "Sat" };

        // Codes 0 to 7 return a bare field without padding, so minute 5 gives "5". Codes 8 and up
        // pad every field to a fixed width through sprintf.
        switch (datetimeFormat) {
            case 0:
                result = cal.get(Calendar.YEAR) + "";
                break;
            case 1:
                // Calendar.MONTH is zero-based, so 1 is added.
                result = (cal.get(Calendar.MONTH) + 1) + "";
                break;
            case 2:
                result = cal.get(Calendar.DAY_OF_MONTH) + "";
                break;
            case 3:
                result = cal.get(Calendar.HOUR_OF_DAY) + "";
                break;
            case 4:
                result = cal.get(Calendar.MINUTE) + "";
                break;
            case 5:
                result = cal.get(Calendar.SECOND) + "";
                break;
            case 6:
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which gives 0 to 6 here.
                result = cal.get(Calendar.DAY_OF_WEEK) - 1 + "";
                break;
            case 7:
                // This also relies on Sunday being 1, so that index 0 is "Sun".
                result = weekdays[cal.get(Calendar.DAY_OF_WEEK) - 1];
                break;
            case 8:
                // The output is eight digits with no separators, in the order year, month, day.
                result = sprintf(4, cal.get(Calendar.YEAR))
                        + sprintf(2, (cal.get(Calendar.MONTH) + 1))
                        + sprintf(2, cal.get(Calendar.DAY_OF_MONTH));
                break;
            case 9:
                result = sprintf(4, cal.get(Calendar.YEAR))
                        + "-"
                        + sprintf(2, (cal.get(Calendar.MONTH) + 1))
                        + "-"
                        + sprintf(2, cal.get(Calendar.DAY_OF_MONTH));
                break;
            case 10:
                // The output is six digits with no separators, in the order hour, minute, second.
                result = sprintf(2, cal.get(Calendar.HOUR_OF_DAY))
                        + sprintf(2, cal.get(Calendar.MINUTE))
                        + sprintf(2, cal.get(Calendar.SECOND));
                break;
            case 11:
                result = sprintf(2, cal.get(Calendar.HOUR_OF_DAY))
                        + ":" + sprintf(2, cal.get(Calendar.MINUTE))
                        + ":" + sprintf(2, cal.get(Calendar.SECOND));
                break;
            case 12:
                // This is case 8 followed by case 10, fourteen digits in all.
                result = sprintf(4, cal.get(Calendar.YEAR))
                        + sprintf(2, (cal.get(Calendar.MONTH) + 1))
                        + sprintf(2, cal.get(Calendar.DAY_OF_MONTH))
                        + sprintf(2, cal.get(Calendar.HOUR_OF_DAY))
                        + sprintf(2, cal.get(Calendar.MINUTE))
                        + sprintf(2, cal.get(Calendar.SECOND));
                break;
            case 13:
                result = sprintf(4, cal.get(Calendar.YEAR))
                        + "-"
                        + sprintf(2, (cal.get(Calendar.MONTH) + 1))
                        + "-"
                        + sprintf(2, cal.get(Calendar.DAY_OF_MONTH))
                        + " "
                        + sprintf(2, cal.get(Calendar.HOUR_OF_DAY))
                        + ":"
                        + sprintf(2, cal.get(Calendar.MINUTE))
                        + ":"
                        + sprintf(2, cal.get(Calendar.SECOND));
                break;
            case 14:
                // Only the year and month are included, as yyyy-MM.
                result = sprintf(4, cal.get(Calendar.YEAR))
                        + "-"
                        + sprintf(2, (cal.get(Calendar.MONTH) + 1));
                break;
            case 15:
                result = sprintf(4, cal.get(Calendar.YEAR))
                        + "/"
                        + sprintf(2, (cal.get(Calendar.MONTH) + 1))
                        + "/"
                        + sprintf(2, cal.get(Calendar.DAY_OF_MONTH));
                break;
            case 16:
                // Milliseconds are padded to three digits, so 7 ms becomes "007". Because every
                // field has a fixed width and runs from the largest unit to the smallest,
                // comparing two such strings as text gives the same order as comparing the times.
                result = sprintf(4, cal.get(Calendar.YEAR))
                        + "_"
                        + sprintf(2, (cal.get(Calendar.MONTH) + 1))
                        + "_"
                        + sprintf(2, cal.get(Calendar.DAY_OF_MONTH))
                        + "_"
                        + sprintf(2, cal.get(Calendar.HOUR_OF_DAY))
                        + "_"
                        + sprintf(2, cal.get(Calendar.MINUTE))
                        + "_"
                        + sprintf(2, cal.get(Calendar.SECOND))
                        + "_"
                        + sprintf(3, cal.get(Calendar.MILLISECOND));
                break;
            case 17:
                // This has the same fields and padding as case 16 without the underscores,
                // seventeen digits in all.
                result = sprintf(4, cal.get(Calendar.YEAR))
                        + sprintf(2, (cal.get(Calendar.MONTH) + 1))
                        + sprintf(2, cal.get(Calendar.DAY_OF_MONTH))
                        + sprintf(2, cal.get(Calendar.HOUR_OF_DAY))
                        + sprintf(2, cal.get(Calendar.MINUTE))
                        + sprintf(2, cal.get(Calendar.SECOND))
                        + sprintf(3, cal.get(Calendar.MILLISECOND));
                break;
        }
        return result;
    }

    /**
     * Builds the same yyyy-MM-dd HH:mm:ss layout as case 13, but from the supplied date rather
     * than from the current time.
     */
    public static String format(Date date) {
        String result = "";
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTime(date);
        result = sprintf(4, cal.get(Calendar.YEAR)) + "-"
                + sprintf(2, (cal.get(Calendar.MONTH) + 1)) + "-"
                + sprintf(2, cal.get(Calendar.DAY_OF_MONTH)) + " "
                + sprintf(2, cal.get(Calendar.HOUR_OF_DAY)) + ":"
                + sprintf(2, cal.get(Calendar.MINUTE)) + ":"
                + sprintf(2, cal.get(Calendar.SECOND));
        return result;
    }

    /**
     * Left-pads with zeros to the given length but never truncates: sprintf(2, 7) is "07" and
     * sprintf(2, 123) stays "123".
     */
    private static String sprintf(int length, int val) {
        StringBuilder formatbuilder = new StringBuilder();
        formatbuilder.append(val);
        if(formatbuilder.length() > length) {
            return formatbuilder.toString();
        }
        // Zeros are inserted at the front one at a time until the target width is reached. For
        // example, sprintf(4, 5) goes "5", "05", "005", "0005".
        while(formatbuilder.length() < length) {
            formatbuilder.insert(0, "0");
        }
        return formatbuilder.toString();
    }

    public static String getLanguageCode() {
        // Only the language part of the default locale is returned, without the region.
        Locale local = Locale.getDefault();
        return local.getLanguage();
    }

    public static String getLocalDateTime() {
        // This uses the same pattern as getDateWithOffsetOfHour, so it matches that method called
        // with an offset of 0.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date curDate = new Date();
        return format.format(curDate);
    }

    /**
     * Epoch milliseconds do not depend on the time zone, so the GMT calendar gives the same value
     * as any other. The method returns 0 only if an exception occurs.
     */
    public static long getUtcTime() {
        try {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            long currentTime = calendar.getTimeInMillis();
            return currentTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    // formats a number of seconds as HH:mm:ss
    public static String formatSeconds(int time) {
        // Hours do not wrap at 24. For example, 3725 gives "01:02:05" and 90000 gives "25:00:00".
        int hour = time / 3600;
        // Dividing by 60 gives the total minutes, and % 60 removes the full hours. For 3725, 3725
        // / 60 = 62 and 62 % 60 = 2.
        int minute = time / 60 % 60;
        int second = time % 60;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }
}
