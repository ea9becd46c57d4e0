/*
 * Runs as a one-shot activity: onCreate reads the crop and size options from the launching intent
 * into fields, then opens the camera or the gallery for a result. onActivityResult hands the
 * returned picture to a worker thread, which decodes it, crops it, scales it, writes it to the
 * cache, and goes back to the UI thread to set the result and finish. The option fields are
 * written only in onCreate and only read afterwards, so the worker thread sees settled values.
 * Every failure path ends in cancel.
 */
package my.com.valletra.fobobike2.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import my.com.valletra.fobobike2.R;

/**
 * Takes a picture with the camera (option 0) or picks one from the gallery (option 1), crops it
 * to the requested aspect ratio and caps its size, then returns it as a file Uri under the
 * "path" extra with RESULT_OK. A cancelled or failed pick returns RESULT_CANCELED.
 */
public class ImagePickerActivity extends AppCompatActivity {

    private static final String TAG = "ImagePickerActivity";

    /**
     * Callers must use these exact keys, including the capital Y in "aspect_ratio_Y", or their
     * values are ignored and the defaults below apply.
     */
    private static final String INTENT_IMAGE_PICKER_OPTION = "image_picker_option";
    private static final String INTENT_ASPECT_RATIO_X = "aspect_ratio_x";
    private static final String INTENT_ASPECT_RATIO_Y = "aspect_ratio_Y";
    private static final String INTENT_LOCK_ASPECT_RATIO = "lock_aspect_ratio";
    private static final String INTENT_SET_BITMAP_MAX_WIDTH_HEIGHT = "set_bitmap_max_width_height";
    private static final String INTENT_BITMAP_MAX_WIDTH = "max_width";
    private static final String INTENT_BITMAP_MAX_HEIGHT = "max_height";

    /**
     * These request codes double as the values of the image_picker_option extra: 0 opens the
     * camera and 1 opens the gallery.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 0;
    private static final int REQUEST_GALLERY_IMAGE = 1;

    /**
     * The choice made in showImagePickerOptions.
     */
    public interface ImagePickerCallback {
        void onCameraSelected();

        void onGallerySelected();
    }

    /**
     * Defaults used when an extra is missing. onCreate reads the extras again after a recreation,
     * so the result that arrives later sees the same settings.
     */
    private boolean lockAspectRatio = false;
    private boolean setBitmapMaxWidthHeight = false;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private int bitmapMaxWidth = 1000;
    private int bitmapMaxHeight = 1000;

