/*
 * Loads remote images into ImageViews through one Picasso instance backed by OkHttp with a disk
 * cache, resizing each image to a square whose edge is chosen once at construction. The
 * constructor classifies the screen by its smallest width in dp, then picks the edge from the
 * density bucket and that class. The first getInstance call creates the shared instance and later
 * calls reuse it.
 */
package com.calritec.uyaniktvlib;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class ImageLoader {

    /**
     * The three classes correspond to a smallest width below 600 dp, at least 600 dp, and at least
     * 720 dp.
     */
    public enum DeviceType {SWDEFAULT, SW600DP, SW720DP};

    private static ImageLoader _instance;

    private Context mContext;
    private Picasso picassoWithCache;
    private int mImageSize;
    private DeviceType mDeviceType;

    /**
     * The first context must be an Activity, because the constructor casts it to read display
     * metrics. Only its application context is kept for the life of the instance.
     */
    public static ImageLoader getInstance(Context context){
        if(null == _instance){
            _instance = new ImageLoader(context);
        }
        return _instance;
    }

    private ImageLoader(Context context) {
        mContext = context.getApplicationContext();
        File cacheDir = new File(mContext.getCacheDir(), "picasso-cache");
        // The disk cache is capped at 5 × 1024 × 1024 = 5,242,880 bytes.
        Cache cache = new Cache(cacheDir, 5 * 1024 * 1024);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cache(cache);
        picassoWithCache = new Picasso.Builder(mContext)
                .downloader(new OkHttp3Downloader(builder.build())).build();
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float widthPixels = metrics.widthPixels;
        float heightPixels = metrics.heightPixels;
        float density = metrics.density;
        // Pixels are converted to dp and the smaller side is taken, so rotation does not change
        // the class. For example, 1080×1920 pixels at density 3.0 is 360×640 dp, so the smallest
        // width is 360 and the class is SWDEFAULT.
        float smallestWidth = Math.min(widthPixels / density, heightPixels / density);
        if (smallestWidth >= 720) {
            mDeviceType = DeviceType.SW720DP;
        } else if (smallestWidth >= 600) {
            mDeviceType = DeviceType.SW600DP;
        } else {
            mDeviceType = DeviceType.SWDEFAULT;
        }

        Double imageSize;
        int dpi = mContext.getResources().getDisplayMetrics().densityDpi;
        // Below xhigh density the edge is 96 for SWDEFAULT and 128 otherwise, below xxhigh it is
        // 128 or 192, and from xxhigh up it is 256 for every class. For example, a 420 dpi phone
        // gets 128.
        if (dpi < DisplayMetrics.DENSITY_XHIGH) {
            imageSize = mDeviceType == DeviceType.SWDEFAULT? 96.0 : 128.0;
        } else if (dpi < DisplayMetrics.DENSITY_XXHIGH) {
            imageSize = mDeviceType == DeviceType.SWDEFAULT? 128.0 : 192.0;
        } else {
            imageSize = 256.0;
        }
        mImageSize = imageSize.intValue();
    }

    public void displayImage(String baseUrl, String imagePathLocation, ImageView iv) {
        // The two parts are joined as-is, so the base must end where the path begins.
        String imageFullUrl = baseUrl + imagePathLocation;
        // The stub drawable shows while loading and also stays if the load fails.
        picassoWithCache.load(imageFullUrl)
                        .resize(mImageSize, mImageSize)
                        .placeholder(R.drawable.ic_stub)
                        .error(R.drawable.ic_stub)
                        .into(iv);
    }

    /**
     * Same as displayImage, but takes an already complete URL.
     */
    public void displayImageWithUrl(String imageUrl, ImageView iv) {

        picassoWithCache.load(imageUrl)
                        .resize(mImageSize, mImageSize)
                        .placeholder(R.drawable.ic_stub)
                        .error(R.drawable.ic_stub)
                        .into(iv);
    }

}
