package com.mivorio.dev230101.app279713;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes itself to its drawable's aspect ratio. It can also cap the available box
 * at the size of an ancestor view multiplied by widthRatio and heightRatio.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);
		
		// Bit 1 derives the height from the available width, and bit 2 derives the width from the
		// available height. A value of 3 sets both bits, so the whole image is fitted inside the
		// box.
		final int useRatio = a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0);
		useWidthRatio = (useRatio & 1) == 1;
		useHeightRatio = (useRatio & 2) == 2;
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		
		a.recycle();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// keep within box proportional to source image

		//	determine usable width and height for the image
		
		// 1. get size and mode of parent layout's measure constraints -- these are upper limits
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthin = MeasureSpec.getSize(widthMeasureSpec);
		final int heightin = MeasureSpec.getSize(heightMeasureSpec);

		// 2. remove padding and constrain within parent's known dimensions
		final int padx = getPaddingLeft() + getPaddingRight();
		final int pady = getPaddingTop() + getPaddingBottom();
		double maxw = MeasureSpec.getSize(widthMeasureSpec) - padx;
		double maxh = MeasureSpec.getSize(heightMeasureSpec) - pady;
		
		// 3. now constrain these dimensions again to the dimensions of a reference view if we have one
		if ((referenceViewId != NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
			View refView = null;
			ViewParent p = getParent();
			
			// 3a. find reference view in the view hierarchy
			while((refView == null) && (p != null)) {
				if (p instanceof View) {
					if (((View)p).getId() == referenceViewId) {
						refView = (View)p;
					} else {
						p = p.getParent();
					}
				} else {
					p = null;
				}
			}
			
			if (refView != null) {
				ViewGroup.LayoutParams lp = refView.getLayoutParams();
				if (lp != null) {
					double maxReferenceWidth, maxReferenceHeight;
					
					// 3b. read dimensions from layout params
					maxReferenceWidth = (lp.width > 0) ? lp.width : refView.getMeasuredWidth();
					maxReferenceWidth *= widthRatio;
					maxReferenceWidth -= padx;
				
					maxReferenceHeight = (lp.height > 0) ? lp.height : refView.getMeasuredHeight();
					maxReferenceHeight *= heightRatio;
					maxReferenceHeight -= pady;
					
					// 3c. set width and height to the dimensions of the reference view if they are smaller
					if ((maxReferenceWidth > 0) && (maxw > maxReferenceWidth)) {
						maxw = maxReferenceWidth;
					}
				
					if ((maxReferenceHeight > 0) && (maxh > maxReferenceHeight)) {
						maxh = maxReferenceHeight;
					}
				}
			}
		}
		
		Drawable drawable = getDrawable();
		if (drawable != null) {
			// we have a drawable
			if (useWidthRatio && useHeightRatio) {
				double iw = drawable.getIntrinsicWidth();
				double ih = drawable.getIntrinsicHeight();
				
				if ((iw > 0) && (ih > 0)) {
					// proportionally reduce the width or height, whichever best fits within the bounds of the allowed width or height
					double ratio =  Math.min(Math.abs(maxw / iw), Math.abs(maxh / ih));
					
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					int width = (int)(iw * ratio + 0.5) + padx;
					int height = (int)(ih * ratio + 0.5) + pady;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					// not enough information to make the constraint
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {
				double iw = drawable.getIntrinsicWidth();
				
				if (iw > 0) {
					// scale height to the available width
					int height = (int)(0.5 + maxw * drawable.getIntrinsicHeight() / iw) + pady;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					// not enough information to make the constraint
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) {
				double ih = drawable.getIntrinsicHeight();
				
				if (ih > 0) {
					// scale width to the available height
					int width = (int)(0.5 + maxh * drawable.getIntrinsicWidth() / ih) + padx;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					// not enough information to make the constraint
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// no ratio constraint requested
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// no drawable, nothing we can do here
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
			
	}
}
