/*
 * An ImageView that sizes itself from its drawable's width-to-height proportions, optionally
 * capped by a fraction of an ancestor view's size. The constructor reads mode bits, the ancestor
 * id and two ratios from styled attributes. onMeasure first shrinks the available content width
 * and height to the ancestor limit, then turns the drawable's proportions into exact measure
 * specs. Padding is subtracted before scaling and added back into each exact spec.
 */
package com.zenleto.songs.beehits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * -1 means no ancestor limit; otherwise the id of the ancestor whose size caps this view.
	 */
	private final int ratioParentId;
	/**
	 * Fraction of the ancestor's width allowed for this view; defaults to 1.0, as does
	 * heightRatio.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(
		Context context,
		AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(
		Context context,
		AttributeSet attrs,
		int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		final int mode = a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0);	// bit 0x1 sizes the height from the width, bit 0x2 sizes the width from the height
		useWidthRatio = ((mode & 0x1) == 0x1);
		useHeightRatio = ((mode & 0x2) == 0x2);
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// Recycled only after every attribute has been read, since the TypedArray may not be used
		// afterwards.
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthSpec, final int heightSpec) {
		final int lrPadding = this.getPaddingLeft() + this.getPaddingRight();
		final int tbPadding = this.getPaddingTop() + this.getPaddingBottom();
		double parentW = View.MeasureSpec.getSize(widthSpec) - lrPadding;
		double parentH = View.MeasureSpec.getSize(heightSpec) - tbPadding;
		double requestedW = 0.0f;
		double requestedH = 0.0f;

		// The ancestor lookup runs only when an id is set and at least one ratio differs from 1.0;
		// with both ratios at 1.0 the id is ignored.
		if (this.ratioParentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			ViewParent parent = this.getParent();
			View parentView = null;

			// Walks upward until the matching id is found or a parent that is no View (the window's
			// root) ends the loop.
			while ((parentView = (parent instanceof View) ? (View) parent : null) != null) {
				if (parentView.getId() == this.ratioParentId) {
					final ViewGroup.LayoutParams lp = parentView.getLayoutParams();

					if (lp == null) {
					} else {
						// A fixed positive layout width is used directly; MATCH_PARENT,
						// WRAP_CONTENT and 0 fall back to the ancestor's last measured width.
						if (lp.width > 0) {
							requestedW = lp.width;
						} else {
							requestedW = parentView.getMeasuredWidth();
						}
						// Example: ancestor 400 wide, widthRatio 0.5, left plus right padding 20
						// gives a limit of 180.
						requestedW *= this.widthRatio;
						requestedW -= lrPadding;
						
						if (lp.height > 0) {
							requestedH = lp.height;
						} else {
							requestedH = parentView.getMeasuredHeight();
						}
						requestedH *= this.heightRatio;
						requestedH -= tbPadding;

						// A limit only ever lowers the available size, and a zero or negative
						// limit is ignored.
						if (requestedW > 0) {
							if (parentW > requestedW) {
								parentW = requestedW;
							}
						}
						if (requestedH > 0) {
							if (parentH > requestedH) {
								parentH = requestedH;
							}
						}
					}

					// Stops at the nearest ancestor with the matching id.
					break;
				}
				
				parent = parentView.getParent();
			}
		}

		final Drawable d = this.getDrawable();

		if (d == null) {
			super.onMeasure(widthSpec, heightSpec);
		} else {
			if (this.useWidthRatio && this.useHeightRatio) {
				// Scale the drawable to fit inside the available space while keeping its aspect ratio.

				final double drawableW = d.getIntrinsicWidth();
				final double drawableH = d.getIntrinsicHeight();

				// Zero or negative intrinsic sizes, as for drawables without one, fall back to
				// default measuring.
				if ((drawableW > 0.0f) && (drawableH > 0.0f)) {
					final double wMod = Math.abs(parentW / drawableW);
					final double hMod = Math.abs(parentH / drawableH);
					
					// Example: space 300x300, drawable 200x100 gives wMod 1.5 and hMod 3, so dMod
					// 1.5 and a 300x150 result.
					final double dMod = Math.min(wMod, hMod);

					// Adding 0.5 before the cast rounds non-negative values to the nearest pixel.
					final int resultW = (int) ((drawableW * dMod) + 0.5f);
					final int resultH = (int) ((drawableH * dMod) + 0.5f);

					super.onMeasure(
						View.MeasureSpec.makeMeasureSpec(resultW + lrPadding, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(resultH + tbPadding, View.MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthSpec, heightSpec);
				}
			} else if (this.useWidthRatio) {
				final double drawableW = d.getIntrinsicWidth();

				if (drawableW > 0.0f) {
					final double drawableH = d.getIntrinsicHeight();

					// Example: width 300 and a 200x100 drawable give height 150, plus vertical
					// padding; the width spec passes through unchanged.
					final double resultH = parentW * drawableH / drawableW;

					super.onMeasure(
						widthSpec,
						View.MeasureSpec.makeMeasureSpec((int) (resultH + 0.5f) + tbPadding, View.MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthSpec, heightSpec);
				}
			} else if (this.useHeightRatio) {
				final double drawableH = d.getIntrinsicHeight();

				if (drawableH > 0.0f) {
					final double drawableW = d.getIntrinsicWidth();

					// Mirrors the width-driven case: the height spec is kept and the width follows
					// the drawable's proportions.
					final double resultW = parentH * drawableW / drawableH;
					
					super.onMeasure(
						View.MeasureSpec.makeMeasureSpec((int) (resultW+ 0.5f) + lrPadding, View.MeasureSpec.EXACTLY),
						heightSpec);
				} else {
					super.onMeasure(widthSpec, heightSpec);
				}
			} else {
				// With no mode bits set the view measures like a plain ImageView.
				super.onMeasure(widthSpec, heightSpec);
			}
		}
	}
}
