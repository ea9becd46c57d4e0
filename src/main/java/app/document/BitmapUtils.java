package app.document;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Sizing of the bike, group and profile pictures the app decodes from files and the camera.
 */
public abstract class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /** The longest side a picture is shown with; larger ones are scaled down to it. */
    private static final int MAX_SIDE = 1024;

    /**
     * The largest power of two that keeps both sides of the decoded picture at least
     * reqWidth x reqHeight, from the outWidth/outHeight in options. 1 when those are unknown or the
     * requested size is 0.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The picture scaled down, keeping its aspect ratio, so its longest side is at most 1024 px; a
     * smaller one, or null, comes back as it is.
     */
    public static Bitmap normalizeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= MAX_SIDE) {
            return bitmap;
        }
        float scale = (float) MAX_SIDE / longest;
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
