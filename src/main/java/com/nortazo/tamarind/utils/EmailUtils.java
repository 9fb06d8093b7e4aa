/*
 * Derives display text from the part of an email before the @, returning NO_NAME if anything
 * throws.
 */
package com.nortazo.tamarind.utils;

public final class EmailUtils {
    public static final String NO_NAME = "No Name";

    public static String maskEmail(String email) {
        try {
            String myStr = email.replaceAll("(?<=.{3}).(?=.*@)", "*");
            String[] split1 = myStr.split("@");
            return split1[0];
        } catch (Exception ignored) {
        }
        return NO_NAME;
    }

    public static String getSubject(String email) {
        try {
            String[] split1 = email.split("@");
            return split1[0];
        } catch (Exception ignored) {
        }
        return NO_NAME;
    }

}
