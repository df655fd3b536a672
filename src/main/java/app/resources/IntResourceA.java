/*
 * Exposes one fixed integer resource id as a static constant.
 */
package app.resources;

public final class IntResourceA
{
  public static final int resId;
  
  static
  {
    resId = 2131296982;
  }
}
