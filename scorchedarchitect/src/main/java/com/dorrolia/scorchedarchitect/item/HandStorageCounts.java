package com.dorrolia.scorchedarchitect.item;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/** Formatting for arbitrarily large Hand Remote Station slot resources. */
public final class HandStorageCounts {
    /**
     * Compacts a non-negative decimal resource count for HUD display. Values
     * beyond the suffix table fall back to scientific notation.
     */
    public static String compact(final String raw) {
        // Negative or non-numeric input gives "". "999" stays "999"; "1234" gives "1.2K" (rounded
        // down); "1000" gives "1K"; 10^18 has 19 digits and gives "1.0e18".
        try {
            final BigInteger n = new BigInteger(raw);
            if (n.signum() < 0) return "";
            final String digits = n.toString();
            final int group = (digits.length() - 1) / 3;
            if (group == 0) return digits;
            final String[] units = {"", "K", "M", "B", "T", "Q"};
            if (group >= units.length) return digits.charAt(0) + "."
                    + digits.charAt(1) + "e" + (digits.length() - 1);
            return new BigDecimal(n).movePointLeft(group * 3).setScale(1,
                    RoundingMode.DOWN).stripTrailingZeros().toPlainString() + units[group];
        } catch (final NumberFormatException e) {
            return "";
        }
    }

    /** Groups a decimal integer with commas without losing large digits. */
    public static String exact(final String raw) {
        // "1234567" gives "1,234,567" and "-1234" gives "-1,234". Non-numeric input is returned
        // unchanged.
        try {
            return new BigInteger(raw).toString().replaceAll(
                    "\\B(?=(\\d{3})+(?!\\d))", ",");
        } catch (final NumberFormatException e) {
            return raw;
        }
    }

    private HandStorageCounts() {}
}
