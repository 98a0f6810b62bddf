/*
 * Loads, decodes and transforms bitmaps for user and contact avatars, thumbnails, blurred
 * backgrounds, and picked images or videos. Images behind a content Uri are decoded in one of
 * three ways: whole, at a fixed sample size, or in two passes where a bounds-only decode feeds
 * calculateInSampleSize before the real decode. Each Uri decoder then reads the EXIF orientation
 * through getRotationAngleOfImage and rotates the result with rotateBitmap. Decoding and EXIF
 * failures mostly end in null or a zero angle rather than an exception, and the avatar loaders
 * fall back to a bundled default drawable instead of null. The helpers are static and share no
 * state.
 */
package ch.elletia.ajoy.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.exifinterface.media.ExifInterface;
import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.storage.avatar.AvatarCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

/**
 * Helper class for bitmap functions
 */
public class BitmapHelper
{
    /**
     * File name inside the app's private files directory from which getMyImage reads the user's
     * own picture.
     */
    public final static String USER_IMAGE_NAME = "User.jpg";

    // whole image will be scaled to this size
    private final static float THUMB_HEIGHT_PART = 0.333f;
    private final static float THUMB_WIDTH_PART = 0.333f;

    // maximum image dimensions
    private final static float THUMB_MAX_HEIGHT_PART = 0.333f;
    private final static float THUMB_MAX_WIDTH_PART = 0.666f;


