package com.gallavia.platform.tools;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import com.gallavia.platform.R;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Strings {
	/**
	 * Case-insensitive and anchored, so find() must match the whole string. The last label must be
	 * 2 to 6 letters.
	 */
	private static final Pattern VALID_EMAIL_ADDRESS_REGEX = 
		    Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
	private static final Pattern VALID_PASSWORD_REGEX =
			Pattern.compile("^[ -~\u00c7-\u00dc\u00a3\u00bf-\u00e0\u00a1-\u00bb]{4,9}(?!\\t)[^ ]$", Pattern.CASE_INSENSITIVE);
	/**
	 * Because of "*" this pattern also matches an empty string. matches() in isPseudo needs the
	 * whole input; find() in getValidPseudo takes the first run.
	 */
	private static final Pattern VALID_PSEUDO_REGEX =
			Pattern.compile("[a-zA-Z0-9_-]*", Pattern.CASE_INSENSITIVE);

	/*
	 * Capitalize a string (first letter is upper case)
	 */
	public static String capitalize(String retour) {
        // null is returned as null, and an empty string as empty.
        if (null == retour) {
            retour = null;
        } else if (!retour.isEmpty()) {
            String firstLetter = retour.substring(0, 1);
            // Uses the default locale, e.g. "hello" becomes "Hello".
            firstLetter = firstLetter.toUpperCase(Locale.getDefault());
            if (retour.length() == 1) {
                retour = firstLetter;
            } else {
                retour = firstLetter +
                        retour.substring(1);
            }
        }
        return retour;
	}


    /**
     * Get a relative date (for instance : "Today", "Tomorrow", "In 3 days", "Yesterday" if in the past, etc...)
     * @param context          Context
     * @param timeInMilis      Date to transform
     * @param nbDaysMaxForText Max number of days where the method uses "Today", "Tomorrow", etc... wording
     * @return Relative date string
     */
	public static String getRelativeDate(Context context, long timeInMilis, int nbDaysMaxForText) {
		// First calendar : current date
        GregorianCalendar today = new GregorianCalendar();
        DateTools.setTime(today, 0, 0);

        // Second calendar : date to display
        GregorianCalendar date = new GregorianCalendar();
        date.setTimeInMillis(timeInMilis);
        DateTools.setTime(date, 0, 0);

        // The difference in day is rounded to nearest integer
        long diff = date.getTimeInMillis() - today.getTimeInMillis();
        // Integer division truncates toward zero for negatives too, e.g. minus 25 hours gives
        // minus 1 day with a minus 1 hour remainder.
        long diffInDays = diff / DateUtils.DAY_IN_MILLIS;

        // Adding one day if the difference is superior to half a day
        diff -= diffInDays * DateUtils.DAY_IN_MILLIS;
        // Rounds days that are not exactly 24 hours. A 23-hour gap gives 0 whole days and a
        // 23-hour remainder, which rounds to 1.
        if (diff > DateUtils.DAY_IN_MILLIS / 2) {
            diffInDays++;
        } else if (diff < -DateUtils.DAY_IN_MILLIS / 2) {
            diffInDays--;
        }

        // Calculate the text to display
        String dateText;
        if (diffInDays == 0) {
            dateText = context.getString(R.string.relativedate_today);
        } else if (diffInDays == 1) {
        	dateText = context.getString(R.string.relativedate_tomorrow);
        } else if (diffInDays == -1) {
            dateText = context.getString(R.string.relativedate_yesterday);
        } else if (Math.abs(diffInDays) > nbDaysMaxForText) {
            dateText = DateUtils.formatDateTime(context, timeInMilis, DateUtils.FORMAT_SHOW_DATE);
        } else {
            if (diffInDays > 0) {
                String formatString = context.getResources().getQuantityString(R.plurals.relativedate_inxdays,
                        Long.valueOf(diffInDays).intValue());
                dateText = String.format(formatString, diffInDays);
            } else {
                String formatString = context.getResources().getQuantityString(R.plurals.relativedate_xdaysago,
                        Long.valueOf(diffInDays).intValue());
                // Negated so the text shows a positive count, e.g. minus 3 days gives 3.
                dateText = String.format(formatString, -diffInDays);
            }
        }

        return dateText;
	}

    /**
     * Null safe string equality comparison
     * @param str1 First string to compare
     * @param str2 Second string to compare
     * @return If the two strings are equals (null-safe)
     */
    public static boolean equals(String str1, String str2) {
        // Two nulls count as equal, while null and any string do not.
        if (str1 == null) {
            return str2 == null;
        } else if (str2 == null) {
            return false;
        }

        return str1.equals(str2);
    }

    /**
     * Check if a string is an e-mail address
     * @param email email to validate
     * @return true if email is valid
     */
    public static boolean isEmail(String email) {
        // email must not be null, since Pattern.matcher throws on null.
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(email);
        return matcher.find();
    }

    /**
     * Check if a string is a valid password
     * @param password password to validate
     * @return list of error messages, or null if password is valid
     */
    @Nullable
    public static ArrayList<String> isPassword(Context context, String password) {
        ArrayList<String> errorList = new ArrayList<String>();

        // Length
        if (password.length() < 8 || password.length() > 15) {
            errorList.add(String.format(context.getString(R.string.subscription_password_length), 8, 15));
        }
        // Maj / min
        if (!hasLowerAndUpperCase(password)) {
            errorList.add(context.getString(R.string.subscription_password_case));
        }
        // Numeric
        if (!hasNumeric(password)) {
            errorList.add(context.getString(R.string.subscription_password_numeric));
        }
        // Special
        if (!hasSpecial(password)) {
            errorList.add(context.getString(R.string.subscription_password_special));
        }
        // Returns null, not an empty list, when every rule passes.
        return (errorList.size() > 0 ? errorList : null);
    }

    /**
    Function to check  lower case
    */
    public static boolean hasLowerCase(String str) {
        Pattern pattern = Pattern.compile("\\p{javaLowerCase}+");
        Matcher matcher =  pattern.matcher(str);
        return matcher.find();
    }

    /**
    Function to check  upper case
    */
    public static boolean hasUpperCase(String str) {
        Pattern pattern = Pattern.compile("\\p{javaUpperCase}+");
        Matcher matcher =  pattern.matcher(str);
        return matcher.find();
    }

    public static boolean hasLowerAndUpperCase(String str) {
        return hasLowerCase(str) && hasUpperCase(str);
    }

    /**
    Function to check  numeric
    */
    public static boolean hasNumeric(String str) {
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher =  pattern.matcher(str);
        return matcher.find();
    }

    /**
    Function to check  special characters
    */
    public static boolean hasSpecial(String str) {
        String special = "@#&\"'()?!.,;:/=+-_*$";
        // \Q...\E quotes the set, so "-" and the other characters count literally, e.g. "a-b" has
        // a special character.
        Pattern pattern = Pattern.compile("[\\Q"+special+"\\E]+");
        Matcher matcher =  pattern.matcher(str);
        return matcher.find();
    }

    /**
     * Check if a string is a correct pseudo
     * @param pseudo pseudo to validate
     * @return String error if pseudo is not valid
     */
    public static String isPseudo(Context context, String pseudo) {
    	String error = null;
    	
    	// Length
    	if (pseudo.length() < 3 || pseudo.length() > 15) {
    		error = context.getString(R.string.subscription_pseudo_length);
        } else {
            // Reg ex
            Matcher matcher = VALID_PSEUDO_REGEX.matcher(pseudo);
            if (!matcher.matches()) {
            	error = context.getString(R.string.subscription_pseudo_invalid);
            }
        }

        return error;
    }

    /**
     * Return the valid part of a string in respect with VALID_PSEUDO_REGEX
     * @param input input
     * @return String pseudo
     */
    public static String getValidPseudo(String input) {
    	if (input == null) {
    		return null;
    	}
    	
    	// Reg ex
    	Matcher matcher = VALID_PSEUDO_REGEX.matcher(input);
    	
    	String retour = "";
    	// With "*", find() can return an empty first match: "!abc" gives "" and "ab c" gives "ab".
    	if (matcher.find()) {
        	retour = matcher.group();
    	}
    	
    	if (retour.length() > 15) {
    		retour = retour.substring(0, 15);
    	}
    	
    	return retour;
    }
    
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Values below one unit, including negatives, are returned as a plain byte count.
        if (bytes < unit) return bytes + " B";
        // exp picks the prefix, e.g. 1536 with si false gives exp 1, printed as "1.5 KiB". The
        // format uses the default locale's decimal separator.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
