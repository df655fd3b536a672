/*
 * Supplies one shared exception with an empty stack trace. During a test run, when inTestRun is
 * set, it creates a fresh instance on each call instead.
 */
package barcode.writer;

public final class PreallocatedException
  extends StacklessException
{
  private static final PreallocatedException INSTANCE;
  
  static
  {
    INSTANCE = new PreallocatedException();
    INSTANCE.setStackTrace(NO_STACK_TRACE);
  }
  
  private PreallocatedException() {}
  
  public static PreallocatedException getInstance()
  {
    if (StacklessException.inTestRun) {
      return new PreallocatedException();
    }
    return INSTANCE;
  }
}
