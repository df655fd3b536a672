/*
 * Memoizes theme color lookups per attribute id in a static map and resolves misses through
 * ThemeHelper.resolveThemeColor. A failed lookup's 0 is cached too, until clearCache runs;
 * reapplyTheme calls it after a theme switch.
 */
package app.download;

import java.util.HashMap;

public class ThemeColorCache {
    private static HashMap<Integer, Integer> colorCache = new HashMap<Integer, Integer>();

    public static void clearCache() {
        colorCache.clear();
    }

    public static int getCachedThemeColor(int colorId) {
        Integer color = colorCache.get(colorId);
        if (color != null) return color;

        int resolved = ThemeHelper.resolveThemeColor(colorId);
        colorCache.put(colorId, resolved);
        return resolved;
    }

    public static int getTextColor() {
        return getCachedThemeColor(android.R.attr.textColor);
    }
}
