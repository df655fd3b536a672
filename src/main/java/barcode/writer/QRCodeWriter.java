package barcode.writer;

import app.barcode.Ean13Encoder;
import app.barcode.Ean8Encoder;
import app.barcode.ItfEncoder;
import app.barcode.UpcAEncoder;
import app.barcode.UpcEEncoder;
import app.barcode.Code39Encoder;
import app.barcode.Code93Encoder;
import app.barcode.Code128Encoder;
import app.barcode.CodabarEncoder;
import qrcode.QrCodeEncoder;
import pdf417.Pdf417Encoder;
import datamatrix.DataMatrixEncoder;
import aztec.AztecEncoder;
import matrix.BitMatrix;

import java.util.Map;

/**
 * Chooses an encoder for the requested format and passes every argument through unchanged.
 */
public final class QRCodeWriter
  implements Writer
{
  /**
   * Each call builds a new encoder, so no encoder state is shared between calls. A format without
   * a case here throws the unchecked IllegalArgumentException, not WriterException.
   */
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints)
    throws WriterException
  {
    switch (format)
    {
    default: 
      throw new IllegalArgumentException("No encoder available for format " + format);
    case QR_CODE: 
      return new QrCodeEncoder().encode(contents, format, width, height, hints);
    case EAN_8: 
      return new Ean8Encoder().encode(contents, format, width, height, hints);
    case PDF_417: 
      return new Pdf417Encoder().encode(contents, format, width, height, hints);
    case UPC_E: 
      return new UpcEEncoder().encode(contents, format, width, height, hints);
    case CODE_128: 
      return new Code128Encoder().encode(contents, format, width, height, hints);
    case EAN_13: 
      return new Ean13Encoder().encode(contents, format, width, height, hints);
    case ITF: 
      return new ItfEncoder().encode(contents, format, width, height, hints);
    case CODABAR: 
      return new CodabarEncoder().encode(contents, format, width, height, hints);
    case UPC_A: 
      return new UpcAEncoder().encode(contents, format, width, height, hints);
    case CODE_39: 
      return new Code39Encoder().encode(contents, format, width, height, hints);
    case CODE_93: 
      return new Code93Encoder().encode(contents, format, width, height, hints);
    case DATA_MATRIX: 
      return new DataMatrixEncoder().encode(contents, format, width, height, hints);
    case AZTEC: 
      return new AztecEncoder().encode(contents, format, width, height, hints);
    }
  }
  
  public BitMatrix encodeWithoutHints(String contents, BarcodeFormat format, int width, int height)
    throws WriterException
  {
    // Passes null hints, so every encoder reached from encode must accept a null map.
    return encode(contents, format, width, height, null);
  }
}
