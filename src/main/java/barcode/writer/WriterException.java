/*
 * A checked exception for encoding failures, built empty, from a message or around a cause.
 */
package barcode.writer;

public final class WriterException
  extends Exception
{
  public WriterException() {}
  
  public WriterException(String message)
  {
    super(message);
  }
  
  public WriterException(Throwable cause)
  {
    super(cause);
  }
}
