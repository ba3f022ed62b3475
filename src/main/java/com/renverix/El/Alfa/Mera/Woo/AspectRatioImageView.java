/*
 * Sizes an ImageView so its drawable keeps its aspect ratio when fitted to the available width,
 * height or both, optionally capped by a scaled size of an ancestor view. The constructor reads
 * the fit flags, ancestor id and ratios from XML attributes once. onMeasure works out the maximum
 * content width and height from the measure specs minus padding, and may shrink them to fit the
 * ancestor. It then builds EXACTLY specs from the drawable's intrinsic size and hands them to
 * ImageView.onMeasure, falling back to the incoming specs whenever a size can't be computed.
 */
package com.renverix.El.Alfa.Mera.Woo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The fit attribute is a bit set: bit 1 fits width and bit 2 fits height, so 3 sets both
        // and 0 sets neither.
        this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // -1 means no reference view and switches off the ancestor cap in onMeasure.
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Limits are content sizes, e.g. a 300px spec with 10px padding on each side gives 280;
        // they go negative when padding exceeds the spec size.
        double maxWidth = widthSize - horizontalPadding;
        double maxHeight = heightSize - verticalPadding;
        // retrieve size based on ratios and reference view
        if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The ancestor is only searched for when at least one ratio differs from 1.0; with
            // both at 1.0 no cap applies.
            View view = null;
            ViewParent parent = getParent();
            // Walks up until an ancestor with the id is found; if none matches, view ends as the
            // topmost View ancestor, which is why the id is checked again below.
            while (parent instanceof View) {
                view = (View) parent;
                if (view.getId() == referenceViewId) {
                    break;
                }
                parent = parent.getParent();
            }
            if (view != null && view.getId() == referenceViewId) {
                // get the referenced view's layout params
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp != null) {
                    // A fixed positive layout width wins; MATCH_PARENT, WRAP_CONTENT or 0 fall
                    // back to the measured width, which may still be 0 if the ancestor has not
                    // been measured yet.
                    double refWidth = lp.width > 0 ? lp.width : view.getMeasuredWidth();
                    double refHeight;
                    double localMaxWidth = refWidth * widthRatio - horizontalPadding;
                    double localMaxHeight;
                    if (lp.height > 0) {
                        refHeight = lp.height;
                        localMaxHeight = refHeight * heightRatio - verticalPadding;
                    } else {
                        refHeight = view.getMeasuredHeight();
                        localMaxHeight = refHeight * heightRatio - verticalPadding;
                    }
                    // The cap only shrinks limits and ignores a non-positive ancestor limit, e.g.
                    // refWidth 400 × ratio 0.5 − 20 padding = 180 replaces 280.
                    if (localMaxWidth > 0 && maxWidth > localMaxWidth) {
                        maxWidth = localMaxWidth;
                    }
                    if (localMaxHeight > 0 && maxHeight > localMaxHeight) {
                        maxHeight = localMaxHeight;
                    }
                }
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
                double dwidth = d.getIntrinsicWidth();
                double dheight = d.getIntrinsicHeight();
                if (dwidth > 0 && dheight > 0) {
                    // Scaling by the smaller factor fits both limits, e.g. a 100x50 drawable in
                    // 280x280 gives sx 2.8, sy 5.6, s 2.8, so 280x140 content.
                    final double sx = Math.abs(maxWidth / dwidth);
                    final double sy = Math.abs(maxHeight / dheight);
                    final double s = Math.min(sx, sy);
                    dwidth *= s;
                    dheight *= s;
                    // Adding 0.5 before truncating rounds to the nearest pixel, and padding is
                    // added back because the specs cover the whole view.
                    final int width = (int) (dwidth + 0.5) + horizontalPadding;
                    final int height = (int) (dheight + 0.5) + verticalPadding;
                    final int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthSpec, heightSpec);
                }
                else {
                    // Drawables without an intrinsic size, such as color drawables reporting -1,
                    // get plain measurement.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitWidth) {
                double dwidth = d.getIntrinsicWidth();
                // A negative limit (padding wider than the spec size, or an unspecified width of
                // zero) falls back to normal measurement.
                if (dwidth > 0 && maxWidth >= 0) {
                    double dheight = d.getIntrinsicHeight();
                    // Height follows width, e.g. maxWidth 280 with a 100x50 drawable gives 140,
                    // while the width spec stays as passed in.
                    dheight = maxWidth * dheight / dwidth;
                    final int height = (int) (dheight + 0.5) + verticalPadding;
                    final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitHeight) {
                double dheight = d.getIntrinsicHeight();
                if (dheight > 0 && maxHeight >= 0) {
                    double dwidth = d.getIntrinsicWidth();
                    // Width follows height the same way, e.g. maxHeight 280 with a 100x50 drawable
                    // gives 560.
                    dwidth = maxHeight * dwidth / dheight;
                    final int width = (int) (dwidth + 0.5) + horizontalPadding;
                    final int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    super.onMeasure(widthSpec, heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // With no fit flag set, the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            // With no drawable there is no ratio to keep, so the incoming specs are used
            // unchanged.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
