package com.qualaro.android.booket.utilities;

/**
 * Converts a Gregorian date to the Persian (Jalali) calendar with the 33-year arithmetic rule.
 */
public class PersianDate {

    /**
     * Days before each month in a common year. The leap day is counted separately through
     * leapYear.
     */
    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    private int year;
    private int month;
    private int day;

    /**
     * Takes a Gregorian date with a 1-based month.
     */
    public void setDate(int gYear, int gMonth, int gDay) {
        // Leap days are counted up to the given date: the current year's only once February ends.
        int leapYear = (gMonth > 2) ? (gYear + 1) : gYear;
        // gMonth outside 1–12 throws ArrayIndexOutOfBoundsException.
        int days = 355666 + (365 * gYear) + ((leapYear + 3) / 4) - ((leapYear + 99) / 100)
                + ((leapYear + 399) / 400) + gDay + DAYS_BEFORE_MONTH[gMonth - 1];

        // 12053 days make one 33-year cycle (33 × 365 + 8 leap days), and 1461 days make a
        // four-year block (4 × 365 + 1).
        int jYear = -1595 + (33 * (days / 12053));
        days %= 12053;
        jYear += 4 * (days / 1461);
        days %= 1461;
        // The block's first year has 366 days (0–365), hence the minus one for later years.
        // Example: 400 gives year +1 with day index 34.
        if (days > 365) {
            jYear += (days - 1) / 365;
            days = (days - 1) % 365;
        }

        // The first six months have 31 days, the next six 30 (29 in a common year's last month).
        if (days < 186) {
            // days is 0-based within the year; 186 = 6 × 31. Example: 200 gives month 7, day 15.
            month = 1 + days / 31;
            day = 1 + days % 31;
        } else {
            month = 7 + (days - 186) / 30;
            day = 1 + (days - 186) % 30;
        }
        year = jYear;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
