/*
 * A thin static front over Universal Image Loader's singleton that shows images in views or loads
 * bitmaps. initialize must run before any method that uses defaultOptions; until then those calls
 * pass null options. The overloads that take a defaultImage build new options on each call so that
 * image shows on failure, keeping memory and disk caching and EXIF handling.
 */
package com.briroza.braun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class MFImageHelper {
    private static DisplayImageOptions defaultOptions;
    private final static int defaultTargetWidth = 128;

    public static void initialize(Context context) {
        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();
    }

    public static void setImageView(String url, ImageView iv,
                                    ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(url, iv, defaultOptions,
                listener);
    }

    public static void setImageView(String url, ImageView iv, int defaultImage) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(defaultImage)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();
        ImageLoader.getInstance().displayImage(url, iv, options);
    }

    public static void setImageView(String url, ImageView iv) {
        ImageLoader.getInstance().displayImage(url, iv, defaultOptions);
    }

    public static void loadImage(String url, ImageSize imageSize,
                                 SimpleImageLoadingListener listener) {
        ImageLoader.getInstance().loadImage(url, imageSize, defaultOptions,
                listener);
    }

    public static void loadImage(String url, final int position, ImageSize imageSize, SimpleImageLoadingListener listener) {
        // The aware's id is url plus position, so "a.jpg" at position 3 gives "a.jpg3". Loads of
        // one url for different list positions are then tracked as separate requests and do not
        // replace each other.
        NonViewAware aware = new NonViewAware(url + position, imageSize, ViewScaleType.CROP);
        ImageLoader.getInstance().displayImage(url, aware, defaultOptions, listener, null);
    }

    /**
     * Blocks the calling thread until the bitmap is decoded, or returns the fallback result when
     * loading fails.
     */
    public static Bitmap loadImageSync(String url, ImageSize imageSize,
                                       int defaultImage) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(defaultImage)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();
        // A null imageSize falls back to the overload that takes no target size.
        if (imageSize != null) {
            return ImageLoader.getInstance().loadImageSync(url, imageSize, options);
        } else {
            return ImageLoader.getInstance().loadImageSync(url, options);
        }
    }
}
