/*
 * Turns text into a BitMatrix for any of thirteen barcode formats, QR among them, by choosing an
 * encoder for the requested format on each call. The first twelve formats use zxing writers, but
 * CODABAR uses the app's own encoder and PDF_417 uses a writer from another package. Failures from
 * the encoders come back as this package's WriterException. encodeWithoutHints is the same call
 * with no hints.
 */
package barcode.writer;

import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.Code128Writer;
import app.barcode.CodabarEncoder;
import pdf417.Pdf417Writer;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

public final class QRCodeWriter
  implements Writer
{
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints)
    throws WriterException
  {
    // The zxing encoders throw zxing's WriterException; it is handed on as this package's.
    try {
    // Each case builds a new encoder, so no encoder state carries over between calls.
    switch (format)
    {
    default: 
      // A format with no case below fails with an unchecked IllegalArgumentException, which the
      // catch does not wrap.
      throw new IllegalArgumentException("No encoder available for format " + format);
    case QR_CODE: 
      return new com.google.zxing.qrcode.QRCodeWriter().encode(contents, format, width, height, hints);
    case EAN_8: 
      return new EAN8Writer().encode(contents, format, width, height, hints);
    case PDF_417: 
      return new Pdf417Writer().encode(contents, format, width, height, hints);
    case UPC_E: 
      return new UPCEWriter().encode(contents, format, width, height, hints);
    case CODE_128: 
      return new Code128Writer().encode(contents, format, width, height, hints);
    case EAN_13: 
      return new EAN13Writer().encode(contents, format, width, height, hints);
    case ITF: 
      return new ITFWriter().encode(contents, format, width, height, hints);
    case CODABAR: 
      return new CodabarEncoder().encode(contents, format, width, height, hints);
    case UPC_A: 
      return new UPCAWriter().encode(contents, format, width, height, hints);
    case CODE_39: 
      return new Code39Writer().encode(contents, format, width, height, hints);
    case CODE_93: 
      return new Code93Writer().encode(contents, format, width, height, hints);
    case DATA_MATRIX: 
      return new DataMatrixWriter().encode(contents, format, width, height, hints);
    case AZTEC: 
      return new AztecWriter().encode(contents, format, width, height, hints);
    }
    } catch (com.google.zxing.WriterException e) {
      // The zxing exception becomes the cause, so callers need to catch only this package's type.
      throw new WriterException(e);
    }
  }
  
  public BitMatrix encodeWithoutHints(String contents, BarcodeFormat format, int width, int height)
    throws WriterException
  {
    // Passes null, so each encoder runs with no hints at all.
    return encode(contents, format, width, height, null);
  }
}
