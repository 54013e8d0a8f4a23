/*
 * Shows thumbnails through the shared universal-image-loader singleton, turning each decoded
 * bitmap into a rounded card of the configured video-item size. The constructor builds one set of
 * display options and sets up and resumes the singleton. display then loads a URL into an
 * ImageView and passes the result to the optional listener, and stopLoading stops the shared
 * loader for every user.
 */
package app.media;

import app.listener.ImageLoadListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.widget.ImageView;

import com.lornelio.moviebox.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.Objects;

public class RoundedImageLoader {
    private final ImageLoadListener listener;
    private DisplayImageOptions displayOptions;

    public RoundedImageLoader(final Context context, final int placeholderRes, final ImageLoadListener listener) {
        if (displayOptions == null) {
            final BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
            // A sample size of 2 decodes at half the width and half the height, so a quarter of
            // the pixels, before the pre-processor scales to item size.
            decodingOptions.inSampleSize = 2;
            decodingOptions.inScaled = true;

            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(placeholderRes)
                    .showImageForEmptyUri(placeholderRes)
                    .showImageOnFail(placeholderRes)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .decodingOptions(decodingOptions)
                    .preProcessor(new BitmapProcessor() {
                        @Override
                        public Bitmap process(Bitmap bitmap) {
                            // Bitmaps that already have the item size are used as they are
                            if (bitmap != null &&
                                    !bitmap.isRecycled() &&
                                    bitmap.getWidth() == context.getResources().getDimensionPixelSize(R.dimen.video_item_width) &&
                                    bitmap.getHeight() == context.getResources().getDimensionPixelSize(R.dimen.video_item_height))
                            {
                                return bitmap;
                            }

                            // Reached when the bitmap is null, recycled or of another size. If
                            // scaling returns null, the placeholder resource is decoded and
                            // rounded in its place.
                            bitmap = BitmapHelper.scaleBitmap(
                                    bitmap,
                                    context.getResources().getDimensionPixelSize(R.dimen.video_item_width),
                                    context.getResources().getDimensionPixelSize(R.dimen.video_item_height)
                            );

                            if (bitmap == null) {
                                bitmap = BitmapHelper.decodeResource(context, placeholderRes);
                            }

                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            // The output is ARGB_8888 even though decoding uses RGB_565, because
                            // the rounded corners need transparent pixels and RGB_565 has no alpha
                            // channel.
                            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(output);
                            Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                            // The clamp shader paints the source bitmap inside a rectangle of the
                            // same size with a corner radius of 10 pixels; pixels outside the
                            // rounded corners stay transparent.
                            canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), 10f, 10f, paint);
                            return output;
                        }
                    })
                    .build();
        }

        this.listener = listener;
        // The ImageLoader is a shared singleton: the first loader sets it up with the defaults.
        // Resuming here undoes a pause made by any other user of it.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        resumeImageLoader();
    }

    private void resumeImageLoader() {
        ImageLoader.getInstance().resume();
    }

    /**
     * The dummy flag is not used for loading; it is only handed back to the listener. The listener
     * hears only about successful loads, while failures and empty URLs just show the placeholder.
     */
    public void display(String url, final ImageView imageView, final boolean dummy) {
        ImageLoader.getInstance().displayImage(
                url,
                imageView,
                displayOptions,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (listener != null) {
                            listener.onImageLoaded(imageUri, view, loadedImage, dummy);
                        }
                    }
                },
                (imageUri, view, current, total) -> {
                    // No-op progress callback
                }
        );
    }

    /**
     * The loader is a singleton, so this stops loading for every user of it until something calls
     * resume again, as a newly built RoundedImageLoader does.
     */
    public void stopLoading() {
        ImageLoader.getInstance().stop();
    }
}
