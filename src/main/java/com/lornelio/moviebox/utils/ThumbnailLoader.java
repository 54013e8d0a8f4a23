/*
 * Displays thumbnails into ImageViews through the shared Universal Image Loader singleton, using
 * one options set per loader. Those options cache in memory and on disk, show a default drawable
 * while loading, on an empty URI and on failure, and crop decoded bitmaps to the video thumbnail
 * size. Images come either from a given path or from a MediaStore content URI built from an id,
 * and successful loads are reported to an optional listener. stop and the constructor's resume act
 * on the global loader, so they affect every ThumbnailLoader.
 */
package com.lornelio.moviebox.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.listener.OnThumbLoaderListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class ThumbnailLoader {

    private DisplayImageOptions options;
    private OnThumbLoaderListener listenerOnThumbLoader;

    public ThumbnailLoader(final Context context, final int defaultResourceId,
                           OnThumbLoaderListener listenerOnThumbLoader) {

        if (options == null) {
            BitmapFactory.Options ops = new BitmapFactory.Options();
            // Sample size 2 keeps every second pixel in each direction, a quarter of the pixels,
            // and RGB_565 stores each pixel in two bytes.
            ops.inSampleSize = 2;
            ops.inScaled = true;

            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(defaultResourceId)
                    .showImageForEmptyUri(defaultResourceId)
                    .showImageOnFail(defaultResourceId)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .decodingOptions(ops)
                    .preProcessor(new BitmapProcessor() {
                        @Override
                        public Bitmap process(Bitmap bitmap) {
                            if (bitmap != null && !bitmap.isRecycled()) {
                                if (bitmap.getWidth() == context.getResources().getDimensionPixelSize(R.dimen.video_thumb_width) && bitmap.getHeight() == context.getResources().getDimensionPixelSize(R.dimen.video_thumb_height)) {
                                    return bitmap;
                                }
                            }

                            // crop to the thumbnail size, falling back to the default image
                            bitmap = BitmapUtils.centerCropImage(bitmap, context.getResources().getDimensionPixelSize(R.dimen.video_thumb_width), context.getResources().getDimensionPixelSize(R.dimen.video_thumb_height));
                            if (bitmap == null) {
                                bitmap = BitmapUtils.readBitmapFromResource(context, defaultResourceId);
                            }
                            return bitmap;
                        }
                    })
                    .build();
        }
        this.listenerOnThumbLoader = listenerOnThumbLoader;
        // Resumes the global loader in case an earlier stop paused it.
        resume();
    }

    public void stop() {
        ImageLoader.getInstance().stop();
    }

    private void resume() {
        ImageLoader.getInstance().resume();
    }

    public void displayThumbnail(String filePath, ImageView imageView, final boolean isNew) {
        ImageLoader.getInstance().displayImage(filePath, imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Only completed loads reach the listener; failures just show the default image
                // set in the options. isNew is passed through unchanged.
                if (listenerOnThumbLoader != null) {
                    listenerOnThumbLoader.loadThumb(imageUri, view, loadedImage, isNew);
                }
            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
            }
        });
    }

    public void displayThumbnail(long id, ImageView imageView, boolean bVideoThumb) {
        String strPath = "";
        if (bVideoThumb) {
            strPath = getContentVideoPath(id);
        } else {
            strPath = getContentImagePath(id);
        }
        ImageLoader.getInstance().displayImage(strPath, imageView, options, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (listenerOnThumbLoader != null) {
                    listenerOnThumbLoader.loadThumb(imageUri, view, loadedImage, false);
                }
            }
        }, new ImageLoadingProgressListener() {

            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
            }
        });
    }

    private String getContentImagePath(long id) {
        StringBuilder strBaseUri = new StringBuilder();
        strBaseUri.append("content://media/external/images/media/")
                .append(id);
        return strBaseUri.toString();
    }

    private String getContentVideoPath(long id) {
        StringBuilder strBaseUri = new StringBuilder();
        strBaseUri.append("content://media/external/video/media/")
                .append(id);
        return strBaseUri.toString();
    }
}
