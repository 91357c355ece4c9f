/*
 * Stateless static helpers that measure the screen and convert units, classify file paths by
 * extension, build Universal Image Loader options and listeners, decode, rotate and capture
 * bitmaps, ask the media scanner to index a file, and build ShowcaseView overlays. Several helpers
 * build on each other: getDeviceInch uses the screen width and height getters, the path-based
 * rotateImage sizes its decode with calculateInSampleSize against the screen, and the shorter
 * showCaseView overloads fill in defaults and delegate to the eight-argument one. The only shared
 * values are ROTATE_DEVICE_INCH and the static list of image URIs kept by
 * AnimateFirstDisplayListener.
 */
package com.velveza.ui.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.velveza.library_velveza_ui.R;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ActionItemTarget;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class UITool {
    public UITool() {
    }

    /**
     * Divides each pixel dimension by that axis's dpi and takes the hypotenuse. For example,
     * 1080×1920 at 420 dpi gives 2.57 and 4.57 inches, so the diagonal is about 5.24 inches. The
     * result is the same in either orientation.
     */
    public static double getDeviceInch(Context context) {

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        float dx = dm.xdpi;
        float dy = dm.ydpi;
        float widthInches = UITool.getScreenWidth(context) / dx;
        float heightInches = UITool.getScreenHeight(context) / dy;
        return Math.sqrt(widthInches * widthInches + heightInches * heightInches);
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Follows the current rotation, so the width and height values swap when the device turns.
        return display.getHeight();
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    /**
     * Returns the density bucket in dots per inch, for example 480.
     */
    public static int getStreenDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.densityDpi;
    }

    public static int convertPixelsToDp(int px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Divides by dpi/160 and truncates. For example, 300 px at 480 dpi gives 100 dp, and 301
        // px also gives 100 dp.
        return (int) (px / (metrics.densityDpi / 160f));
    }

    public static int convertDpToPixel(int dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Multiplies by dpi/160 and truncates. For example, 16 dp at 420 dpi gives 16 × 2.625 = 42
        // px.
        return (int) (dp * (metrics.densityDpi / 160f));
    }

    /**
     * Sets the drawer width to the shorter screen side minus the action bar height, so it is the
     * same in both orientations. For example, 1080×1920 with a 147 px bar gives 933 px. v must
     * carry DrawerLayout.LayoutParams, or the cast throws ClassCastException.
     */
    public static void setupNavigationDrawerWidth(Context context, View v) {
        int width = getScreenWidth(context);
        int height = getScreenHeight(context);
        // Picks whichever side is shorter.
        if (width < height)
            width = getScreenWidth(context);
        else
            width = getScreenHeight(context);
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int actionBarHeight = (int) array.getDimension(0, 0f);
        // The TypedArray is recycled only after its dimension has been read.
        array.recycle();
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        ((DrawerLayout.LayoutParams) lp).width = width - actionBarHeight;
        v.setLayoutParams(lp);
    }

    /**
     * Reads the same actionBarSize attribute. It yields 0 when the theme does not resolve the
     * attribute.
     */
    public static int getToolbarHeight(Context context) {
        return (int) context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize})
                .getDimension(0, 0f);
    }

    /**
     * Diagonal in inches at or below which TaskUIContainer locks portrait. The field is not final,
     * so any change affects every later check.
     */
    public static int ROTATE_DEVICE_INCH = 6;

    /**
     * Lowercases the path and matches only its end. For example, clip.MP4 is true but clip.mp4?x=1
     * is false. Null or empty input returns false.
     */
    public static boolean isVideo(String url) {
        if (url == null || url.isEmpty())
            return false;
        url = url.toLowerCase();
        return (url.endsWith(".mp4") || url.endsWith(".mkv")
                || url.endsWith(".aiff") || url.endsWith(".3gp")
                || url.endsWith(".mov") || url.endsWith(".mpg")
                || url.endsWith(".mpeg") || url.endsWith(".m4v")
                || url.endsWith(".avi") || url.endsWith(".flv")
                || url.endsWith(".dat") || url.endsWith(".asf")
                || url.endsWith(".3g2") || url.endsWith(".divx")
                || url.endsWith(".iso")
                || url.endsWith(".m2t") //MPEG-2 Video
                || url.endsWith(".m2ts")
                || url.endsWith(".m2v")
                || url.endsWith(".mpe")
                || url.endsWith(".mts")
                || url.endsWith(".trp") // MPEG-2 Video
                || url.endsWith(".qt")
                || url.endsWith(".rmvb")
                || url.endsWith(".swf")
                || url.endsWith(".tp")
                || url.endsWith(".ts")
                || url.endsWith(".vdr")
                || url.endsWith(".vob")
                || url.endsWith(".wmv"));
    }

    /**
     * Lowercases the path, rejects anything under /android/data or with a path segment starting
     * with a dot, and then matches the suffix list. For example, /sdcard/DCIM/IMG.CR2 is true but
     * /sdcard/.thumbs/a.cr2 is false.
     */
    public static boolean isRawType(String url) {
        String arrEndWith[] = {".arw", ".cr2", ".crw", ".dcr", ".erf", ".k25", ".kdc",
                ".mef", ".mono", ".mrw", ".nef", ".nrw", ".orf", ".pef",
                ".ppm", ".raf", ".rw2", ".sr2", ".srf", ".mos", ".3fr",
                ".raw", ".x3f", ".tiff", ".tif", ".dng", ".bmp", ".srw"};

        if (url == null || url.isEmpty())
            return false;

        url=url.toLowerCase();
        if (url.contains("/android/data")) return false;
        if (url.contains("/.")) return false; //do not display pics in hidden dir

        for (int i = 0; i < arrEndWith.length; i++) {
            if (url.endsWith(arrEndWith[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the launcher icon for the loading, empty-URI and failure states. RGB_565 stores 2 bytes
     * per pixel with no alpha. considerExifParams applies the EXIF orientation, and a corner
     * radius of 0 means no rounding.
     */
    public static DisplayImageOptions setBitmapOptions(int width, int height, boolean isCacheInMemory, boolean isCacheOnDisk) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_launcher)
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory(isCacheInMemory)
                .cacheOnDisk(isCacheOnDisk)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .setDisplaySize(width, height)
                .build();

    }

    /**
     * Same settings as above, but the caller supplies the three placeholder drawables.
     */
    public static DisplayImageOptions setBitmapOptions(int width, int height, boolean isCacheInMemory, boolean isCacheOnDisk, int imageForEmptyUri, int imageOnFail, int imageOnLoading) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(imageOnLoading)
                .showImageForEmptyUri(imageForEmptyUri)
                .showImageOnFail(imageOnFail)
                .cacheInMemory(isCacheInMemory)
                .cacheOnDisk(isCacheOnDisk)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .setDisplaySize(width, height)
                .build();
    }


    /**
     * Also lets the caller set the corner radius, in pixels, for RoundedBitmapDisplayer.
     */
    public static DisplayImageOptions setBitmapOptions(int width, int height, boolean isCacheInMemory, boolean isCacheOnDisk, int imageForEmptyUri, int imageOnFail, int imageOnLoading, int rounded) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(imageOnLoading)
                .showImageForEmptyUri(imageForEmptyUri)
                .showImageOnFail(imageOnFail)
                .cacheInMemory(isCacheInMemory)
                .cacheOnDisk(isCacheOnDisk)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(rounded))
                .setDisplaySize(width, height)
                .build();
    }

    /**
     * super pauses the image loader as configured. Lists with more than 50 items also show the
     * fast-scroll thumb while moving and hide it when idle. setFastScrollAlwaysVisible needs API
     * 11, hence the version check.
     */
    public static class pauseOnScrollListener extends PauseOnScrollListener {

        public pauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
            super(imageLoader, pauseOnScroll, pauseOnFling);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);
            if (view.getCount() > 50) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        view.setFastScrollAlwaysVisible(false);
                    } else {
                        view.setFastScrollAlwaysVisible(true);
                    }
                }
            }
        }
    }

    public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so every listener instance shares one record of URIs that have
         * already faded in. This class adds entries and does not remove them.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri,
                                      View view,
                                      Bitmap loadedImage) {
            if (loadedImage != null) {
                // Assumes the loaded view is an ImageView. Any other view type throws
                // ClassCastException.
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                // Only the first successful load of a URI fades in over 500 ms; later loads of the
                // same URI appear at once.
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * options must come from a decode with inJustDecodeBounds set. If the bounds could not be
     * read, outWidth and outHeight are -1 and the result stays 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        Log.v("calculateInSampleSize", "image height : " + height + ", image width : " + width);
        // Example: a 4000×3000 image against reqWidth 1080 and reqHeight 1920 gives halves of 2000
        // and 1500. Since 2000 > 1080 the size doubles to 2, then 1000 and 750 both fit, so the
        // result is 2 and the decode is 2000×1500.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double inSampleSize (a power of 2) until both halved dimensions
            // fit within the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    || (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    public static void notifyMediaAdd(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + file.getPath()));
        context.sendBroadcast(intent);
    }

    public static Bitmap convertViewToBitmap(View v) {
        Bitmap bitmap = null;
        try {
            v.setDrawingCacheEnabled(true);
            // UNSPECIFIED specs let the view take its own preferred size. It is then laid out at
            // the origin so the drawing cache has real dimensions.
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            v.buildDrawingCache();
            // The returned bitmap is the view's own drawing cache. The result is null if any step
            // throws.
            bitmap = v.getDrawingCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Truncates radius to an int, passes it with true to UtilitiesBlur.doBlur, and sets the result
     * as the view's background. A null bkg does nothing, and any exception is printed and
     * swallowed.
     */
    public static void blur(Context context, Bitmap bkg, View view, float radius) {
        try {
            if (bkg != null) {
                Bitmap overlay = UtilitiesBlur.doBlur(bkg, (int) radius, true);
                view.setBackground(new BitmapDrawable(context.getResources(), overlay));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the raw EXIF orientation constant. It falls back to ORIENTATION_NORMAL when the tag
     * is missing or the file cannot be read.
     */
    public static int getExifOrientation(String filename) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(filename);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return orientation;
    }

    /**
     * Rotates about the origin and filters the result. The bitmap passed in is recycled, so
     * callers must use only the returned one afterwards.
     */
    public static Bitmap rotateImage(int degree, Bitmap bitmap) {

        // Create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // Rotate the bitmap
        matrix.postRotate(degree);

        // Create the rotated bitmap
        Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // Recycle the bitmap since we don't need it anymore
        bitmap.recycle();

        return rotateBitmap;

    }

    public static Bitmap rotateImage(Context context, int degree, String path) {

        // Create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // Rotate the bitmap
        matrix.postRotate(degree);

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;

        // The bounds-only pass decodes no pixels; it just fills outWidth and outHeight for
        // calculateInSampleSize.
        BitmapFactory.decodeFile(path, bitmapOptions);

        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmapOptions.inPurgeable = true;
        bitmapOptions.inInputShareable = true;

        int width, height;
        width = getScreenWidth(context);
        height = getScreenHeight(context);

        // The sample size targets the current screen size, so the decoded image is at most about
        // twice the screen in each dimension.
        bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, width, height);
        // Must be cleared, or the second decode would again return no bitmap.
        bitmapOptions.inJustDecodeBounds = false;
        Bitmap bitmap;
        bitmap = BitmapFactory.decodeFile(path, bitmapOptions);
        // Returns null when the file is missing or not a decodable image.
        if (bitmap == null)
            return null;

        // Create the rotated bitmap
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

    }


    /**
     * Converts 100 dp to pixels and rounds up. For example, density 2.625 gives 262.5, which
     * becomes 263.
     */
    public static int getBarHeight(Context context){
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        float density = metrics.density;
        return (int) Math.ceil(100 * density);
    }


    /**
     * A square of the getBarHeight size, used for both width and height.
     */
    public static RelativeLayout.LayoutParams getGalleryParam(Context context) {
        return new RelativeLayout.LayoutParams(getBarHeight(context), getBarHeight(context));
    }

    /**
     * No target, so the overlay uses the manual position and an OK button.
     */
    public static ShowcaseView showCaseView(Context context, String title, String content) {

        return showCaseView(context, null, title, content, null, false, context.getString(R.string.ok));
    }

    /**
     * Delegates with a scale multiplier of 1.
     */
    public static ShowcaseView showCaseView(Context context, View view, String title, String content, View.OnClickListener onClickListener, boolean isActionBar, String buttonName) {

        return showCaseView(context, view, title, content, onClickListener, isActionBar, buttonName, 1);
    }

    /**
     * context must be an Activity because of the cast. With no view, the text is placed at
     * width/10 and 3/5 of the height, for example (108, 1152) on 1080×1920. With a view, the
     * target is an action bar item looked up by the view's id, or the view itself, and the
     * CustomShowcase style is applied. The multiplier is set on both the builder and the built
     * overlay.
     */
    public static ShowcaseView showCaseView(Context context, View view, String title, String content, View.OnClickListener onClickListener, boolean isActionBar, String buttonName, float multiplier) {

        final Activity activity = (Activity) context;
        ShowcaseView.Builder builder = new ShowcaseView.Builder(activity);
        builder .setContentTitle(title);
        builder .setContentText(content);
        builder .setOnClickListener(onClickListener);
        builder .setScaleMultiplier(multiplier);
        if (view == null) {
            builder .setTarget(Target.NONE);
            builder .hasManualPosition(true);
            int width = UITool.getScreenWidth(context);
            int height = UITool.getScreenHeight(context);
            builder .xPostion(width / 10);
            builder .yPostion((height * 3) / 5);
        } else {
            if (isActionBar)
                builder .setTarget(new ActionItemTarget(activity, view.getId()));
            else
                builder .setTarget(new ViewTarget(view));
            builder .setStyle(R.style.CustomShowcase);
        }
        ShowcaseView mShowcaseView = builder.build();
        mShowcaseView.setScaleMultiplier(multiplier);
        mShowcaseView.setButtonText(buttonName);
        return mShowcaseView;
    }

    /**
     * Moves an existing overlay to a new target with the animate flag true, and resets its button
     * to OK along with the new title and text. view must not be null, because both branches read
     * it.
     */
    public static ShowcaseView updateShowCaseView(Context context, ShowcaseView showcaseView, View view, String title, String content, View.OnClickListener onClickListener, boolean isActionBar) {
        final Activity activity = (Activity) context;
        if (isActionBar)
            showcaseView.setShowcase(new ActionItemTarget(activity, view.getId()), true);
        else
            showcaseView.setShowcase(new ViewTarget(view), true);
        showcaseView.setButtonText(context.getString(R.string.ok));
        showcaseView.setContentTitle(title);
        showcaseView.setContentText(content);
        return showcaseView;
    }
}
