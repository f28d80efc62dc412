// Stand-in for the support library's Palette (palette-v7), with the members the app calls: from(Bitmap),
// Builder.generate(PaletteAsyncListener), getVibrantSwatch / getDarkVibrantSwatch, and Swatch's
// getRgb / getBodyTextColor. Not the library: a compact version of its method that really computes
// the swatches from the bitmap's pixels (5-bit colour histogram, median cut, target scoring).
package android.support.v7.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;

public final class Palette {

    private static final int MAX_COLORS = 16;
    private static final int RESIZE_AREA = 112 * 112;

    private final Swatch vibrant;
    private final Swatch darkVibrant;

    private Palette(List<Swatch> swatches) {
        int maxPopulation = 0;
        for (Swatch swatch : swatches) {
            maxPopulation = Math.max(maxPopulation, swatch.population);
        }
        // Only the vibrant pick is kept out of the dark vibrant pick here; the library first gives
        // light vibrant its swatch and keeps each target's pick out of the later targets, so
        // vibrant can come out differently.
        vibrant = pick(swatches, maxPopulation, 0.35f, 0.3f, 0.5f, 0.7f, null);
        darkVibrant = pick(swatches, maxPopulation, 0.35f, 0f, 0.26f, 0.45f, vibrant);
    }

    /** Palette.from: throws on a null or recycled bitmap, as the library does. */
    public static Builder from(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            throw new IllegalArgumentException("Bitmap is not valid");
        }
        return new Builder(bitmap);
    }

    /** The vibrant swatch, or null where none was found. */
    public Swatch getVibrantSwatch() {
        return vibrant;
    }

    /** The dark vibrant swatch, or null where none was found. */
    public Swatch getDarkVibrantSwatch() {
        return darkVibrant;
    }

    /** Called on the main thread with the finished palette. */
    public interface PaletteAsyncListener {
        void onGenerated(Palette palette);
    }

    /** The builder returned by {@link Palette#from(Bitmap)}. */
    public static final class Builder {
        private final Bitmap bitmap;

        Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /** Generates the palette on a background thread and hands it to the listener on the main thread. */
        public AsyncTask<Bitmap, Void, Palette> generate(final PaletteAsyncListener listener) {
            // There is no check for a null listener here: the library throws
            // IllegalArgumentException at once, while here a null listener fails only later, in
            // onPostExecute on the main thread.
            return new AsyncTask<Bitmap, Void, Palette>() {
                @Override
                protected Palette doInBackground(Bitmap... params) {
                    return Palette.generate(params[0]);
                }

                @Override
                protected void onPostExecute(Palette palette) {
                    listener.onGenerated(palette);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
        }
    }

    /** A colour found in the image, with the number of pixels it stands for. */
    public static final class Swatch {
        private final int rgb;
        private final int population;
        private final float[] hsl;

        Swatch(int rgb, int population) {
            this.rgb = rgb;
            this.population = population;
            this.hsl = toHsl(rgb);
        }

        /** The colour. */
        public int getRgb() {
            return rgb;
        }

        /** White or black, with the least alpha that still reads on {@link #getRgb()} (contrast 4.5). */
        public int getBodyTextColor() {
            int alpha = minimumAlpha(Color.WHITE, rgb, 4.5);
            if (alpha != -1) {
                return Color.argb(alpha, 255, 255, 255);
            }
            alpha = minimumAlpha(Color.BLACK, rgb, 4.5);
            return Color.argb(alpha != -1 ? alpha : 255, 0, 0, 0);
        }
    }

    static Palette generate(Bitmap bitmap) {
        Bitmap scaled = bitmap;
        int area = bitmap.getWidth() * bitmap.getHeight();
        if (area > RESIZE_AREA) {
            double scale = Math.sqrt(RESIZE_AREA / (double) area);
            scaled = Bitmap.createScaledBitmap(bitmap, (int) Math.ceil(bitmap.getWidth() * scale),
                    (int) Math.ceil(bitmap.getHeight() * scale), false);
        }
        int width = scaled.getWidth();
        int height = scaled.getHeight();
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        return new Palette(quantize(pixels));
    }

    // ---- colour quantization: 5 bits a channel, then median cut into at most MAX_COLORS boxes ----

    private static List<Swatch> quantize(int[] pixels) {
        int[] histogram = new int[1 << 15];
        for (int pixel : pixels) {
            histogram[((Color.red(pixel) >> 3) << 10) | ((Color.green(pixel) >> 3) << 5) | (Color.blue(pixel) >> 3)]++;
        }
        int distinct = 0;
        for (int q = 0; q < histogram.length; q++) {
            if (histogram[q] > 0 && ignored(toRgb(q))) {
                histogram[q] = 0;
            }
            if (histogram[q] > 0) {
                distinct++;
            }
        }
        int[] colors = new int[distinct];
        for (int q = 0, i = 0; q < histogram.length; q++) {
            if (histogram[q] > 0) {
                colors[i++] = q;
            }
        }

        List<Swatch> swatches = new ArrayList<>();
        if (distinct <= MAX_COLORS) {
            for (int q : colors) {
                swatches.add(new Swatch(toRgb(q), histogram[q]));
            }
            return swatches;
        }
        PriorityQueue<Box> queue = new PriorityQueue<>(MAX_COLORS, (x, y) -> y.volume() - x.volume());
        queue.offer(new Box(colors, histogram, 0, distinct - 1));
        while (queue.size() < MAX_COLORS) {
            Box box = queue.poll();
            if (!box.canSplit()) {
                queue.offer(box);
                break;
            }
            queue.offer(box.split());
            queue.offer(box);
        }
        for (Box box : queue) {
            Swatch swatch = box.average();
            if (!ignored(swatch.rgb)) {
                swatches.add(swatch);
            }
        }
        return swatches;
    }

    private static final class Box {
        private final int[] colors;
        private final int[] histogram;
        private final int lower;
        private int upper;
        private int population;
        private int minR, maxR, minG, maxG, minB, maxB;

        Box(int[] colors, int[] histogram, int lower, int upper) {
            this.colors = colors;
            this.histogram = histogram;
            this.lower = lower;
            this.upper = upper;
            fit();
        }

        private void fit() {
            minR = minG = minB = Integer.MAX_VALUE;
            maxR = maxG = maxB = Integer.MIN_VALUE;
            population = 0;
            for (int i = lower; i <= upper; i++) {
                int q = colors[i];
                population += histogram[q];
                minR = Math.min(minR, r5(q));
                maxR = Math.max(maxR, r5(q));
                minG = Math.min(minG, g5(q));
                maxG = Math.max(maxG, g5(q));
                minB = Math.min(minB, b5(q));
                maxB = Math.max(maxB, b5(q));
            }
        }

        int volume() {
            return (maxR - minR + 1) * (maxG - minG + 1) * (maxB - minB + 1);
        }

        boolean canSplit() {
            return upper > lower;
        }

        /** Splits at the population median along the longest side; this box keeps the lower half. */
        Box split() {
            int rLength = maxR - minR;
            int gLength = maxG - minG;
            int bLength = maxB - minB;
            int dimension = rLength >= gLength && rLength >= bLength ? 0 : gLength >= bLength ? 1 : 2;
            reorder(dimension);
            Arrays.sort(colors, lower, upper + 1);
            reorder(dimension);

            int half = population / 2;
            int splitPoint = upper - 1;
            for (int i = lower, count = 0; i <= upper; i++) {
                count += histogram[colors[i]];
                if (count >= half) {
                    splitPoint = Math.min(upper - 1, i);
                    break;
                }
            }
            Box newBox = new Box(colors, histogram, splitPoint + 1, upper);
            upper = splitPoint;
            fit();
            return newBox;
        }

        /** Swaps the chosen channel into the top bits so a plain sort orders by it (its own inverse). */
        private void reorder(int dimension) {
            for (int i = lower; i <= upper; i++) {
                int q = colors[i];
                if (dimension == 1) {
                    colors[i] = (g5(q) << 10) | (r5(q) << 5) | b5(q);
                } else if (dimension == 2) {
                    colors[i] = (b5(q) << 10) | (g5(q) << 5) | r5(q);
                }
            }
        }

        Swatch average() {
            long r = 0, g = 0, b = 0;
            for (int i = lower; i <= upper; i++) {
                int q = colors[i];
                int count = histogram[q];
                r += (long) count * r5(q);
                g += (long) count * g5(q);
                b += (long) count * b5(q);
            }
            int q = ((int) Math.round(r / (double) population) << 10)
                    | ((int) Math.round(g / (double) population) << 5)
                    | (int) Math.round(b / (double) population);
            return new Swatch(toRgb(q), population);
        }
    }

    private static int r5(int q) {
        return (q >> 10) & 0x1f;
    }

    private static int g5(int q) {
        return (q >> 5) & 0x1f;
    }

    private static int b5(int q) {
        return q & 0x1f;
    }

    private static int to8(int c5) {
        // This widens 5 bits by repeating the top bits in the low ones, for example 31 gives 248 |
        // 7 = 255. The library only shifts left, giving 248, so swatch colours and the
        // ignored-colour test can differ slightly from the library.
        return (c5 << 3) | (c5 >> 2);
    }

    private static int toRgb(int q) {
        return Color.rgb(to8(r5(q)), to8(g5(q)), to8(b5(q)));
    }

    /** Near black, near white, and the red "I-line" of skin tones are left out, as the library does. */
    private static boolean ignored(int rgb) {
        float[] hsl = toHsl(rgb);
        return hsl[2] <= 0.05f || hsl[2] >= 0.95f
                || (hsl[0] >= 10f && hsl[0] <= 37f && hsl[1] <= 0.82f);
    }

    // ---- targets ----

    private static Swatch pick(List<Swatch> swatches, int maxPopulation, float minSaturation,
                          float minLightness, float targetLightness, float maxLightness, Swatch taken) {
        Swatch best = null;
        float bestScore = 0f;
        for (Swatch swatch : swatches) {
            float s = swatch.hsl[1];
            float l = swatch.hsl[2];
            if (swatch == taken || s < minSaturation || l < minLightness || l > maxLightness) {
                continue;
            }
            float score = 0.24f * (1f - Math.abs(s - 1f))
                    + 0.52f * (1f - Math.abs(l - targetLightness))
                    + 0.24f * (swatch.population / (float) maxPopulation);
            if (best == null || score > bestScore) {
                best = swatch;
                bestScore = score;
            }
        }
        return best;
    }

    // ---- colour arithmetic ----

    static float[] toHsl(int rgb) {
        float r = Color.red(rgb) / 255f;
        float g = Color.green(rgb) / 255f;
        float b = Color.blue(rgb) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float l = (max + min) / 2f;
        float h;
        float s;
        if (max == min) {
            h = s = 0f;
        } else {
            if (max == r) {
                h = ((g - b) / delta) % 6f;
            } else if (max == g) {
                h = ((b - r) / delta) + 2f;
            } else {
                h = ((r - g) / delta) + 4f;
            }
            s = delta / (1f - Math.abs(2f * l - 1f));
        }
        h = (h * 60f) % 360f;
        if (h < 0) {
            h += 360f;
        }
        return new float[] {h, Math.max(0f, Math.min(1f, s)), Math.max(0f, Math.min(1f, l))};
    }

    private static double luminance(int rgb) {
        return 0.2126 * linear(Color.red(rgb)) + 0.7152 * linear(Color.green(rgb)) + 0.0722 * linear(Color.blue(rgb));
    }

    private static double linear(int c) {
        double v = c / 255.0;
        return v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static double contrast(int foreground, int background) {
        double a = luminance(foreground) + 0.05;
        double b = luminance(background) + 0.05;
        return Math.max(a, b) / Math.min(a, b);
    }

    /** Opaque result of drawing the foreground with the given alpha over the opaque background. */
    private static int over(int foreground, int alpha, int background) {
        return Color.rgb(
                (Color.red(foreground) * alpha + Color.red(background) * (255 - alpha)) / 255,
                (Color.green(foreground) * alpha + Color.green(background) * (255 - alpha)) / 255,
                (Color.blue(foreground) * alpha + Color.blue(background) * (255 - alpha)) / 255);
    }

    /** The least alpha at which the foreground reaches the contrast, or -1 where even opaque it doesn't. */
    private static int minimumAlpha(int foreground, int background, double minContrast) {
        if (contrast(foreground, background) < minContrast) {
            return -1;
        }
        int low = 0;
        int high = 255;
        while (high - low > 1) {
            int mid = (low + high) / 2;
            if (contrast(over(foreground, mid, background), background) < minContrast) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return high;
    }
}
