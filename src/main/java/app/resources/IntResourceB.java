/*
 * Exposes one fixed integer resource id as a static constant.
 */
package app.resources;

public final class IntResourceB
{
  public static final int resId;
  
  static
  {
    resId = 2131492976;
  }
}
