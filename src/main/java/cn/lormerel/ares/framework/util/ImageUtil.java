/*
 * Loads pictures scaled down by a power-of-two sample size, and checks a file's first bytes for
 * the GIF signature.
 */
package cn.lormerel.ares.framework.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

    /**
     * Decodes the picture at {@code path} subsampled so that it is not much larger than
     * {@code reqWidth} x {@code reqHeight}.
     */
    public static Bitmap decodeScaleImage(String path, float reqWidth, float reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            // Doubles while the next halving still meets both bounds: 4000x3000 for 1000x700 gives
            // 2, then 4 (1000x750), and stops before 8 because 500 < 1000.
            while (options.outWidth / (sampleSize * 2) >= reqWidth
                    && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }
        // This must be cleared, or the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Whether the file starts with the GIF signature "GIF8".
     */
    public static boolean isGIF(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] header = new byte[4];
            // A file shorter than four bytes fails the count check.
            return in.read(header) == 4 && header[0] == 'G' && header[1] == 'I' && header[2] == 'F' && header[3] == '8';
        } catch (IOException e) {
            // A missing file lands here as FileNotFoundException.
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
