/*
 * Pairs an integer code with a label; toString returns the label.
 */
package app.core;

public class NamedItem {

    public int code;
    public String label;

    public String toString() {
        return label;
    }
}
