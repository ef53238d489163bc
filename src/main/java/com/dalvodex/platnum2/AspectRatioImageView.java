/*
 * Measures an ImageView so its content keeps the drawable's width-to-height proportion, driven by
 * flags, ratios and an ancestor id read from XML attributes. onMeasure takes the content size from
 * the incoming specs and may cap it by a scaled size of an ancestor with the configured id. It
 * then picks one of three modes: fit inside both dimensions, derive height from width, or derive
 * width from height. Each mode hands EXACTLY specs to ImageView.onMeasure, and a missing drawable,
 * a non-positive intrinsic size or no flag falls back to the original specs.
 */
package com.dalvodex.platnum2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView} that adjusts its own bounds
 * to preserve the aspect ratio of its drawable.
 * It can also limit its size to a scaled size of an ancestor View
 * with a given id.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Each flag is true only when its bit is set in aspectFlags; when both are set, the drawable
     * is scaled to fit inside both available dimensions.
     */
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    /**
     * -1 means no ancestor id; the ancestor cap also stays off while both ratios are 1.
     */
    private final int parentViewId;
    /**
     * Multiplier on the ancestor's width before this view's horizontal padding is subtracted;
     * defaults to 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Read with defStyleAttr so a theme style can supply the values; the array is recycled
        // once every value is copied into the final fields.
        final TypedArray asRatio = context.obtainStyledAttributes(
                attrs,
                R.styleable.AspectRatioImageView,
                defStyleAttr,
                0);
        // aspectFlags: bit 1 selects the width ratio, bit 2 the height ratio.
        this.useWidthRatio =
                ((asRatio.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1);
        this.useHeightRatio =
                ((asRatio.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2);
        this.parentViewId = asRatio.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        this.widthRatio = asRatio.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = asRatio.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        asRatio.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int totalHorizontalPadding = (this.getPaddingLeft() + this.getPaddingRight());
        final int totalVerticalPadding = (this.getPaddingTop() + this.getPaddingBottom());
        // Space left for the drawable is the spec size minus padding; the spec mode is not
        // consulted.
        double width = (MeasureSpec.getSize(widthMeasureSpec) - totalHorizontalPadding);
        double height = (MeasureSpec.getSize(heightMeasureSpec) - totalVerticalPadding);

        /*
         * Consider parent View related adjustments.
         */
        if ((this.parentViewId != -1 && (this.widthRatio != 1 || this.heightRatio != 1))) {
            View theParent;
            // Stops at the first ancestor whose id matches the configured one.
            for (theParent = (View) this.getParent(); theParent != null; theParent = (View) theParent.getParent()) {
                if (theParent.getId() == this.parentViewId) {
                    final ViewGroup.LayoutParams params = theParent.getLayoutParams();
                    if (params != null) {
                        // Uses the ancestor's fixed layout width when positive, otherwise its
                        // measured width. Example: a 400 px ancestor, ratio 0.5 and 20 px of
                        // padding give 180.
                        double parentWidth = ((params.width > 0)
                                ? params.width
                                : theParent.getMeasuredWidth())
                                * this.widthRatio
                                - totalHorizontalPadding;
                        // Same rule for height: fixed layout height when positive, otherwise the
                        // measured height, then scaled and reduced by vertical padding.
                        double parentHeight = (params.height > 0)
                                ? params.height * this.heightRatio - totalVerticalPadding
                                : theParent.getMeasuredHeight() * this.heightRatio - totalVerticalPadding;

                        /*
                         * Shrink to the scaled parent size only where that size is positive.
                         */
                        if (parentWidth > 0 && width > parentWidth) {
                            width = parentWidth;
                        }
                        if (parentHeight > 0 && height > parentHeight) {
                            height = parentHeight;
                        }
                    }
                    // Only the first matching ancestor is considered, even when it has no layout
                    // params.
                    break;
                }
            }
        }

        final Drawable d = this.getDrawable();
        if (d != null) {
            // One scale for both axes, the smaller of the two space-to-intrinsic ratios, so the
            // drawable fits inside both. Example: 300x200 space and a 100x100 drawable give scale
            // 2, so 200x200 plus padding; the + .5 rounds to the nearest pixel.
            if (this.useWidthRatio && this.useHeightRatio) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1 here and fall back to plain
                // ImageView measuring.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    final double scale = Math.min(Math.abs(width / intrinsicWidth),
                            Math.abs(height / intrinsicHeight));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + .5) + totalHorizontalPadding,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + .5) + totalVerticalPadding,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.useWidthRatio) {
                // The width spec is passed on unchanged, so an ancestor cap on width only affects
                // the derived height. Example: width 300 and a 64x32 drawable give height 150 plus
                // vertical padding.
                final double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int) (.5 + width * d.getIntrinsicHeight() / intrinsicWidth) + totalVerticalPadding,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.useHeightRatio) {
                // Mirror of width mode: the height spec is kept, and the width is the height times
                // intrinsic width over intrinsic height.
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (.5 + height * d.getIntrinsicWidth() /
                                    intrinsicHeight) + totalHorizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither flag set, the original specs are passed on, so the ancestor cap
                // above has no effect.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
