/*
 * Caches tinted drawables and color filters in static maps, so repeated requests for the same
 * drawable and color return one shared instance. clearCaches empties both maps, and reapplyTheme
 * calls it when the theme changes.
 */
package app.download;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import app.base.AppContext;

import java.util.HashMap;

public class DrawableCache {
    private static HashMap<Integer, Drawable> drawableMap = new HashMap<Integer, Drawable>();
    private static HashMap<Integer, PorterDuffColorFilter> filterMap = new HashMap<Integer, PorterDuffColorFilter>();

    public static void clearCaches() {
        drawableMap.clear();
        filterMap.clear();
    }

    private static int computeKey(int drawableId, int color) {
        // Combines both ids into one int key: id 2 and color 5 give (31+2)*31+5 = 1028. The
        // arithmetic wraps on overflow.
        int hash = 31 + drawableId;
        hash = 31 * hash + color;
        return hash;
    }

    public static Drawable getTintedDrawable(int drawableId, int color) {
        int key = computeKey(drawableId, color);
        Drawable d = drawableMap.get(key);
        if (d != null) return d;

        Context context = AppContext.get();
        // mutate() gives this drawable its own state, so setting the filter does not tint other
        // users of the same resource.
        d = AppCompatResources.getDrawable(context, drawableId).mutate();
        d.setColorFilter(getColorFilter(color));
        drawableMap.put(key, d);
        return d;
    }

    public static PorterDuffColorFilter getColorFilter(int color) {
        PorterDuffColorFilter result = filterMap.get(color);
        if (result == null) {
            // SRC_IN keeps the drawable's alpha shape and replaces its pixels with the given
            // color.
            result = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            filterMap.put(color, result);
        }
        return result;
    }

}
