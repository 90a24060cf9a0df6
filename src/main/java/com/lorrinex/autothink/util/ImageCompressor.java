package com.lorrinex.autothink.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks a captured or picked photo before it is stored and uploaded. Camera pictures are several
 * megabytes; a job event may carry many of them and they go over mobile data, so each one is
 * scaled down until its longer side is at most maxSize pixels (never scaled up), turned upright
 * from its EXIF orientation (re-encoding drops EXIF, and the picture would otherwise show on its
 * side), and written in the chosen format and quality to
 * "destinationDirectoryPath/fileName.ext", where ext follows the format (jpg, png or webp).
 * The output may be the source file itself (a .jpg compressed as JPEG into its own folder): the
 * source is fully decoded before anything is written, and the result goes to a temporary file
 * that then replaces the target, so a failed write never leaves a half-written picture.
 * Set the options, then call compress(). Unset options default to 1080 px, quality 80, JPEG and
 * the app's cache directory; the file name must be set.
 */
public class ImageCompressor {

    private final Context context;
    private int maxSize = 1080;
    private int quality = 80;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private String fileName;
    private String destinationDirectoryPath;
    private File sourceFile;

    public ImageCompressor(Context context) {
        this.context = context;
    }

    /**
     * Longest side of the output in pixels; values below 1 are ignored.
     */
    public void setMaxSize(int maxSize) {
        if (maxSize > 0) {
            this.maxSize = maxSize;
        }
    }

    /**
     * 0 to 100, clamped; PNG ignores it.
     */
    public void setQuality(int quality) {
        this.quality = Math.max(0, Math.min(100, quality));
    }

    /**
     * Takes the name of a Bitmap.CompressFormat constant, such as "JPEG" or "PNG"; an unknown name
     * keeps JPEG.
     */
    public void setCompressFormat(String compressFormat) {
        try {
            this.compressFormat = Bitmap.CompressFormat.valueOf(compressFormat);
        } catch (RuntimeException e) {
            this.compressFormat = Bitmap.CompressFormat.JPEG;
        }
    }

    /**
     * Output name without extension (BaseActivity passes the source's name through its
     * stripExtension); the extension is added from the format.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDestinationDirectoryPath(String destinationDirectoryPath) {
        this.destinationDirectoryPath = destinationDirectoryPath;
    }

    public void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    /**
     * Writes the compressed picture and returns its file.
     *
     * @throws IOException when the source is missing or not a readable picture, or the output
     *                     cannot be written.
     */
    public File compress() throws IOException {
        if (sourceFile == null || !sourceFile.isFile()) {
            throw new IOException("Source image not found: " + sourceFile);
        }
        Bitmap bitmap = decodeScaled(sourceFile.getAbsolutePath());
        bitmap = rotateUpright(bitmap, sourceFile.getAbsolutePath());

        File directory = new File(destinationDirectoryPath != null
                ? destinationDirectoryPath : context.getCacheDir().getAbsolutePath());
        if (!directory.isDirectory() && !directory.mkdirs()) {
            bitmap.recycle();
            throw new IOException("Cannot create directory " + directory);
        }
        File target = new File(directory, fileName + "." + extension());
        File temp = new File(directory, target.getName() + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            if (!bitmap.compress(compressFormat, quality, out)) {
                throw new IOException("Cannot encode " + sourceFile);
            }
            out.flush();
        } finally {
            if (out != null) {
                out.close();
            }
            bitmap.recycle();
        }
        // renameTo does not replace an existing file on every platform, so the old one goes first.
        if (target.exists() && !target.delete()) {
            temp.delete();
            throw new IOException("Cannot replace " + target);
        }
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Cannot write " + target);
        }
        return target;
    }

    /**
     * Decodes with the largest power-of-two subsampling that still keeps the longer side at or
     * above maxSize, which bounds memory, then scales exactly down to maxSize.
     */
    private Bitmap decodeScaled(String path) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0) {
            throw new IOException("Not a readable image: " + path);
        }

        int longer = Math.max(width, height);
        int sampleSize = 1;
        while (longer / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            throw new IOException("Not a readable image: " + path);
        }

        int decodedLonger = Math.max(decoded.getWidth(), decoded.getHeight());
        if (decodedLonger <= maxSize) {
            return decoded;
        }
        float scale = (float) maxSize / decodedLonger;
        int newWidth = Math.max(1, Math.round(decoded.getWidth() * scale));
        int newHeight = Math.max(1, Math.round(decoded.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, newWidth, newHeight, true);
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    /**
     * Applies the EXIF orientation tag by rotating the pixels; a picture without EXIF (PNG,
     * screenshots) or with an unreadable tag is returned unchanged.
     */
    private Bitmap rotateUpright(Bitmap bitmap, String path) {
        int degrees;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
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
                    break;
            }
        } catch (IOException | RuntimeException e) {
            degrees = 0;
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    private String extension() {
        switch (compressFormat.name()) {
            case "PNG":
                return "png";
            case "JPEG":
                return "jpg";
            default:
                // WEBP and its lossy/lossless variants
                return "webp";
        }
    }
}
