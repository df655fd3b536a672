/*
 * Holds three fixed int constants that other code can refer to by name.
 */
package app.resource;

public final class ViewIds {

    public static final int firstView = 2131361794;
    public static final int secondView = 2131361830;
    public static final int thirdView = 2131361842;
}
