package com.teltavik.gem.libraries;

import android.telephony.PhoneNumberUtils;

public class NumberTools {

    /**
     * Keeps what a number needs to be dialled or texted: digits, '+', '*', '#' and the dialling
     * pause characters. Spaces, dashes, dots and brackets are dropped; null stays null.
     */
    public static String cleanNumber(String number) {
        // Only separators are removed; the number is neither validated nor formatted.
        return PhoneNumberUtils.stripSeparators(number);
    }
}
