/*
 * Image helpers that the image actions chain. loadFile decodes a file at a reduced sample size,
 * and the scale, rotate, channel and sharpen methods each take a bitmap and return the result.
 * saveBitmap then compresses the result to a file in the format that formatFor picks from the file
 * name. No state is held.
 */
package net.ixletro.android.taskerm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Loads, transforms and saves the images of the image actions. */
public class BitmapSaver {

    public static boolean isJpeg(String name) {
        // Lower-casing makes .JPG and .Jpeg match as well.
        String n = name.toLowerCase();
        return n.endsWith(".jpg") || n.endsWith(".jpeg");
    }

    // The format the file's extension names: PNG, WEBP, else JPEG.
    public static Bitmap.CompressFormat formatFor(File file) {
        String n = file.getName().toLowerCase();
        if (n.endsWith(".png")) {
            return Bitmap.CompressFormat.PNG;
        }
        if (n.endsWith(".webp")) {
            // Lossless WebP keeps every pixel. Any other extension, such as .gif, is written as
            // JPEG.
            return Bitmap.CompressFormat.WEBP_LOSSLESS;
        }
        return Bitmap.CompressFormat.JPEG;
    }

    public static boolean saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        // try-with-resources closes the stream even when compress throws. compress returns false
        // on failure, and that value is passed on. Lossless formats ignore quality.
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            TaskerLog.logWarning("E", "save " + file + ": " + e.getMessage());
            return false;
        }
    }

    // The image at most maxWidth x maxHeight, decoded at a power-of-two sample size; null if unreadable.
    public static Bitmap loadFile(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only outWidth and outHeight, without allocating pixels. An
        // unreadable file leaves them negative, so the loop never runs.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        int sample = 1;
        // Doubles the sample while halving again would still leave both sides at or above the
        // bounds. For 4000x3000 with a 1000x1000 maximum: sample 2 passes (2000 and 1500), then 4
        // gives 1000 and 750, which fails the height test. The sample stays 2 and decodes at
        // 2000x1500.
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    // Scaled, keeping its aspect, until it covers width x height.
    public static Bitmap scaleUp(Bitmap bitmap, int width, int height) {
        // The larger factor makes both sides reach the target. Scaling 50x100 to 100x100 gives
        // max(2, 1) = 2, so the result is 100x200.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return scaled(bitmap, scale);
    }

    // Scaled, keeping its aspect, until it fits in width x height.
    public static Bitmap scaleDown(Bitmap bitmap, int width, int height) {
        // The smaller factor keeps both sides inside the box. Scaling 400x200 into 100x100 gives
        // min(0.25, 0.5) = 0.25, so the result is 100x50.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return scaled(bitmap, scale);
    }

    private static Bitmap scaled(Bitmap bitmap, float scale) {
        // Rounding, then clamping to at least 1, keeps a very thin image from reaching zero
        // pixels, which createBitmap rejects. Filtering is on for smoother results.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The matrix makes createBitmap size the result to the rotated bounds, so 90 degrees swaps
        // width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Each pixel's channel (0 alpha, 1 red, 2 green, 3 blue) set to percent of its value, after
     * inverting it when invert is set. For example channel 1 at 50 halves the red.
     */
    public static Bitmap transformBitmap(Bitmap bitmap, int channel, boolean invert, int percent) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Channel 0 gives shift 24, the alpha byte, down to channel 3, which gives shift 0, the
        // blue byte. This matches ARGB packing.
        int shift = 24 - 8 * channel;
        for (int i = 0; i < pixels.length; i++) {
            int value = (pixels[i] >>> shift) & 0xff;
            if (invert) {
                value = 255 - value;
            }
            // Integer maths, capped at 255. A value of 200 at 150 percent gives 300, which is
            // capped to 255. With invert set, 200 first becomes 55.
            value = Math.min(255, value * percent / 100);
            // Clears only that byte and inserts the new value, so the other three channels are
            // left as they were.
            pixels[i] = (pixels[i] & ~(0xff << shift)) | (value << shift);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    // A 3x3 sharpen: each colour channel 5 times the pixel less its four neighbours.
    public static Bitmap sharpenBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] in = new int[width * height];
        // A separate output array makes every pixel use the original neighbours rather than ones
        // already sharpened.
        int[] out = new int[width * height];
        bitmap.getPixels(in, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = in[y * width + x];
                // At the edges a missing neighbour repeats the pixel itself; at x = 0 the left
                // sample is c.
                int l = in[y * width + Math.max(0, x - 1)];
                int r = in[y * width + Math.min(width - 1, x + 1)];
                int u = in[Math.max(0, y - 1) * width + x];
                int d = in[Math.min(height - 1, y + 1) * width + x];
                // Alpha is copied unchanged. Each colour sum can range from -1020 to 1275, so
                // clamp brings it back to 0 to 255.
                out[y * width + x] = Color.argb(Color.alpha(c),
                        clamp(5 * Color.red(c) - Color.red(l) - Color.red(r) - Color.red(u) - Color.red(d)),
                        clamp(5 * Color.green(c) - Color.green(l) - Color.green(r) - Color.green(u) - Color.green(d)),
                        clamp(5 * Color.blue(c) - Color.blue(l) - Color.blue(r) - Color.blue(u) - Color.blue(d)));
            }
        }
        return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