    /**
     * Asks whether to take a picture or to pick one from the gallery; the callers then start this
     * activity with the matching option.
     */
    public static void showImagePickerOptions(Context context, final ImagePickerCallback listener) {
        String[] choices = {context.getString(R.string.image_picker_camera), context.getString(R.string.image_picker_gallery)};
        new AlertDialog.Builder(context)
                .setTitle(R.string.image_picker_title)
                .setItems(choices, (dialog, which) -> {
                    if (which == 0) {
                        listener.onCameraSelected();
                    } else {
                        listener.onGallerySelected();
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);

        Intent intent = getIntent();
        lockAspectRatio = intent.getBooleanExtra(INTENT_LOCK_ASPECT_RATIO, false);
        aspectRatioX = intent.getIntExtra(INTENT_ASPECT_RATIO_X, aspectRatioX);
        aspectRatioY = intent.getIntExtra(INTENT_ASPECT_RATIO_Y, aspectRatioY);
        setBitmapMaxWidthHeight = intent.getBooleanExtra(INTENT_SET_BITMAP_MAX_WIDTH_HEIGHT, false);
        bitmapMaxWidth = intent.getIntExtra(INTENT_BITMAP_MAX_WIDTH, bitmapMaxWidth);
        bitmapMaxHeight = intent.getIntExtra(INTENT_BITMAP_MAX_HEIGHT, bitmapMaxHeight);

        // After a recreation the camera or gallery is already open; its result still arrives.
        if (savedInstanceState != null) {
            return;
        }
        // A missing extra gives -1, which falls through to the cancel branch.
        int option = intent.getIntExtra(INTENT_IMAGE_PICKER_OPTION, -1);
        if (option == REQUEST_IMAGE_CAPTURE) {
            startPicker(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
        } else if (option == REQUEST_GALLERY_IMAGE) {
            startPicker(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY_IMAGE);
        } else {
            Log.e(TAG, "onCreate: unknown image_picker_option " + option);
            cancel();
        }
    }

    /**
     * The camera returns its picture as the small bitmap in the "data" extra, so no file has to be
     * shared with it.
     */
    private void startPicker(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e(TAG, "startPicker: " + e.getMessage());
            cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This covers the user backing out, and also any result that comes back without an intent.
        // A camera result without the "data" extra fails later, when the bitmap is null.
        if (resultCode != RESULT_OK || data == null) {
            cancel();
            return;
        }
        // Decoding, scaling and the file write run off the main thread. The UI work is sent back
        // through runOnUiThread.
        new Thread(() -> {
            Uri result = null;
            try {
                Bitmap bitmap;
                if (requestCode == REQUEST_IMAGE_CAPTURE) {
                    // getExtras is checked first so a bare result intent yields a null bitmap, not
                    // an exception.
                    bitmap = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
                } else {
                    bitmap = decodePicked(data.getData());
                }
                if (bitmap != null) {
                    // The crop runs before the scale, so the size cap applies to the cropped
                    // shape. For a 1000 x 1600 picture at 9:16 with a 1000 x 1000 cap, the crop
                    // gives 900 x 1600 and the scale of 0.625 gives 563 x 1000.
                    result = saveBitmap(scaleToMax(cropToAspectRatio(bitmap)));
                }
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "onActivityResult: " + e.getMessage());
            }
            final Uri path = result;
            runOnUiThread(() -> {
                if (path == null) {
                    cancel();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("path", path);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }).start();
    }

    /**
     * Decodes the gallery picture, sampled down toward the size cap when one is set, and turned
     * upright by its EXIF orientation.
     */
    private Bitmap decodePicked(Uri uri) throws IOException {
        if (uri == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels. Each pass reopens the
        // Uri because the previous stream has been consumed.
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        if (setBitmapMaxWidthHeight) {
            // The sample size doubles only while both halved sides still reach the cap, so the
            // decoded picture stays at least as large as the cap and scaleToMax does the exact
            // fit. For 4000 x 3000 with a 1000 x 1000 cap, size 2 passes because 2000 and 1500
            // both reach 1000. Size 4 fails because 750 is below 1000, so the decode is about 2000
            // x 1500.
            while (options.outWidth / (options.inSampleSize * 2) >= bitmapMaxWidth
                    && options.outHeight / (options.inSampleSize * 2) >= bitmapMaxHeight) {
                options.inSampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // ExifInterface gained its InputStream constructor only in API 24, so on older devices the
        // picture is returned unrotated.
        if (bitmap == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return bitmap;
        }
        int degrees;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // A missing tag reads as normal. Mirrored orientations fall to the default and are not
            // rotated.
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
            }
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Rotating with filtering creates a new bitmap whose width and height swap for 90 and 270
        // degrees.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * With lock_aspect_ratio, keeps the largest centred part whose width to height is
     * aspect_ratio_x to aspect_ratio_Y (9 to 16 keeps a 900 x 1600 part of a 1000 x 1600 picture).
     */
    private Bitmap cropToAspectRatio(Bitmap bitmap) {
        if (!lockAspectRatio || aspectRatioX <= 0 || aspectRatioY <= 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        // The long cast keeps width times ratio from overflowing int. For 1000 x 1600 at 9:16, the
        // height is 1000 * 16 / 9 = 1777, which exceeds 1600, so the height becomes 1600 and the
        // width becomes 1600 * 9 / 16 = 900.
        int cropHeight = (int) ((long) width * aspectRatioY / aspectRatioX);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = (int) ((long) height * aspectRatioX / aspectRatioY);
        }
        // When the picture already has the ratio, the same bitmap is returned and no copy is made.
        if (cropWidth == width && cropHeight == height) {
            return bitmap;
        }
        // Halving the leftover space centres the crop. Math.max(1, ...) stops integer division on
        // a tiny picture or an extreme ratio from asking for a zero-sized bitmap.
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                Math.max(1, cropWidth), Math.max(1, cropHeight));
    }

    /**
     * With set_bitmap_max_width_height, scales down (never up) to fit max_width by max_height,
     * keeping the proportions.
     */
    private Bitmap scaleToMax(Bitmap bitmap) {
        if (!setBitmapMaxWidthHeight || bitmapMaxWidth <= 0 || bitmapMaxHeight <= 0) {
            return bitmap;
        }
        // The smaller of the two ratios makes both sides fit. A value of 1 or more means the
        // picture already fits.
        float scale = Math.min((float) bitmapMaxWidth / bitmap.getWidth(), (float) bitmapMaxHeight / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        // Each side is rounded, with at least 1 pixel kept, so a very thin picture still yields a
        // valid bitmap.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * The callers read the picture once, so every pick overwrites the one cache file.
     */
    private Uri saveBitmap(Bitmap bitmap) throws IOException {
        File file = new File(getCacheDir(), "image_picker_result.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95. Any earlier result in this file is replaced, because the stream
            // truncates it.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The Uri is a plain file Uri in this app's cache directory, and the caller reads it from
        // the "path" extra.
        return Uri.fromFile(file);
    }

    /**
     * Every failure path and every user cancel goes through here, so the caller always gets
     * exactly one result.
     */
    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
