/*
 * Checks how AspectRatioImageView sets its measured size from its drawable's 2:1 shape, its
 * ariv_adjust flags and an optional ancestor ratio. Each test builds a fresh view through inflate,
 * calls measure with specs built by hand and reads the measured width and height back. The bitmap
 * is 200×100, so every expected size keeps that 2:1 ratio.
 */
package com.caltatix.karolgsininternet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    /**
     * JUnit makes a new test instance per test, so each test gets its own set-up activity to act
     * as context and resource source.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * adjust is always set. widthRatio and relativeTo are added only together, and only when
     * widthRatio is non-null. The 200×100 drawable is set after construction, so measuring always
     * has a 2:1 drawable to fit.
     */
    private AspectRatioImageView inflate(String adjust, String widthRatio, String relativeTo)
    {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ariv_adjust, adjust);
        if (widthRatio != null) {
            builder.addAttribute(R.attr.ariv_widthRatio, widthRatio)
                    .addAttribute(R.attr.ariv_relativeTo, relativeTo);
        }
        AttributeSet attributes = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static int atMost(int size)
    {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void fitsTheDrawableIntoBothLimitsOrFollowsOneAxis()
    {
        // Both axes adjust: inside 300×300 the 2:1 drawable grows until its width reaches 300,
        // which gives a height of 150, still under the 300 limit.
        AspectRatioImageView both = inflate("width|height", null, null);
        both.measure(atMost(300), atMost(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Only the height adjusts: the exact height of 50 is kept and the width follows at 2:1,
        // giving 100, well inside its 500 limit.
        AspectRatioImageView height = inflate("height", null, null);
        height.measure(atMost(500), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(100, height.getMeasuredWidth());
        assertEquals(50, height.getMeasuredHeight());
    }

    @Test
    public void anUnspecifiedAxisSetsNoLimit()
    {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The UNSPECIFIED height sets no limit, so the 300 width alone decides the size, giving
        // 300×150.
        AspectRatioImageView both = inflate("width|height", null, null);
        both.measure(atMost(300), unspecified);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = inflate("width", null, null);
        // With no limit on either axis, the view takes the drawable's own 200×100.
        width.measure(unspecified, unspecified);
        assertEquals(200, width.getMeasuredWidth());
        assertEquals(100, width.getMeasuredHeight());
    }

    @Test
    public void aConstrainingAncestorShrinksTheLimitByItsRatio()
    {
        FrameLayout parent = new FrameLayout(activity);
        // The id lets relativeTo "@android:id/content" find this parent, and the layout params
        // give it a width of 400.
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // A widthRatio of 0.5 applied to the ancestor's 400 gives 200. That is below the 300 spec,
        // so the width becomes 200 and the height follows at 100.
        AspectRatioImageView view = inflate("width|height", "0.5", "@android:id/content");
        parent.addView(view);
        view.measure(atMost(300), atMost(300));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
