/*
 * Fits an ImageView to its drawable's aspect ratio, from four styled attributes read once in the
 * constructor. onMeasure finds the room on each side: the parent's size less padding, or the
 * drawable's own size when that side is unconstrained. It can then cap that room by a fraction of
 * a chosen ancestor's size, and hands exact specs to ImageView.onMeasure. With no drawable, no
 * positive intrinsic size or no adjust flag, the parent's specs pass through unchanged.
 */
package zenvilio.tini;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth, adjustHeight;
	private final int referenceViewId;
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs,
			ResourceIds.Styleable.AspectRatioImageView, defStyle, 0);
		// Attributes are read by index in the styleable array; flag bit 1 sets adjustWidth and bit
		// 2 adjustHeight, so 3 sets both and 0 neither.
		int adjustmentFlags = a.getInt(0, 0);
		adjustWidth = ((adjustmentFlags & 1) == 1);
		adjustHeight = ((adjustmentFlags & 2) == 2);
		// -1 means no reference ancestor, and ratios default to 1.0, which also skips the ancestor
		// walk.
		referenceViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);
		a.recycle();
	}

	private int paddingX() {
		return getPaddingLeft() + getPaddingRight();
	}

	private int paddingY() {
		return getPaddingTop() + getPaddingBottom();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int wsm = MeasureSpec.getMode(widthMeasureSpec);
		final int hsm = MeasureSpec.getMode(heightMeasureSpec);
		final int wss = MeasureSpec.getSize(widthMeasureSpec);
		final int hss = MeasureSpec.getSize(heightMeasureSpec);

		// dw and dh start as padding totals and are reused below for the final outer sizes.
		int dw = paddingX();
		int dh = paddingY();

		double maxw = MeasureSpec.getSize(widthMeasureSpec) - dw;
		double maxh = MeasureSpec.getSize(heightMeasureSpec) - dh;
		// A side that the parent leaves open, as a scrolling parent does, is as long as the
		// drawable's own.
		if (wsm == MeasureSpec.UNSPECIFIED && getDrawable() != null) {
			maxw = getDrawable().getIntrinsicWidth();
		}
		if (hsm == MeasureSpec.UNSPECIFIED && getDrawable() != null) {
			maxh = getDrawable().getIntrinsicHeight();
		}

		// The ancestor walk runs only when a ratio differs from 1, and stops at the first ancestor
		// whose id matches, or at the window root, which is no view.
		if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent p = getParent();
			while (p instanceof View) {
				View parentView = (View) p;
				if (parentView.getId() == referenceViewId) {
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {
						// A positive layout size is used as is; otherwise the ancestor's last
						// measured size. Example: width 600, widthRatio 0.5, horizontal padding 20
						// gives w = 280, which replaces maxw only if smaller and positive.
						int parentWidth = params.width > 0 ? params.width
							: parentView.getMeasuredWidth();
						double w = (parentWidth * widthRatio) - dw;

						int parentHeight = params.height > 0 ? params.height
							: parentView.getMeasuredHeight();
						double h = (parentHeight * heightRatio) - dh;

						if (w > 0 && maxw > w) {
							maxw = w;
						}
						if (h > 0 && maxh > h) {
							maxh = h;
						}
					}
					break;
				}
				p = parentView.getParent();
			}
		}

		final Drawable dr = this.getDrawable();
		if (dr != null) {
			if (adjustWidth && adjustHeight) {
				final double dw0 = dr.getIntrinsicWidth();
				final double dh0 = dr.getIntrinsicHeight();
				if (dw0 > 0 && dh0 > 0) {
					// Both flags scale the drawable uniformly by the smaller fit factor; abs keeps
					// it positive. Example: room 300x400, drawable 100x50 gives s = min(3, 8) = 3,
					// so 300x150 plus padding; adding 0.5 before the cast rounds to nearest.
					final double s = Math.min(Math.abs(maxw / dw0), Math.abs(maxh / dh0));
					dw = (int) (dw0 * s + 0.5) + paddingX();
					dh = (int) (dh0 * s + 0.5) + paddingY();
					super.onMeasure(MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(dh, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				final double dw0 = dr.getIntrinsicWidth();
				final double dh0 = dr.getIntrinsicHeight();
				if (dw0 > 0) {
					// The width spec passes through and the height is fixed at maxw times the
					// drawable's height/width plus vertical padding; maxw 200 and 100x50 give 100.
					dw = (int) (maxw * dh0 / dw0 + 0.5) + paddingY();
					super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				final double dw0 = dr.getIntrinsicWidth();
				final double dh0 = dr.getIntrinsicHeight();
				if (dh0 > 0) {
					// The height spec passes through and the width is fixed at maxh times
					// width/height plus horizontal padding; maxh 100 and 100x50 give 200.
					dh = (int) (maxh * dw0 / dh0 + 0.5) + paddingX();
					super.onMeasure(MeasureSpec.makeMeasureSpec(dh, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
