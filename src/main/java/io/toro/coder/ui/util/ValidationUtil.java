package io.toro.coder.ui.util;

/**
 * Field checks that answer an error message, or null when the value is valid.
 */
public final class ValidationUtil {

    private ValidationUtil() {
    }

    /**
     * Checks that the length of the value (null counts as empty) lies within minLength and
     * maxLength, both inclusive.
     */
    public static String validateString(String value, int minLength, int maxLength) {
        int length = value == null ? 0 : value.length();
        if (length < minLength) {
            return length == 0 ? "Cannot be blank" : "Minimum length is " + minLength;
        }
        return length > maxLength ? "Maximum length is " + maxLength : null;
    }
}
