package app.threading;

import android.os.Looper;

public class ThreadUtils
  implements Runnable
{
  /**
   * A thread with no looper gets null from myLooper(), so it returns false.
   */
  public static boolean isMainThread()
  {
    Looper localLooper = Looper.myLooper();
    return localLooper == Looper.getMainLooper();
  }
  
  public void run() {}
}