    public static Bitmap getMyImage(final Context context)
    {
        final File imageFile = new File(context.getFilesDir(), USER_IMAGE_NAME);
        if (imageFile.exists())
        {
            // if image is available, generate bitmap from file
            final Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            // A file that exists but fails to decode also falls through to the default drawable.
            if (bitmap != null)
            {
                return bitmap;
            }
        }

        // if image is not available, return default image
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.user);
    }

    public static Bitmap getBuddyImage(final Context context, final String fromBareJid)
    {
        if (fromBareJid != null)
        {
            // Cached avatar bytes are looked up by bare JID; a null JID, missing or empty data, or
            // data that cannot be decoded all lead to the default drawable below.
            final byte[] imageData = AvatarCache.getInstance(context).getImage(fromBareJid);
            if((imageData!= null) && (imageData.length > 0))
            {
                // if image is available, generate bitmap from data stream
                final Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, (imageData.length));
                if (bitmap != null)
                {
                    return bitmap;
                }
            }
        }
        // if image is not available, return default image
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.user);
    }

    public static Bitmap getCircularBitmap(final Bitmap bitmap)
    {
        if ((bitmap == null) || (bitmap.isRecycled()))
        {
            return null;
        }

        // Half the shorter side, so the circle fits inside the bitmap: a 200x100 input gives
        // radius 50, centred at (100, 50).
        final float radius;
        if (bitmap.getWidth() > bitmap.getHeight())
        {
            radius = bitmap.getHeight() / 2f;
        }
        else
        {
            radius = bitmap.getWidth() / 2f;
        }

        // Same size as the input; pixels outside the circle are left transparent, giving a round
        // image on a rectangular canvas.
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // The shader paints source pixels at their own positions, so drawing the circle copies
        // only the circular region.
        final BitmapShader shader = new BitmapShader(
                bitmap,
                Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        final Canvas c = new Canvas(output);
        c.drawCircle((bitmap.getWidth() / 2f), (bitmap.getHeight() / 2f), radius, paint);

        return output;
    }

    public static Bitmap generateBlurImage(final Context context, final Bitmap bitmap)
    {
        // Downscaling by 8 before blurring cuts the work and widens the visible blur. An 800x600
        // bitmap is blurred at 100x75 and returned at that size, not at the input size.
        final int scale = 8;
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                bitmap.getWidth() / scale, bitmap.getHeight() / scale, false);

        final RenderScript renderScript = RenderScript.create(context);

        final Allocation input = Allocation.createFromBitmap(
                renderScript,
                scaledBitmap);

        // Output allocation of the same type as the input, so its pixels can be copied straight
        // back into scaledBitmap.
        final Allocation output = Allocation.createTyped(renderScript, input.getType());

        final ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        // The radius is 16 pixels at the reduced scale; ScriptIntrinsicBlur accepts radii up to
        // 25.
        intrinsicBlur.setRadius(16.0f);
        intrinsicBlur.setInput(input);
        intrinsicBlur.forEach(output);

        // The blurred pixels overwrite the scaled copy, which is returned, and the caller's bitmap
        // is left unchanged.
        output.copyTo(scaledBitmap);

        // RenderScript objects hold native resources, so each one is released before returning.
        input.destroy();
        output.destroy();
        intrinsicBlur.destroy();
        renderScript.destroy();

        return scaledBitmap;
    }

    /**
     * Pixel dimensions read from EXIF; the constructor is package-private, so instances are only
     * created inside this package.
     */
    public static class ImageSize
    {
        public final int width;
        public final int height;

        ImageSize(int width, int height)
        {
            this.width = width;
            this.height = height;
        }
    }


    /**
     * Reads the image dimensions from the EXIF data, returns null if they are not available
     */
    public static ImageSize getSizeOfImage(final Context context, final Uri filePath)
    {
        // try-with-resources closes the stream. A FileNotFoundException from openInputStream is an
        // IOException, so it is caught below and ends in null.
        try (final InputStream inputStream = context.getContentResolver().openInputStream(filePath))
        {
            if (inputStream == null)
            {
                // stream not available
                return null;
            }

            final ExifInterface exif = new ExifInterface(inputStream);
            final int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            final int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);

            // A missing tag reads as the default 0, so a size is returned only when both
            // dimensions are present.
            if ((width != 0) && (height != 0))
            {
                return new ImageSize(width, height);
            }
        }
        catch (IOException ignored)
        {
        }
        return null;
    }

    public static int getRotationAngleOfImage(final Context context, final Uri filePath)
    {
        // Stays 0 if the stream cannot be opened or has no orientation tag, and 0 maps to no
        // rotation.
        int orientation = 0;
        try (final InputStream inputStream = context.getContentResolver().openInputStream(filePath))
        {
            if (inputStream != null)
            {
                final ExifInterface exif = new ExifInterface(inputStream);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            }
        }
        catch (IOException ignored)
        {
        }

        int rotationAngle = 0;
        switch (orientation)   // unused: ORIENTATION_FLIP_VERTICAL, ORIENTATION_FLIP_HORIZONTAL
        {
            // Any value other than the three rotation codes, including the transposed ones,
            // returns 0.
            case ExifInterface.ORIENTATION_NORMAL:
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationAngle = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationAngle = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationAngle = 270;
                break;
        }
        return rotationAngle;
    }

    public static Bitmap rotateBitmap(final Bitmap origin, final int degree)
    {
        final Matrix matrix = new Matrix();
        // createBitmap with filter true resamples bilinearly and sizes the result to the rotated
        // bounds, so rotating a 400x300 bitmap by 90 gives 300x400.
        matrix.postRotate(degree);
        return Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
    }

    public static Bitmap overlayIcon(final Context context, final Bitmap bm, final int id)
    {
        final Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), id);

        // Same size and config as the base bitmap, so the overlay can stand in for it one for one.
        final Bitmap bmOverlay = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());

        // Integer centring: a 48x48 icon on a 200x200 bitmap starts at (76, 76). An icon larger
        // than the bitmap gets negative offsets and is clipped at the edges.
        final int iconBorderLeft = (bm.getWidth() - iconBitmap.getWidth()) / 2;
        final int iconBorderTop = (bm.getHeight() - iconBitmap.getHeight()) / 2;

        final Canvas canvas = new Canvas(bmOverlay);
        // The base is drawn first and the icon second, so the icon sits on top.
        canvas.drawBitmap(bm, new Matrix(), null);
        canvas.drawBitmap(iconBitmap, iconBorderLeft, iconBorderTop, null);

        return bmOverlay;
    }

    /**
     * Returns a frame of the video as bitmap
     */
    @SneakyThrows
    public static Bitmap getVideoFrameBitmap(final Context context, final Uri videoUri)
    {
        final MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try
        {
            // setDataSource must run before getFrameAtTime. The time is in microseconds, and this
            // overload returns a sync frame near 100 microseconds, at about the start of the
            // video, or null if none is found.
            metaRetriever.setDataSource(context, videoUri);
            return metaRetriever.getFrameAtTime(100);
        }
        finally
        {
            // release runs on both success and failure, and @SneakyThrows lets checked exceptions
            // from the retriever escape without a throws clause.
            metaRetriever.release();
        }
    }

    public static Bitmap createThumbnail(final Context context, final Bitmap bitmap)
    {
        if (bitmap == null)
        {
            return null;
        }

        // The shorter screen side is the width in portrait and the height in landscape, so
        // thumbnails keep the same size in either device orientation.
        final boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final float shortestSide = isPortrait ?
                metrics.widthPixels :
                metrics.heightPixels;
        // fixSize is one third and maxSize two thirds of that side; on a 1080-pixel side they are
        // 359 and 719 after truncation.
        final int fixSize = (int) (shortestSide * THUMB_HEIGHT_PART);
        final int maxSize = (int) (shortestSide * THUMB_MAX_WIDTH_PART);
        final int fixWidth;
        final int fixHeight;
        if (bitmap.getHeight() > bitmap.getWidth())
        {
            // portrait image
            fixWidth = fixSize;
            // Because the height exceeds the width, the scaled height is at least fixSize and the
            // cap reduces it to fixSize, giving a fixSize by fixSize thumbnail.
            fixHeight = Math.min((bitmap.getHeight() * fixSize / bitmap.getWidth()), fixSize);
        }
        else
        {
            // landscape image
            fixHeight = fixSize;
            // The width follows the aspect ratio up to maxSize. With fixSize 359 and maxSize 719,
            // a 1600x900 image gives 638x359, while a 4000x1000 image gives 1436, which is capped
            // to 719.
            fixWidth = Math.min((bitmap.getWidth() * fixSize / bitmap.getHeight()), maxSize);
        }
        // extractThumbnail scales the image to cover the target and crops the centre to exactly
        // fixWidth by fixHeight.
        return ThumbnailUtils.extractThumbnail(bitmap, fixWidth, fixHeight);
    }


    /**
     * Decodes the image behind the uri and corrects its rotation
     */
    public static Bitmap decodeBitmapFromFile(final Context context, final Uri uri)
    {
        Bitmap bitmap;
        try
        {
            final InputStream input = context.getContentResolver().openInputStream(uri);
            if (input == null)
            {
                // stream not available
                return null;
            }

            // Full-size decode with no downsampling, so memory use grows with the image's pixel
            // count.
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
        }
        catch (Exception ex)
        {
            // Any failure while opening or decoding, including runtime exceptions such as
            // SecurityException, yields null.
            return null;
        }

        // correct alignment
        final int rotationAngle = getRotationAngleOfImage(context, uri);
        // The EXIF read opens the Uri again after the decode stream is closed; a null bitmap from
        // a failed decode is returned as is.
        if ((bitmap != null) && (rotationAngle != 0))
        {
            return BitmapHelper.rotateBitmap(bitmap, rotationAngle);
        }
        return bitmap;
    }

    /**
     * Decodes the image downsampled to the display size and the maximum byte size
     */
    public static Bitmap decodeSampledBitmapFromFile(final Activity activity, final Uri uri, final int maxByteSize)
    {
        // The display size is the target for the dimension part of the sample-size calculation.
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int maxWidth = metrics.widthPixels;
        int maxHeight = metrics.heightPixels;

        final int rotationAngle = getRotationAngleOfImage(activity, uri);
        // At 90 or 270 degrees the stored image lies sideways relative to how it is shown, so the
        // limits are swapped: on a 1080x1920 display the stored width is checked against 1920 and
        // the height against 1080.
        if ((rotationAngle == 90) || (rotationAngle == 270))
        {
            maxWidth = metrics.heightPixels;
            maxHeight = metrics.widthPixels;
        }

        Bitmap bitmap;
        try
        {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: it fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            final InputStream inputStream = activity.getContentResolver().openInputStream(uri);
            if (inputStream == null)
            {
                // stream not available
                return null;
            }

            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight, maxByteSize);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // The first stream was consumed by the bounds pass, so the real decode needs a fresh
            // one.
            final InputStream inputStream2 = activity.getContentResolver().openInputStream(uri);
            if (inputStream2 == null)
            {
                // stream not available
                return null;
            }
            bitmap = BitmapFactory.decodeStream(inputStream2, null, options);
            inputStream2.close();
        }
        catch (Exception ex)
        {
            return null;
        }

        // correct alignment
        if ((bitmap != null) && (rotationAngle != 0))
        {
            // The angle was read before decoding, so the EXIF data is not read a second time here.
            return BitmapHelper.rotateBitmap(bitmap, rotationAngle);
        }
        return bitmap;
    }

    /**
     * Decodes the image downsampled to the maximum byte size
     */
    public static Bitmap decodeSampledBitmapFromFile(final Context context, final Uri uri, final int maxByteSize)
    {
        Bitmap bitmap;
        try
        {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            final InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null)
            {
                // stream not available
                return null;
            }

            BitmapFactory.decodeStream(inputStream, null, options);
            // The dimensions now in options are reused below as the size limit. Half of a size
            // never exceeds the size itself, so only maxByteSize drives the sample size.
            inputStream.close();

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, options.outWidth, options.outHeight, maxByteSize);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            final InputStream inputStream2 = context.getContentResolver().openInputStream(uri);
            if (inputStream2 == null)
            {
                // stream not available
                return null;
            }
            bitmap = BitmapFactory.decodeStream(inputStream2, null, options);
            inputStream2.close();
        }
        catch (Exception ex)
        {
            return null;
        }

        // correct alignment
        final int rotationAngle = getRotationAngleOfImage(context, uri);
        if ((bitmap != null) && (rotationAngle != 0))
        {
            return BitmapHelper.rotateBitmap(bitmap, rotationAngle);
        }
        return bitmap;
    }

    /**
     * Decodes the image with the given fixed sample size
     */
    public static Bitmap decodeFixedSampledBitmapFromFile(final Context context, final Uri uri, final int sampleSize)
    {
        Bitmap bitmap;
        try
        {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The caller picks the factor directly: 4 decodes at a quarter of each side and a
            // sixteenth of the pixels. BitmapFactory treats values of 1 or less as 1 and rounds
            // other values down to a power of two.
            options.inSampleSize = sampleSize;
            // Decode bitmap with inSampleSize set
            final InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null)
            {
                // stream not available
                return null;
            }
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
        }
        catch (Exception ex)
        {
            return null;
        }

        // correct alignment
        final int rotationAngle = getRotationAngleOfImage(context, uri);
        if ((bitmap != null) && (rotationAngle != 0))
        {
            return BitmapHelper.rotateBitmap(bitmap, rotationAngle);
        }
        return bitmap;
    }

    /**
     * Decodes the resource downsampled to the requested size and the maximum byte size
     */
    public static Bitmap decodeSampledBitmapFromResource(final Resources res, final int resId, final int reqWidth, final int reqHeight, final int maxByteSize)
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, maxByteSize);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Unlike the Uri decoders, this decode applies no EXIF rotation and catches no exceptions.
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Doubles the sample size while both halved dimensions still exceed the request, or while the
     * estimated ARGB_8888 size at 4 bytes per pixel is over maxByteSize, so the result is always a
     * power of two.
     */
    private static int calculateInSampleSize(final BitmapFactory.Options options,final int reqWidth, final int reqHeight, final int maxByteSize)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Worked example: a 4000x3000 image is estimated at 48,000,000 bytes. With a 1080x1920
        // request and maxByteSize 8,000,000, only the byte clause holds, and the loop goes from
        // 48M to 12M to 3M, returning 4.
        int pxSize = (height * width * 4);
        int halfHeight = height / 2;
        int halfWidth = width / 2;
        int inSampleSize = 1;

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while (((halfHeight > reqHeight) && (halfWidth > reqWidth)) ||
               (pxSize > maxByteSize))
        {
            halfHeight /= 2;
            halfWidth /= 2;
            // Halving both sides quarters the pixel count, so the byte estimate follows each
            // doubling of inSampleSize.
            pxSize /= 4;
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
