/*
 * A LinearLayout that reads a duration from its XML attributes, loads a fade animation stretched
 * to that duration, and sets itself to GONE when that animation ends. A nested SavedState carries
 * one visibility int through a Parcel after the base view state.
 */
package com.dalvodex.platnum2;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean expanded = false;
	private Animation fadeAnimation = null;

	/**
	 * The Parcel is read in the same order it is written: the base state first, then the
	 * visibility int. Changing one side without the other would shift every field.
	 */
	static class SavedState extends BaseSavedState {
		int visibility;
	
		private SavedState(Parcel in) {
			super(in);
			visibility = in.readInt();
		}
	
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}
	
		/**
		 * The Parcelable contract requires this static CREATOR so the framework can rebuild a
		 * SavedState from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	/**
	 * Constructor
	 *
	 * @param context The context
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Values must be read before recycle() returns the TypedArray to its pool, and the array
        // is not touched afterwards.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the tag omits the duration.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		// setDuration overrides whatever duration the fade resource declares, so the XML attribute
		// alone sets the timing.
		fadeAnimation.setDuration(duration);
		fadeAnimation.setAnimationListener(animationListener);
    }
	    
	/**
	 * Field initializers run right after super() and before the rest of the constructor body, so
	 * this listener is already non-null when the constructor attaches it.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE removes the panel from layout entirely, not just from view.
			setVisibility(View.GONE);
		}
	};
}
