/*
 * Checks a message length against optional bounds, where null means no bound. The EditText
 * overload shows a centered short toast for the first broken rule. It then returns the verdict of
 * the String overload, which checks the same rules without any UI.
 */
package com.gallavia.platform.tools;

import android.content.Context;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import com.gallavia.platform.R;

public class EditTextTools {

    public static boolean checkMessageLength(Context context, EditText editTextToCheck, Integer minLength, Integer maxLength) {
        String messageBody = editTextToCheck.getText().toString();
        // Emptiness is tested before the minimum so an empty field gets the no-message text; any
        // non-null minLength, even 0, rejects an empty message.
        if (minLength != null && messageBody.length() == 0) {
            toast(context, R.string.sub_desc_nomessage);
        } else if (minLength != null && messageBody.length() < minLength) {
            // E.g. minLength 10 with 7 characters gives 3, used both as the plural quantity and as
            // the format argument.
            int missingCharacterCount = (minLength - messageBody.length());
            String message = context.getResources().getQuantityString(R.plurals.sub_desc_tooshort, missingCharacterCount);
            String fullMessage = String.format(message, missingCharacterCount);

            toast(context, fullMessage);
        } else if (maxLength != null && messageBody.length() > maxLength) {
            int extraCharacterCount = messageBody.length() - maxLength;
            String message = context.getResources().getQuantityString(R.plurals.sub_desc_toolong, extraCharacterCount);
            String fullMessage = String.format(message, extraCharacterCount);

            toast(context, fullMessage);
        }

        return checkMessageLength(messageBody, minLength, maxLength);
    }

    /**
     * True only when all three rules hold; null bounds skip their rules, so two null bounds accept
     * anything, even an empty string.
     */
    public static boolean checkMessageLength(String messageBody, Integer minLength, Integer maxLength) {
        return (((minLength == null || messageBody.length() != 0) &&
                    (minLength == null || messageBody.length() >= minLength) &&
                    (maxLength == null || messageBody.length() <= maxLength)));
    }

    // Private method
    private static void toast(Context context, int resId) {
        String stringId = context.getString(resId);
        toast(context, stringId);
    }
    private static void toast(Context context, String stringId) {
        Toast toast = Toast.makeText(context, stringId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }
}
