package app.log;

import android.graphics.Color;

import androidx.annotation.ColorInt;

import java.util.Locale;

/** Parsing, formatting and mixing of colour ints (ARGB). */
public final class ColorUtils {
    private ColorUtils() {}

    /** The colour of a "#rrggbb", "#aarrggbb" or colour-name string: transparent when there is none, null when it does not parse. */
    public static Integer parseColor(String color) {
        if (color == null || color.trim().isEmpty()) return Color.TRANSPARENT;
        String c = color.trim();
        try {
            return Color.parseColor(c.startsWith("#") || (Character.isLetter(c.charAt(0)) && !c.matches("[0-9a-fA-F]{6}([0-9a-fA-F]{2})?")) ? c : "#" + c);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @ColorInt
    public static int parseColor(String color, @ColorInt int fallback) {
        Integer parsed = color == null || color.trim().isEmpty() ? null : parseColor(color);
        return parsed != null ? parsed : fallback;
    }

    @ColorInt
    public static int toColorInt(String color) { return parseColor(color, Color.GRAY); }

    @ColorInt
    public static int invert(@ColorInt int color) {
        return Color.argb(Color.alpha(color), 255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color));
    }

    /** The colour with each channel reduced by a fifth. */
    @ColorInt
    public static int darken(@ColorInt int color) {
        return Color.argb(Color.alpha(color), Color.red(color) * 4 / 5, Color.green(color) * 4 / 5, Color.blue(color) * 4 / 5);
    }

    @ColorInt
    public static int setAlpha(int alpha, @ColorInt int color) { return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24); }

    @ColorInt
    public static int withAlpha(int alpha, @ColorInt int color) { return setAlpha(alpha, color); }

    @ColorInt
    public static int toOpaque(@ColorInt int color) { return setAlpha(255, color); }

    /** The half-way mix of two colours. */
    @ColorInt
    public static int blend(@ColorInt int a, @ColorInt int b) { return androidx.core.graphics.ColorUtils.blendARGB(a, b, 0.5f); }

    /** Contrast ratio (1 to 21) of a foreground on an opaque background. */
    public static double calculateContrast(@ColorInt int foreground, @ColorInt int background) {
        return androidx.core.graphics.ColorUtils.calculateContrast(foreground, toOpaque(background));
    }

    /** "#rrggbb" of the colour, alpha left out. */
    public static String toHexColor(@ColorInt int color) { return String.format(Locale.ROOT, "#%06x", color & 0xFFFFFF); }

    /** The ARGB colour packed as RGBA (alpha in the lowest byte). */
    public static int toRgba(@ColorInt int color) { return (color << 8) | (color >>> 24); }

    /** "#rrggbbaa" of an RGBA-packed colour. */
    public static String toHexString(int rgba) { return String.format(Locale.ROOT, "#%08x", rgba); }
}
