/*
 * Holds four fixed int constants that other code can refer to by name; their values run in
 * sequence, each one greater than the one before.
 */
package app.resource;

public final class DrawableIds {
    public static final int firstDrawable = 2130837534;
    public static final int secondDrawable = 2130837535;
    public static final int thirdDrawable = 2130837536;
    public static final int fourthDrawable = 2130837537;
}
