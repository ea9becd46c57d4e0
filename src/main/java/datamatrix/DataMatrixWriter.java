package datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import java.util.Map;

import l3.b_2;

import text.encoding.e_2;
import text.encoding.i_2;
import text.encoding.j_2;
import text.encoding.k_2;
import text.encoding.l_2;

/**
 * This object renders a Data Matrix code as a BitMatrix 2D array of greyscale values.
 */
public final class DataMatrixWriter implements Writer {

    /**
     * Encodes the given contents into a DataMatrix barcode image.
     * 
     * @param contents contents to encode
     * @param format output BarcodeFormat (must be DATA_MATRIX)
     * @param width requested width in pixels
     * @param height requested height in pixels
     * @param hints Additional parameters to supply to the encoder
     * @return BitMatrix representing encoded barcode image
     */
    @Override
    public b_2 encode(String contents,
                                      BarcodeFormat format,
                                      int width,
                                      int height,
                                      Map hints) {
        // Rejected before encodation, so every later step can assume at least one character.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != BarcodeFormat.DATA_MATRIX) {
            throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
        }

        // Zero is allowed: scaleMatrix then falls back to the symbol's own size for that side.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions can't be negative: " + width + 'x' + height);
        }

        // Try to get force shape
        l_2 shape = l_2.FORCE_NONE;
        // Hints may be null or lack the shape key; either way the shape stays FORCE_NONE. A value
        // of another type under that key throws ClassCastException at the cast.
        if (hints != null) {
            l_2 requestedShape = (l_2) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
            if (requestedShape != null) {
                shape = requestedShape;
            }
        }

        //1. step: Data encodation
        String encoded = j_2.b(contents, shape, null, null);

        // The symbol is picked from the length of the already encoded string, so encodation has to
        // run first.
        k_2 symbolInfo = k_2.l(encoded.length(), shape, null, null, true);

        //2. step: ECC generation
        String codewords = i_2.c(encoded, symbolInfo);

        //3. step: Module placement in Matrix
        e_2 placement = new e_2(codewords, symbolInfo.h(), symbolInfo.g());
        // Runs before encodeMatrix reads modules through placement.e(x, y).
        placement.h();

        //4. step: low-level encoding
        return encodeMatrix(placement, symbolInfo, width, height);
    }

    /**
     * Lays out the placed modules of the symbol together with its finder and alignment patterns,
     * then scales the result to the requested size.
     *
     * @param placement The placement of the symbol
     * @param symbolInfo The symbol to be encoded
     * @param width The requested width of the matrix
     * @param height The requested height of the matrix
     * @return the scaled matrix of the complete symbol
     */
    private static b_2 encodeMatrix(final e_2 placement,
                                                      final k_2 symbolInfo,
                                                      final int width,
                                                      final int height) {
        int symbolWidth = symbolInfo.h();
        int symbolHeight = symbolInfo.g();

        // The matrix is sized by j() x i(), not by the data size h() x g(), because the loops
        // below insert extra border rows and columns. matrixX and matrixY therefore run ahead of x
        // and y.
        u3.b_2 matrix = new u3.b_2(symbolInfo.j(), symbolInfo.i());

        int matrixY = 0;

        for (int y = 0; y < symbolHeight; y++) {
            // Fill the top edge with alternate 0 / 1
            int matrixX;
            // A border row is inserted before every block of symbolInfo.e data rows, starting dark
            // at x = 0.
            if ((y % symbolInfo.e) == 0) {
                matrixX = 0;
                for (int x = 0; x < symbolInfo.j(); x++) {
                    matrix.g(matrixX, matrixY, (x % 2) == 0);
                    matrixX++;
                }
                matrixY++;
            }
            matrixX = 0;
            for (int x = 0; x < symbolWidth; x++) {
                //Fill the left edge with full 1
                if ((x % symbolInfo.d) == 0) {
                    matrix.g(matrixX, matrixY, true);
                    matrixX++;
                }
                matrix.g(matrixX, matrixY, placement.e(x, y));
                matrixX++;
                //Fill the right edge with alternate 0 / 1
                if ((x % symbolInfo.d) == (symbolInfo.d - 1)) {
                    matrix.g(matrixX, matrixY, (y % 2) == 0);
                    matrixX++;
                }
            }
            matrixY++;
            //Fill the bottom edge with full 1
            if ((y % symbolInfo.e) == (symbolInfo.e - 1)) {
                matrixX = 0;
                for (int x = 0; x < symbolInfo.j(); x++) {
                    matrix.g(matrixX, matrixY, true);
                    matrixX++;
                }
                matrixY++;
            }
        }

        return scaleMatrix(matrix, width, height);
    }

    private static b_2 scaleMatrix(u3.b_2 matrix, int width, int height) {
        int matrixWidth = matrix.e();
        int matrixHeight = matrix.d();
        int outputWidth = Math.max(width, matrixWidth);
        int outputHeight = Math.max(height, matrixHeight);

        // Integer scale, never below 1, because each output side is at least the matrix side.
        // Example: a 12 x 12 matrix at 50 x 50 gives scale 4 and padding (50 - 48) / 2 = 1.
        int scale = Math.min(outputWidth / matrixWidth, outputHeight / matrixHeight);
        int leftPadding = (outputWidth - (matrixWidth * scale)) / 2;
        int topPadding = (outputHeight - (matrixHeight * scale)) / 2;

        b_2 output;

        // remove padding if requested width and height are too small
        if (height < matrixHeight || width < matrixWidth) {
            leftPadding = 0;
            topPadding = 0;
            output = new b_2(matrixWidth, matrixHeight);
        } else {
            output = new b_2(width, height);
        }

        output.d();

        for (int inputY = 0, outputY = topPadding; inputY < matrixHeight; inputY++, outputY += scale) {
            for (int inputX = 0, outputX = leftPadding; inputX < matrixWidth; inputX++, outputX += scale) {
                // Only dark modules are drawn, each as a scale x scale block at the padded offset.
                if (matrix.b(inputX, inputY) == 1) {
                    output.l(outputX, outputY, scale, scale);
                }
            }
        }
        return output;
    }
}
