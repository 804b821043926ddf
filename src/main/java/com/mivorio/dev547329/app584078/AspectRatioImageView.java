package com.mivorio.dev547329.app584078;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that can (optionally) scale itself to fill the available area while
 * retaining and correctly scaling its aspect ratio.
 *
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Whether the image view will resize itself to match the width or height of
	 * the available space.
	 */
	private final boolean matchHeight, matchWidth;

	/**
	 * The id of a View which will be used as a size reference to constrain the
	 * size of this view.
	 */
	private final int referenceViewId;

	/**
	 * The width and height ratios by which to adjust the size of the reference
	 * view to set the maximum size of this view. Only used if a
	 * {@link #referenceViewId reference view} is specified and one of the ratios is
	 * not 1.0.
	 */
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// matchDimension is a bit set: bit 0x1 turns on width matching and bit 0x2 height
		// matching, so a value of 3 enables both.
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x1) == 0x1;

		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x2) == 0x2;

		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Limits exclude padding so the drawable is fitted to the content area; padding is added
		// back when the final size is built.
		double viewLimitWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double viewLimitHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		/*
		 * If a reference view has been specified and either of the width or
		 * height ratios has been specified then use the reference view's
		 * dimensions - multiplied by the specified ratios - to limit this view
		 * size.
		 */
		if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Search for an ancestor with a resource ID matching referenceViewId
			ViewParent parent = getParent();
			// Only ancestors are searched, starting at the direct parent; if none has the id, the
			// walk ends at null and no reference limit applies.
			View refView = parent instanceof View ? (View) parent : null;
			while (refView != null) {
				if (refView.getId() == referenceViewId) {
					break;
				}

				ViewParent next = refView.getParent();
				refView = next instanceof View ? (View) next : null;
			}

			// If we found a reference view then get and apply its width and height
			if (refView != null) {
				ViewGroup.LayoutParams lp = refView.getLayoutParams();
				if (lp != null) {
					// A fixed layout width wins over the measured width, because a parent may not
					// have been measured yet while its child is.
					double refWidth = lp.width > 0 ? lp.width : refView.getMeasuredWidth();
					double limitWidth = refWidth * widthRatio - horizontalPadding;

					double refHeight = lp.height > 0 ? lp.height : refView.getMeasuredHeight();
					double limitHeight = refHeight * heightRatio - verticalPadding;

					// A reference limit only ever shrinks the spec limit, and a non-positive
					// result (ratio or padding too large) is ignored.
					if (limitWidth > 0 && viewLimitWidth > limitWidth) {
						viewLimitWidth = limitWidth;
					}
					if (limitHeight > 0 && viewLimitHeight > limitHeight) {
						viewLimitHeight = limitHeight;
					}
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (matchWidth && matchHeight) {
				double dWidth = d.getIntrinsicWidth();
				double dHeight = d.getIntrinsicHeight();

				// A drawable with no intrinsic size (for example a color) reports -1, so the ratio
				// cannot be computed and default measuring is used.
				if (dWidth > 0 && dHeight > 0) {
					// Calculate the width and height ratios
					double widthRatio = Math.abs(viewLimitWidth / dWidth);
					double heightRatio = Math.abs(viewLimitHeight / dHeight);

					// Select the maximum ratio that will fit within the
					// available space
					double fitRatio = Math.min(widthRatio, heightRatio);

					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					int width = (int) (dWidth * fitRatio + 0.5) + horizontalPadding;
					int height = (int) (dHeight * fitRatio + 0.5) + verticalPadding;

					super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec
							.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (matchWidth) {
				double dWidth = d.getIntrinsicWidth();
				if (dWidth > 0) {
					double dHeight = d.getIntrinsicHeight();
					double width = viewLimitWidth;
					// Height follows width through the drawable's aspect: a 400 px limit for a
					// 200x100 drawable gives 200 px plus vertical padding.
					int height = (int) (width * dHeight / dWidth + 0.5) + verticalPadding;

					// Only the derived axis is forced EXACTLY; the other keeps the spec from the
					// parent.
					super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (matchHeight) {
				double dHeight = d.getIntrinsicHeight();
				if (dHeight > 0) {
					double dWidth = d.getIntrinsicWidth();
					double height = viewLimitHeight;
					// Width follows height through the drawable's aspect, mirroring the
					// width-matching branch.
					int width = (int) (height * dWidth / dHeight + 0.5) + horizontalPadding;

					super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
