/*
 * A base for exceptions that skip stack capture: fillInStackTrace records no frames. inTestRun is
 * true when the surefire test class path property is set.
 */
package barcode.writer;

public abstract class StacklessException
  extends Exception
{
  protected static final StackTraceElement[] NO_STACK_TRACE = new StackTraceElement[0];
  protected static final boolean inTestRun = System.getProperty("surefire.test.class.path") != null;
  
  StacklessException() {}
  
  public final synchronized Throwable fillInStackTrace()
  {
    return null;
  }
}
