package app.util;

/**
 * Text helpers: Russian plural forms, dotted version numbers, joined parts.
 */
public class AddressFormat {

    /** The Russian form for n: 1, 21 → one; 2-4, 22-24 → few; else many (11-14 too). */
    public static String pluralize(int n, String one, String few, String many) {
        int tens = Math.abs(n) % 100;
        int units = tens % 10;
        if (tens >= 11 && tens <= 14)
            return many;
        if (units == 1)
            return one;
        return units >= 2 && units <= 4 ? few : many;
    }

    /** The same with the three forms in one array, e.g. DriverState.bashWordForms. */
    public static String pluralize(int n, String[] forms) {
        return pluralize(n, forms[0], forms[1], forms[2]);
    }

    /**
     * Compares dotted numbers part by part ("7.0.0.2273" < "7.0.0.10000"); a missing or empty
     * version is the oldest, a missing part counts as 0 and a non-numeric one as 0.
     */
    public static int compareVersions(String a, String b) {
        if (a == null || a.isEmpty())
            return b == null || b.isEmpty() ? 0 : -1;
        if (b == null || b.isEmpty())
            return 1;
        String[] pa = a.trim().split("\\."), pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int cmp = Long.compare(number(pa, i), number(pb, i));
            if (cmp != 0)
                return cmp;
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String appendWithSeparator(String text, String item, String separator) {
        return text == null || text.isEmpty() ? item : text + separator + item;
    }

    /** Joins the parts that are not empty. */
    public static String format(String first, String second, String separator) {
        boolean hasFirst = first != null && !first.isEmpty(), hasSecond = second != null && !second.isEmpty();
        if (hasFirst && hasSecond)
            return first + separator + second;
        return hasFirst ? first : hasSecond ? second : "";
    }

    /** 1 for a building number written after a slash ("12/3"), 0 for a letter ("12А"). */
    public static int getLetterType(String houseLetter) {
        return houseLetter != null && houseLetter.matches("\\d+") ? 1 : 0;
    }
}
