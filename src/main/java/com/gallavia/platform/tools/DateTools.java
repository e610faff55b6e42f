/*
 * Calendar helpers: setTime moves a date in place to an exact hour and minute of its day, and
 * getAge counts full years from a birth date to now.
 */
package com.gallavia.platform.tools;

import java.util.Calendar;

public class DateTools {

    public static void setTime(Calendar date, int hours, int minutes) {
        date.set(Calendar.HOUR_OF_DAY, hours);
        date.set(Calendar.MINUTE, minutes);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
    }

    public static int getAge(Calendar dateOfBirth){
        int age = 0;
        Calendar today = Calendar.getInstance();

        age = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);
        // A year is subtracted when this year's birthday is still ahead: if the birth date is day
        // 15 of a month and today is day 10 of the same month 34 years later, the result is 33.
        if (today.get(Calendar.MONTH) < dateOfBirth.get(Calendar.MONTH)){
            age = age - 1;
        } else if (today.get(Calendar.MONTH) == dateOfBirth.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < dateOfBirth.get(Calendar.DAY_OF_MONTH)){
            age = age - 1;
        }

        return age;
    }
}
