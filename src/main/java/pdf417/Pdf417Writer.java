/*
 * Renders text as a PDF417 barcode bitmap. encode rejects every other format, builds a fresh
 * PDF417 encoder for each call and applies the hints to it, keeping margin and error correction
 * level as locals. encodeToMatrix then generates the symbol and takes a base rendering with row
 * height 4. It rotates that rendering when its orientation differs from the requested area, picks
 * the largest whole scale that fits, and re-renders at that scale. toBitMatrix finally copies the
 * cells into a BitMatrix padded by the margin on every side.
 */
package pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import barcode.writer.Writer;
import barcode.writer.WriterException;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import java.nio.charset.Charset;
import java.util.Map;

public final class Pdf417Writer implements Writer {

    /**
     * The output is margin*2 wider and taller than the input, e.g. a 10x8 input with margin 30
     * gives 70x68. Only cells equal to 1 are copied, and the input needs at least one row because
     * its width is read from input[0].
     */
    private static BitMatrix toBitMatrix(byte[][] input, int margin) {
        int inputWidth = input[0].length;
        int inputHeight = input.length;
        BitMatrix output = new BitMatrix(inputWidth + margin * 2, inputHeight + margin * 2);
        output.clear();
        // input rows are written from the bottom of the output upwards, inside the margin
        int yOutput = output.getHeight() - margin - 1;
        for (int yInput = 0; yInput < inputHeight; yInput++) {
            byte[] inputY = input[yInput];
            for (int xInput = 0; xInput < inputWidth; xInput++) {
                if (inputY[xInput] == 1) {
                    output.set(xInput + margin, yOutput);
                }
            }
            yOutput--;
        }
        return output;
    }

    private static BitMatrix encodeToMatrix(PDF417 encoder,
                                            String contents, int errorCorrectionLevel,
                                            int width, int height, int margin) throws WriterException {
        try {
            encoder.generateBarcodeLogic(contents, errorCorrectionLevel);
        } catch (com.google.zxing.WriterException e) {
            throw new WriterException(e);
        }

        int ROWHEIGHT = 4;
        byte[][] originalScale = encoder.getBarcodeMatrix().getScaledMatrix(1, ROWHEIGHT);
        boolean rotated = false;
        // Rotates when exactly one of "request is taller than wide" and "matrix is taller than
        // wide" holds. E.g. a 200x400 request with a 100-wide, 40-tall matrix gives true != false,
        // so the matrix is turned; a square request counts as wide.
        if ((height > width) != (originalScale[0].length < originalScale.length)) {
            originalScale = rotateMatrix(originalScale);
            rotated = true;
        }

        // Integer division: after the rotation above, a 40-wide, 100-tall matrix in 200x400 gives
        // scaleX 5 and scaleY 4, so scale is 4. A request smaller than the matrix gives 0, and the
        // unscaled matrix is returned even though it is larger than asked.
        int scaleX = width / originalScale[0].length;
        int scaleY = height / originalScale.length;

        int scale = scaleX < scaleY ? scaleX : scaleY;

        if (scale > 1) {
            // This is re-rendered from the encoder rather than from the rotated copy, so the same
            // rotation has to be applied again.
            byte[][] scaledMatrix = encoder.getBarcodeMatrix().getScaledMatrix(scale, ROWHEIGHT * scale);
            if (rotated) {
                scaledMatrix = rotateMatrix(scaledMatrix);
            }
            return toBitMatrix(scaledMatrix, margin);
        }
        return toBitMatrix(originalScale, margin);
    }

    /**
     * Turns the matrix a quarter turn clockwise: cell [i][j] moves to [j][rows-1-i]. In a 2x3
     * input the top-right cell [0][2] lands at [2][1], the right end of the new bottom row.
     */
    private static byte[][] rotateMatrix(byte[][] original) {
        int sourceWidth = original[0].length;
        int sourceHeight = original.length;
        byte[][] result = new byte[sourceWidth][sourceHeight];
        for (int i = 0; i < original.length; i++) {
            int newX = original.length - i - 1;
            for (int j = 0; j < original[0].length; j++) {
                int newY = j;
                result[newY][newX] = original[i][j];
            }
        }
        return result;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
                            Map<EncodeHintType, ?> hints) throws WriterException {
        if (format != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }
        PDF417 encoder = new PDF417();

        // These defaults are used when hints is null or lacks the key.
        int margin = 30;
        int errorCorrectionLevel = 2;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.PDF417_COMPACT))
                encoder.setCompact(Boolean.valueOf(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
            if (hints.containsKey(EncodeHintType.PDF417_COMPACTION))
                encoder.setCompaction(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
            if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                // This hint must hold a Dimensions object itself; anything else fails the cast.
                Dimensions dimensions = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
                encoder.setDimensions(dimensions.getMaxCols(),
                        dimensions.getMinCols(),
                        dimensions.getMaxRows(),
                        dimensions.getMinRows());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                // Non-numeric text here or for the level throws NumberFormatException, and an
                // unknown charset name throws from Charset.forName.
                margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                errorCorrectionLevel = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                encoder.setEncoding(Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString()));
            }
        }

        return encodeToMatrix(encoder, contents, errorCorrectionLevel, width, height, margin);
    }

}
