package com.zenroza.bodyshapeplasticsurgery;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the camera and gallery images sampled down to a bound, and turns them upright by their
 * EXIF orientation.
 */
public class JUYHART_AdjustBitmap {

    /**
     * Decodes f with the power-of-two sample that fits it within height by width.
     */
    public static Bitmap decodeFile(File f, int height, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        options.inSampleSize = sampleSize(options, height, width);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
    }

    /**
     * Returns bitmap turned by f's EXIF orientation, or bitmap itself when it is upright or the
     * tag cannot be read.
     */
    public static Bitmap adjustImageOrientation(File f, Bitmap bitmap) {
        try {
            return rotate(bitmap, new ExifInterface(f.getAbsolutePath()));
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Reads uri through the ContentResolver, sampled so that its longer side is within maxDim, and
     * turns it upright. An unreadable uri throws IOException.
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, Uri uri, int maxDim) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream is = resolver.openInputStream(uri);
        BitmapFactory.decodeStream(is, null, options);
        is.close();
        options.inSampleSize = sampleSize(options, maxDim, maxDim);
        options.inJustDecodeBounds = false;
        is = resolver.openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        is.close();
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }
        is = resolver.openInputStream(uri);
        ExifInterface exif = new ExifInterface(is);
        is.close();
        return rotate(bitmap, exif);
    }

    private static int sampleSize(BitmapFactory.Options options, int height, int width) {
        int sample = 1;
        while (options.outHeight / sample > height || options.outWidth / sample > width) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap rotate(Bitmap bitmap, ExifInterface exif) {
        int degrees;
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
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
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
