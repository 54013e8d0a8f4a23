/*
 * Static helpers that decode, scale, center-crop, rotate and save Android bitmaps. File paths go
 * either through resizeSampleBitmap, which fits the decode inside the screen size from
 * getScreenSize and applies the EXIF rotation from rotationForImage, or through decodeFile, which
 * retries with coarser power-of-two sampling after a failure. loadBitmap picks between them and
 * sends content Uris to the content resolver instead. scaleBitmap and the sized decodeResource
 * resize through matrixResize, which recycles its input whenever it produces a new bitmap, so
 * callers must not reuse a bitmap they pass in. Most failures are printed and end in null or the
 * unscaled bitmap rather than an exception.
 */
package app.media;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapHelper {
    /**
     * Writes the bitmap as JPEG at quality 100 into a file named strFileName plus "_temp". Only if
     * compression reported success is that file handed to StorageHelper.moveFile with strFileName
     * as the target; otherwise it is deleted. The stream is flushed and closed before the move so
     * the data is complete on disk. With shouldRecycle the bitmap is freed right after encoding,
     * whether or not compression succeeded. Exceptions are only printed, so the caller gets no
     * signal of failure.
     */
    public static void saveBitmap(Bitmap bitmap, boolean shouldRecycle, String strFileName, Context context) {
        // A null or recycled bitmap, an empty name or a null context makes the call do nothing.
        if(bitmap == null || bitmap.isRecycled() || TextUtils.isEmpty(strFileName) || context == null) {
            return;
        }

        final String strTempFileName = strFileName + "_" + "temp";
        final File tempFile = new File(strTempFileName);
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(tempFile);
            final boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            if(shouldRecycle) {
                bitmap.recycle();
            }
            if(compressed) {
                StorageHelper.getInstance(context).moveFile(tempFile, new File(strFileName));
            } else {
                tempFile.delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Scale and maintains the aspect ratio
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        // Fills a newWidth x newHeight box by scaling the short side to the box, letting the long
        // side keep the aspect ratio, then cropping the excess equally from both ends. Example:
        // 400x200 into 100x100 resizes to 200x100, then keeps x 50 to 150. The input is recycled
        // by matrixResize when it makes a new bitmap.
        if (bitmap == null) {
            return null;
        }
        if (bitmap.isRecycled()) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        // Both operands are int, so the ratio is truncated before it is stored: 250x100 gives 2,
        // not 2.5.
        float fBitmapRatio = 0;
        if (width > height) {
            fBitmapRatio = (width / height);
        } else {
            fBitmapRatio = (height / width);
        }

        // A truncated ratio above 100, that is at least 101, returns null.
        if (fBitmapRatio > 100.0) {
            return null;
        }

        boolean bResize = false;
        if (width > height) {
            // Need to be cropped
            width = (width * newHeight) / height;
            height = newHeight;
            bResize = true;
        } else if (height > width) {
            // Need to be cropped
            height = (height * newWidth) / width;
            width = newWidth;
            bResize = true;
        } else {
            // A square source is stretched straight to the box with no crop, so a non-square box
            // changes its aspect ratio.
            width = newWidth;
            height = newHeight;
        }

        Bitmap resizedImage = matrixResize(bitmap, width, height);
        // Square sources and failed resizes skip cropping; when matrixResize returned null the
        // original bitmap is returned.
        if (!bResize || resizedImage == null || resizedImage.isRecycled()) {
            if(resizedImage == null) {
                return bitmap;
            } else {
                return resizedImage;
            }
        }
        try {
            Matrix flipMatrix = new Matrix();
            // An identity matrix, so createBitmap below only copies the region.
            flipMatrix.postScale(1.0f, 1.0f);

            int newX = 0;
            int newY = 0;

            // Crop the longer side around the center
            if(width > height) {
                // For the example, (200 - 100) / 2 = 50.
                newX = (width - newWidth) / 2;
            } else if(height > width) {
                newY = (height - newHeight) / 2;
            }

            // If the box is larger than the resized image the resized image is returned uncropped:
            // 400x200 into 300x100 resizes to 200x100, giving newX = -50.
            if (newX < 0 || newY < 0) {
                return resizedImage;
            }
            if (newX + newWidth > resizedImage.getWidth()) {
                return resizedImage;
            }
            if (newY + newHeight > resizedImage.getHeight()) {
                return resizedImage;
            }

            final Bitmap cropped = Bitmap.createBitmap(resizedImage, newX, newY, newWidth, newHeight, flipMatrix, true);
            // createBitmap can return its source unchanged, so the source is only recycled when a
            // distinct copy was made.
            if (cropped != resizedImage) {
                resizedImage.recycle();
            }
            return cropped;
        } catch(Exception e) {
            // IllegalArgumentException
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception or OutOfMemoryError.
        return null;
    }

    /**
     * Stretches to exactly newWidth x newHeight, using independent x and y scale factors with
     * filtering. It recycles the source when a new bitmap is created and returns null on any
     * exception or OutOfMemoryError.
     */
    private static Bitmap matrixResize(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap == null) {
            return null;
        }
        if (bitmap.isRecycled()) {
            return null;
        }
        try {
            Matrix matrix = new Matrix();
            matrix.postScale(newWidth / (float)bitmap.getWidth(), newHeight / (float)bitmap.getHeight());
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (resizedBitmap != bitmap) {
                bitmap.recycle();
            }
            return resizedBitmap;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Reads the EXIF orientation tag and converts it to degrees; an empty path, an unreadable file
     * or a missing tag, which defaults to normal, give 0.
     */
    private static float rotationForImage(String imagePath) {
        float rotate = 0;
        if (TextUtils.isEmpty(imagePath)) {
            return rotate;
        }

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            rotate = exifOrientationToDegrees(orientation);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Decodes the whole file, then passes it through scaleBitmap to fill and center-crop the
     * requested box; null if either step fails.
     */
    public static Bitmap decodeBitmap(String path, int dstWidth, int dstHeight) {
        if(TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            Bitmap thumbnail = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 means no downsampling, so large images decode at full resolution.
            options.inSampleSize = 1;
            options.inJustDecodeBounds = false;
            thumbnail = BitmapFactory.decodeFile(path, options);
            thumbnail = scaleBitmap(thumbnail, dstWidth, dstHeight);
            if(thumbnail != null) {
                return thumbnail;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns {width, height} in pixels of the default display; null only for a null context.
     */
    public static int[] getScreenSize(Context context) {
        if(context == null)
            return null;

        int[] imageSize = new int[2];
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);

        imageSize[0] = point.x;
        imageSize[1] = point.y;
        return imageSize;
    }
    /**
     * Decodes with inSampleSize 2^sampleSize and, on an exception or OutOfMemoryError, recurses
     * with the next power of two. Starting from 0 the tries are 1, 2, 4, 8, 16 and 32; when the 32
     * try fails, sampleSize 5 exceeds 4 and null is returned. A plain null result from
     * BitmapFactory is not retried.
     */
    private static Bitmap decodeFile(final String filePath, int sampleSize) {
        if(TextUtils.isEmpty(filePath) || sampleSize < 0) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = (int)Math.pow(2.0, sampleSize);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if(sampleSize > 4) {
                return null;
            }
            bitmap = decodeFile(filePath, sampleSize + 1);
        } catch (Exception e) {
            e.printStackTrace();
            if(sampleSize > 4) {
                return null;
            }
            bitmap = decodeFile(filePath, sampleSize + 1);
        }
        return bitmap;
    }

    /**
     * Scales the full decode to fit inside the screen and rotates it by the EXIF orientation in
     * the same matrix. Example: 4000x3000 on a 1080x1920 screen gives ratios 0.27 and 0.64, so
     * 0.27 is used and the result is 1080x810 before rotation.
     */
    public static Bitmap resizeSampleBitmap(Context context, String filePath) {
        if(context == null || TextUtils.isEmpty(filePath)) {
            return null;
        }
        int[] displaySize = getScreenSize(context);
        if (displaySize == null) {
            return null;
        }

        int dstHeight = displaySize[1];
        int dstWidth = displaySize[0];

        Bitmap bitmap = null;
        bitmap = decodeFile(filePath, 0);
        if (bitmap == null) {
            return null;
        }

        int srcHeight = bitmap.getHeight();
        int srcWidth = bitmap.getWidth();
        double widthRatio = (double) dstWidth / srcWidth;
        double heightRatio = (double) dstHeight / srcHeight;

        // The smaller ratio keeps both sides within the screen; a ratio above 1 enlarges images
        // smaller than the screen.
        double dstRatio = widthRatio > heightRatio ? heightRatio : widthRatio;
        float ratio = (float)(1.0f * dstRatio);
        float rotation = rotationForImage(filePath);

        // Only an exact ratio of 1 skips the matrix, and then the EXIF rotation is not applied
        // either.
        if (dstRatio != 1.0) {
            try {
                Matrix matrix = new Matrix();
                matrix.postScale(ratio, ratio);
                matrix.postRotate(rotation);
                Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, srcWidth, srcHeight, matrix, true);
                if (resizedBitmap != bitmap) {
                    bitmap.recycle();
                }
                return resizedBitmap;
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the unscaled, unrotated decode is returned.
                return bitmap;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return bitmap;
            }
        } else {
            return bitmap;
        }
    }

    /**
     * fit scales the image to the display and applies its EXIF rotation; otherwise it is decoded
     * at full size, sampled down only when decoding fails. A content Uri (how files are stored from
     * Android 11 on) is read through its provider at display size.
     */
    public static Bitmap loadBitmap(Context context, String filePath, boolean fit) {
        if (filePath != null && filePath.startsWith("content://") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                int[] size = getScreenSize(context);
                return context.getContentResolver().loadThumbnail(Uri.parse(filePath), new Size(size[0], size[1]), null);
            } catch (IOException e) {
                return null;
            }
        }
        return fit ? resizeSampleBitmap(context, filePath) : decodeFile(filePath, 0);
    }

    /**
     * Returns a mutable ARGB_8888 copy of the decoded resource so callers can draw into it; -1
     * counts as no resource. A resource that fails to decode gives a null source, whose copy call
     * fails inside the try, so the method returns null.
     */
    public static Bitmap decodeResource(Context context, int resourceId) {
        if(context == null || resourceId == -1) {
            return null;
        }
        try {
            Resources resources = context.getResources();
            Bitmap bitmap_source = BitmapFactory.decodeResource(resources, resourceId);
            return bitmap_source.copy(Bitmap.Config.ARGB_8888, true);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stretches the mutable copy to exactly width x height with matrixResize, ignoring aspect
     * ratio; the copy is recycled when the resize makes a new bitmap.
     */
    public static Bitmap decodeResource(Context context, int resourceId, int width, int height) {
        Bitmap bitmap = null;
        try {
            bitmap = decodeResource(context, resourceId);
            if(bitmap == null || bitmap.isRecycled()) {
                return null;
            }
            return matrixResize(bitmap, width, height);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Non-bitmap drawables are returned unchanged. Bitmap drawables are rebuilt from their bitmap
     * scaled by mRatio on both sides, rounded to whole pixels and without filtering: a 48x48
     * drawable at 1.5 becomes 72x72. The new drawable takes the context's resources.
     */
    public static Drawable scaleDrawable(Context context, Drawable drawable, float mRatio) {
        if (!(drawable instanceof BitmapDrawable)) {
            return drawable;
        }
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        int mBitmapWidth = drawable.getIntrinsicWidth();
        int mBitmapHeight = drawable.getIntrinsicHeight();

        int newWidth = Math.round((float) mBitmapWidth * mRatio);
        int newHeight = Math.round((float) mBitmapHeight * mRatio);
        Bitmap mScaledBitmap = Bitmap.createScaledBitmap(
                bitmapDrawable.getBitmap(), newWidth, newHeight, false);

        Drawable result = new BitmapDrawable(context.getResources(), mScaledBitmap);
        return result;
    }


    /**
     * Builds a MINI_KIND video thumbnail through ThumbnailUtils.
     */
    public static Bitmap loadVideoFrame(String filePath) {
        return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
    }

    /**
     * Only the three pure rotation values map to degrees; normal, flipped, transposed and unknown
     * values give 0, so mirroring is ignored.
     */
    private static float exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

}
