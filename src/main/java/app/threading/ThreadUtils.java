/*
 * Reports whether the calling thread runs the main Looper. Its run method does nothing.
 */
package app.threading;

import android.os.Looper;

public class ThreadUtils
  implements Runnable
{
  public static boolean isMainThread()
  {
    Looper looper = Looper.myLooper();
    return looper == Looper.getMainLooper();
  }
  
  public void run() {}
}
