/*
 * An ImageView that tints its image with a ColorStateList. It picks the color for the current
 * drawable state and applies it as a color filter with a PorterDuff mode, which is SRC_IN unless
 * setTint changes it. The list comes from the tint XML attribute during construction, or from
 * setTint later. drawableStateChanged reapplies it when the list is stateful, so state changes
 * recolor the image.
 */
package com.dalvodex.platnum2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tint;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		loadTint(context, attrs, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		loadTint(context, attrs, defStyle);
	}
	
	/**
	 * Uses transparent when no color in the list matches the current drawable state.
	 */
	private void applyTint() {
		if (tint != null) {
			int color = tint.getColorForState(getDrawableState(), Color.TRANSPARENT);
			setColorFilter(color, tintMode);
		}
	}
	
	// Reads the tint attribute and applies it
	private void loadTint(Context context, AttributeSet attrs, int defStyle) {
		// If a Resources.NotFoundException is thrown while reading, it is swallowed, tint stays
		// null and the view is left untinted.
		try {
			if (context != null) {
				// defStyle is the default style attribute, so a theme style can supply the tint
				// when the tag does not.
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
					
				// A non-zero id means the attribute references a color resource, which is loaded
				// through AppCompatResources. Zero means an inline value or no attribute, and in
				// the missing case getColorStateList yields null and no tint is applied.
				int resourceId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				tint = resourceId == 0 ? a.getColorStateList(R.styleable.TintableImageView_tint) : AppCompatResources.getColorStateList(context, resourceId);
				
				a.recycle();
				applyTint();
			}
		} catch (Resources.NotFoundException e) { }
	}
	
	/**
	 * Passing null removes the color filter. The mode is stored either way and is used by later
	 * applyTint calls.
	 */
	public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
		this.tint = tint;
		this.tintMode = mode;
			
		if (tint != null) {
			int color = tint.getColorForState(getDrawableState(), Color.TRANSPARENT);
			super.setColorFilter(color, mode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// A non-stateful list gives the same color in every state, so reapplying it would change
		// nothing.
		if ( tint != null && tint.isStateful() )
			applyTint();
	}
	
}
