package com.lorrinex.autothink.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks a captured or picked photo before it is stored and uploaded. Camera pictures are several
 * megabytes; a job event may carry many of them and they go over mobile data, so each one is
 * scaled down until its longer side is at most maxSize pixels (never scaled up) and written in
 * the given format and quality to "destinationDirectoryPath/fileName.jpg". The output may be the
 * source file itself: the source is fully decoded before anything is written. Set every option,
 * then call compress().
 */
public class ImageCompressor {

    private int maxSize;
    private int quality;
    private Bitmap.CompressFormat compressFormat;
    private String fileName;
    private String destinationDirectoryPath;
    private File sourceFile;

    public ImageCompressor(Context context) {
    }

    /**
     * Longest side of the output in pixels.
     */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * 0 to 100.
     */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Takes the name of a Bitmap.CompressFormat constant, such as "JPEG".
     */
    public void setCompressFormat(String compressFormat) {
        this.compressFormat = Bitmap.CompressFormat.valueOf(compressFormat);
    }

    /**
     * Output name without extension (BaseActivity passes the source's name through its
     * stripExtension); ".jpg" is added.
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

        File target = new File(destinationDirectoryPath, fileName + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target);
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
}
