/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads the styled
 * attributes once into final fields, and onMeasure uses them on every pass. onMeasure first turns
 * the parent's measure specs into content limits, which can be tightened by a scaled ancestor. It
 * then picks one of three modes from the adjust flags and hands EXACTLY specs to ImageView.
 * Without a usable drawable or flag it falls back to ImageView's own measurement.
 */
package com.caltatix.karolgsininternet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The attributes are read through R.styleable.AspectRatioImageView. A ratio of 1 on both axes
 * turns off the constraint-view lookup in onMeasure.
 */
public class AspectRatioImageView extends ImageView
/* The dimensions of this ImageView are adjusted to conform with the aspect ratio
 * of its drawable.
 */
{
    /**
     * Multipliers for the ancestor's size, default 1. For example, widthRatio 0.5 on a 600px-wide
     * ancestor with 20px horizontal padding gives a width limit of 280.
     */
    private final double widthRatio, heightRatio;
    /**
     * An adjust value of 3 sets both flags and 1 sets only width. A value of 0 sets neither, so
     * onMeasure ends in the plain super call.
     */
    private final boolean adjustWidth, adjustHeight;
    /**
     * Matched only against ancestors found by walking getParent, never against siblings or
     * children.
     */
    private final int constraintViewId;

    public AspectRatioImageView(Context context, AttributeSet attributeSet)
    {
        // A defStyleAttr of 0 means no theme attribute supplies default values.
        this(context, attributeSet, 0);
    }


    public AspectRatioImageView(
            Context context, AttributeSet attributeSet, int defStyleAttr
    )
    {
        super(context, attributeSet, defStyleAttr);

        // Every attribute read must come before recycle below.
        final TypedArray a =
                context.obtainStyledAttributes(
                        attributeSet,
                        R.styleable.AspectRatioImageView,
                        defStyleAttr, 0
                );

        // Bit 1 of the adjust attribute: adjust to width, bit 2: adjust to height.
        this.adjustWidth =
                (a.getInt(R.styleable.AspectRatioImageView_ariv_adjust, 0) & 1) == 1;

        // Reads the same integer again and tests the second bit.
        this.adjustHeight =
                (a.getInt(R.styleable.AspectRatioImageView_ariv_adjust, 0) & 2) == 2;

        // View.NO_ID means no constraint view is set, and onMeasure checks for exactly that value.
        this.constraintViewId =
                a.getResourceId(R.styleable.AspectRatioImageView_ariv_relativeTo, View.NO_ID);

        // getFloat returns a float, which is widened to double here.
        this.widthRatio =
                a.getFloat(R.styleable.AspectRatioImageView_ariv_widthRatio, 1);

        this.heightRatio =
                a.getFloat(R.styleable.AspectRatioImageView_ariv_heightRatio, 1);

        // After recycle the array goes back to the system and must not be read.
        a.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is taken off the limits so they bound the content, and it is added back when the
        // EXACTLY specs are built.
        int hPadding = this.getPaddingLeft() + this.getPaddingRight();
        int vPadding = this.getPaddingTop() + this.getPaddingBottom();
        Drawable drawable = this.getDrawable();

        // Limit the available width and height by the constraint view's size,
        // scaled with the width/height ratio specified in the attributes. An UNSPECIFIED spec
        // sets no limit: its size, often 0 in a scrolling parent, is no bound.

        double widthLimit = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - hPadding;
        double heightLimit = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - vPadding;

        if ((constraintViewId != View.NO_ID) && ((this.widthRatio != 1) || (this.heightRatio != 1))) {
            View v = this;
            // Checks each ancestor up the parent chain and stops at the first one whose id
            // matches.
            while ((v = (View) v.getParent()) != null) {
                if (v.getId() == constraintViewId) {
                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

                    if (layoutParams != null) {
                        // A fixed positive layout width wins; otherwise the ancestor's measured
                        // width is used. For example, layout width 400, ratio 0.5 and padding 10
                        // give 190.
                        double constraintWidth = (layoutParams.width > 0 ? layoutParams.width : v.getMeasuredWidth()) * this.widthRatio - hPadding;
                        double constraintHeight;

                        if (layoutParams.height > 0)
                            constraintHeight = layoutParams.height * this.heightRatio - vPadding;
                        else
                            constraintHeight = v.getMeasuredHeight() * this.heightRatio - vPadding;

                        // A constraint can only shrink a limit. A non-positive result, such as
                        // from a measured size of 0, is ignored.
                        if ((constraintWidth > 0) && (widthLimit > constraintWidth))
                            widthLimit = constraintWidth;
                        if ((constraintHeight > 0) && (heightLimit > constraintHeight))
                            heightLimit = constraintHeight;
                    }

                    // Only the first matching ancestor counts; one without layout params leaves
                    // the limits unchanged.
                    break;
                }
            }
        }

        if (drawable != null) {
            if (this.adjustWidth && this.adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1 and fall through to the default
                // measurement.
                if ((intrinsicWidth > 0) && (intrinsicHeight > 0))
                {
                    // Scale the drawable's intrinsic dimensions so that both fit
                    // into the available width and height.
                    double widthFactor = Math.abs(widthLimit / intrinsicWidth);
                    double heightFactor = Math.abs(heightLimit / intrinsicHeight);

                    // The tighter axis decides. Limits of 300×400 and a 200×100 drawable give
                    // factors 1.5 and 4, so 1.5 yields 300×150 plus padding. The drawable can be
                    // scaled up as well as down.
                    double adjustmentFactor = Math.min(widthFactor, heightFactor);
                    // With neither axis limited the drawable keeps its own size.
                    if (Double.isInfinite(adjustmentFactor))
                        adjustmentFactor = 1;

                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + (intrinsicWidth * adjustmentFactor)) + hPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (0.5 + (intrinsicHeight * adjustmentFactor)) + vPadding, MeasureSpec.EXACTLY)
                    );
                    return;
                }
            } else if (this.adjustWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();

                if (intrinsicWidth > 0) {
                    // The width spec passes through unchanged and only the height is derived. A
                    // width limit of 300 with a 200×100 drawable gives a height of 150 plus
                    // vertical padding.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int) (0.5 + (((Double.isInfinite(widthLimit) ? intrinsicWidth : widthLimit) * drawable.getIntrinsicHeight()) / intrinsicWidth)) + vPadding,
                                    MeasureSpec.EXACTLY
                            )
                    );
                    return;
                }
            } else if (this.adjustHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    // This mirrors the width-only case: a height limit of 150 with a 200×100
                    // drawable gives a width of 300 plus horizontal padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) (0.5 + (((Double.isInfinite(heightLimit) ? intrinsicHeight : heightLimit) * drawable.getIntrinsicWidth()) / intrinsicHeight)) + hPadding,
                                    MeasureSpec.EXACTLY
                            ),
                            heightMeasureSpec
                    );
                    return;
                }
            }
        }

        // Reached when there is no drawable, no adjust flag, or no positive intrinsic size on an
        // axis that is needed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
