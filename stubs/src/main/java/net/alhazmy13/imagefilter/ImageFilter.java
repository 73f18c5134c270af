// Replacement for alhazmy13's ImageFilter (not available to this build): each filter is a plain pixel operation in Java.
package net.alhazmy13.imagefilter;

import android.graphics.Bitmap;

import java.util.Arrays;

public class ImageFilter {
    private static final double[][] SEPIA = {{.393, .769, .189}, {.349, .686, .168}, {.272, .534, .131}};
    private static final int[] GOTHAM_TINT = {-10, 0, 20};

    public enum Filter {
        GRAY, RELIEF, AVERAGE_BLUR, OIL, NEON, PIXELATE, TV, INVERT, BLOCK, OLD, SHARPEN, LIGHT,
        LOMO, HDR, GAUSSIAN_BLUR, SOFT_GLOW, SKETCH, MOTION_BLUR, GOTHAM
    }

    /**
     * Options: AVERAGE_BLUR kernel size; OIL radius; NEON r, g, b of the edges; PIXELATE block
     * size; LIGHT centre x, y and radius; LOMO radius left unshaded; GAUSSIAN_BLUR sigma;
     * SOFT_GLOW strength 0..1; MOTION_BLUR x and y speed. Returns a new bitmap.
     */
    public static Bitmap applyFilter(Bitmap src, Filter filter, Object... options) {
        int w = src.getWidth(), h = src.getHeight();
        int[] p = new int[w * h];
        src.getPixels(p, 0, w, 0, 0, w, h);
        double[] opt = new double[options.length];
        for (int i = 0; i < opt.length; i++) {
            opt[i] = ((Number) options[i]).doubleValue();
        }
        int[] o;
        switch (filter) {
            case AVERAGE_BLUR:
                float[] k = new float[Math.max(1, (int) arg(opt, 0, 3) | 1)];
                Arrays.fill(k, 1f / k.length);
                o = blur(p, w, h, k);
                break;
            case GAUSSIAN_BLUR:
                o = blur(p, w, h, gauss(arg(opt, 0, 1)));
                break;
            case OIL:
                o = oil(p, w, h, Math.max(1, (int) arg(opt, 0, 5)));
                break;
            case PIXELATE:
                o = pixelate(p, w, h, Math.max(1, (int) arg(opt, 0, 8)));
                break;
            default:
                int[] aux = filter == Filter.HDR || filter == Filter.SOFT_GLOW || filter == Filter.SKETCH ? blur(p, w, h, gauss(4)) : null;
                o = new int[p.length];
                for (int i = 0; i < p.length; i++) {
                    int c = p[i] & 0xff000000;
                    for (int ch = 0; ch < 3; ch++) {
                        c |= clamp(point(filter, p, aux, w, h, i % w, i / w, ch, opt)) << (16 - 8 * ch);
                    }
                    o[i] = c;
                }
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(o, 0, w, 0, 0, w, h);
        return out;
    }

    /** Channel ch (0 red, 1 green, 2 blue) of the filtered pixel at x, y. */
    private static double point(Filter f, int[] p, int[] aux, int w, int h, int x, int y, int ch, double[] opt) {
        int c = p[y * w + x];
        int v = ch(c, ch), l = lum(c);
        switch (f) {
            case GRAY:
                return l;
            case RELIEF:
                return v - ch(at(p, w, h, x - 1, y - 1), ch) + 128;
            case NEON:
                int edge = Math.abs(l - lum(at(p, w, h, x + 1, y))) + Math.abs(l - lum(at(p, w, h, x, y + 1)));
                return arg(opt, ch, 255) * Math.min(255, edge * 3) / 255;
            case TV:
                return y % 3 == 2 ? v * 0.35 : v * 1.1;
            case INVERT:
                return 255 - v;
            case BLOCK:
                return l >= 128 ? 255 : 0;
            case OLD:
                return SEPIA[ch][0] * ch(c, 0) + SEPIA[ch][1] * ch(c, 1) + SEPIA[ch][2] * ch(c, 2);
            case SHARPEN:
                return 5 * v - ch(at(p, w, h, x - 1, y), ch) - ch(at(p, w, h, x + 1, y), ch)
                        - ch(at(p, w, h, x, y - 1), ch) - ch(at(p, w, h, x, y + 1), ch);
            case LIGHT:
                double d = Math.hypot(x - arg(opt, 0, w / 2), y - arg(opt, 1, h / 2)), r = arg(opt, 2, Math.min(w, h) / 2);
                return v + 150 * Math.max(0, 1 - d / r);
            case LOMO:
                double far = Math.hypot(x - w / 2, y - h / 2), inner = arg(opt, 0, Math.min(w, h) / 2);
                double shade = far <= inner ? 1 : Math.max(0.2, 1 - (far - inner) / inner);
                return ((v - 128) * 1.3 + 128) * shade;
            case HDR:
                return v + 1.5 * (v - ch(aux[y * w + x], ch));
            case SOFT_GLOW:
                double screen = 255 - (255 - v) * (255 - ch(aux[y * w + x], ch)) / 255.0;
                return v + (screen - v) * arg(opt, 0, 0.5);
            case SKETCH:
                return l * 255.0 / Math.max(1, lum(aux[y * w + x]));
            case MOTION_BLUR:
                double sx = arg(opt, 0, 5), sy = arg(opt, 1, 0);
                int steps = (int) Math.max(1, Math.max(Math.abs(sx), Math.abs(sy))), sum = 0;
                for (int i = -steps; i <= steps; i++) {
                    sum += ch(at(p, w, h, x + (int) Math.round(i * sx / steps), y + (int) Math.round(i * sy / steps)), ch);
                }
                return sum / (2.0 * steps + 1);
            case GOTHAM:
                return (l + (v - l) * 0.3 - 128) * 1.3 + 128 + GOTHAM_TINT[ch];
            default:
                return v;
        }
    }

    /** Oil paint: each pixel takes the mean colour of the commonest brightness level around it. */
    private static int[] oil(int[] p, int w, int h, int r) {
        int levels = 20;
        int[] o = new int[p.length];
        for (int y = 0; y < h; y++) {
            int[][] s = new int[4][levels];
            for (int x = 0; x < r && x < w; x++) {
                column(p, w, h, x, y, r, s, 1);
            }
            for (int x = 0; x < w; x++) {
                if (x + r < w) {
                    column(p, w, h, x + r, y, r, s, 1);
                }
                if (x - r - 1 >= 0) {
                    column(p, w, h, x - r - 1, y, r, s, -1);
                }
                int best = 0;
                for (int l = 1; l < levels; l++) {
                    if (s[0][l] > s[0][best]) {
                        best = l;
                    }
                }
                int n = s[0][best];
                o[y * w + x] = (p[y * w + x] & 0xff000000) | s[1][best] / n << 16 | s[2][best] / n << 8 | s[3][best] / n;
            }
        }
        return o;
    }

    /** Adds (sign 1) or removes (sign -1) column x of rows y-r..y+r to the level counts and sums. */
    private static void column(int[] p, int w, int h, int x, int y, int r, int[][] s, int sign) {
        for (int yy = Math.max(0, y - r); yy <= Math.min(h - 1, y + r); yy++) {
            int c = p[yy * w + x], l = lum(c) * (s[0].length - 1) / 255;
            s[0][l] += sign;
            for (int ch = 0; ch < 3; ch++) {
                s[ch + 1][l] += sign * ch(c, ch);
            }
        }
    }

    private static int[] pixelate(int[] p, int w, int h, int size) {
        int[] o = new int[p.length];
        for (int by = 0; by < h; by += size) {
            for (int bx = 0; bx < w; bx += size) {
                long[] sum = new long[4];
                int n = 0;
                for (int y = by; y < Math.min(h, by + size); y++) {
                    for (int x = bx; x < Math.min(w, bx + size); x++, n++) {
                        for (int ch = 0; ch < 4; ch++) {
                            sum[ch] += p[y * w + x] >>> (24 - 8 * ch) & 255;
                        }
                    }
                }
                int c = (int) (sum[0] / n << 24 | sum[1] / n << 16 | sum[2] / n << 8 | sum[3] / n);
                for (int y = by; y < Math.min(h, by + size); y++) {
                    Arrays.fill(o, y * w + bx, y * w + Math.min(w, bx + size), c);
                }
            }
        }
        return o;
    }

    private static float[] gauss(double sigma) {
        int r = (int) Math.ceil(3 * sigma);
        float[] k = new float[2 * r + 1];
        float total = 0;
        for (int i = 0; i < k.length; i++) {
            total += k[i] = (float) Math.exp(-(i - r) * (i - r) / (2 * sigma * sigma));
        }
        for (int i = 0; i < k.length; i++) {
            k[i] /= total;
        }
        return k;
    }

    /** Separable blur: two row passes, each writing its result transposed. */
    private static int[] blur(int[] p, int w, int h, float[] k) {
        return pass(pass(p, w, h, k), h, w, k);
    }

    private static int[] pass(int[] p, int w, int h, float[] k) {
        int[] o = new int[p.length];
        int r = k.length / 2;
        float[] sum = new float[4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                Arrays.fill(sum, 0);
                for (int i = 0; i < k.length; i++) {
                    int c = p[y * w + Math.min(w - 1, Math.max(0, x + i - r))];
                    for (int ch = 0; ch < 4; ch++) {
                        sum[ch] += k[i] * (c >>> (24 - 8 * ch) & 255);
                    }
                }
                o[x * h + y] = clamp(sum[0]) << 24 | clamp(sum[1]) << 16 | clamp(sum[2]) << 8 | clamp(sum[3]);
            }
        }
        return o;
    }

    private static int at(int[] p, int w, int h, int x, int y) {
        return p[Math.min(h - 1, Math.max(0, y)) * w + Math.min(w - 1, Math.max(0, x))];
    }

    private static int ch(int c, int ch) {
        return c >> (16 - 8 * ch) & 255;
    }

    private static int lum(int c) {
        return (ch(c, 0) * 299 + ch(c, 1) * 587 + ch(c, 2) * 114) / 1000;
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    private static double arg(double[] opt, int i, double def) {
        return i < opt.length ? opt[i] : def;
    }
}
