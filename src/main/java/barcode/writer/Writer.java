/*
 * The contract for encoding text into a BitMatrix of a given format, size and hints. Failures are
 * reported as WriterException.
 */
package barcode.writer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

public abstract interface Writer
{
  public abstract BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints)
    throws WriterException;
}
