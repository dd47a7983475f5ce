package com.caltatix.karolgsininternet;

/**
 * The attribute arrays of the app's own views, as the views read them.
 */
public final class ViewAttrs
{
    private ViewAttrs()
    {
    }

    public static final class Styleable
    {
        /** Indexes: 0 adjust flags, 1 height ratio, 2 constraint view id, 3 width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable()
        {
        }
    }
}
