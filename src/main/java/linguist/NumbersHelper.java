package linguist;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Number formatting for placeables.
 */
public class NumbersHelper {

    /** The number in s in the default locale's format, or null when s is no number. */
    public static String formatLocaleNumber(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return NumberFormat.getInstance(Locale.getDefault()).format(d);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
