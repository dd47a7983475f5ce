/*
 * Static helpers that read colours and resource ids from a context's theme, or from a style laid
 * over it. resolveTheme builds a fresh Theme copied from the context's, so applying a style never
 * changes the activity's own theme; getThemeTextColor chains it with getTextColor. The luminance
 * helpers use 0.5 as the split between light and dark text colours when picking contrast and
 * dimmed colours.
 */
package com.caltatix.karolgsininternet;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours the screens take from their theme: the toolbar theme's text colours tint the music
 * controls.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The resource id a theme attribute points to (such as a style), 0 if it is unset. */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // References are not followed here, so an attribute that names a style yields
        // TYPE_REFERENCE with the id in data; a literal value, such as a colour, gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, false))
            return 0;
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** The context's theme with the given style laid over it. */
    public static Resources.Theme resolveTheme(Context context, int style)
    {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force=true lets the style's values override ones the copied theme already holds.
        theme.applyStyle(style, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Resources.Theme theme)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // Falls back to white when the theme lacks textColorPrimary; the value is read before
        // recycle returns the array.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * The active colour dimmed to the alpha of the theme's secondary text colour; the active
     * colour when the theme has none.
     */
    public static int getSecondaryTextColor(Resources.Theme theme, int active)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        boolean found = a.hasValue(0);
        int secondary = a.getColor(0, active);
        a.recycle();
        // Only the alpha of the secondary colour is kept: an active colour of 0xFF2196F3 with a
        // secondary of 0x8A000000 gives 0x8A2196F3.
        return found ? ColorUtils.setAlphaComponent(active, Color.alpha(secondary)) : active;
    }

    /** The primary text colour of the given style over the context's theme. */
    public static int getThemeTextColor(Context context, int style)
    {
        return getTextColor(resolveTheme(context, style));
    }

    /** Opaque white for a light text colour, opaque black for a dark one. */
    public static int getContrastColor(int textColor)
    {
        // Worked case: mid grey 0xFF808080 has a luminance of about 0.22, so it gets black.
        return ColorUtils.calculateLuminance(textColor) >= 0.5 ? Color.WHITE : Color.BLACK;
    }

    /**
     * The active colour dimmed as Material dims secondary text: to 70 % alpha on a dark toolbar
     * (light text colour), to 54 % on a light one.
     */
    public static int getSecondaryColor(int themeTextColor, int active)
    {
        // 0xB3 is 179/255, about 70 %, and 0x8A is 138/255, about 54 %.
        int alpha = ColorUtils.calculateLuminance(themeTextColor) >= 0.5 ? 0xB3 : 0x8A;
        return ColorUtils.setAlphaComponent(active, alpha);
    }

    /** The colour a theme attribute names. */
    public static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so data holds the final value and not a
        // resource id.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
