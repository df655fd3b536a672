/*
 * Holds a level, default 1, and a scale factor, default 1.0.
 */
package app.net;

public class DisplaySettings {
	public int level = 1;

	public float factor = 1.0f;
}
