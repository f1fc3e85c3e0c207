/*
 * An image view that sizes itself from its drawable's aspect ratio. The constructor reads the
 * adjust flags, an optional ancestor id and the width and height ratios from XML attributes.
 * onMeasure takes the available size minus padding and can cap it at a ratio of that ancestor's
 * size. It then derives the free dimension from the drawable's intrinsic proportions and passes
 * exact specs to ImageView. With no drawable, no flag set, or an unusable intrinsic size,
 * measuring falls back to ImageView unchanged.
 */
package com.garlevel.abdulwadood.hanif;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView  extends ImageView {
    private final boolean adjustWidth, adjustHeight;
    private final int parentId;
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // adjust holds flags: bit 0x01 adjusts width and bit 0x02 adjusts height; both may be
        // set.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
        // No parentId (View.NO_ID) means no ancestor cap. The ratios default to 1.0.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Both sizes are the spec size minus padding whatever the spec mode, so they can be zero
        // under UNSPECIFIED, or negative when padding exceeds the size.
        double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // The maximum width and height can be a factor of the parents dimensions
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = getParent();
            while (parent instanceof View) {
                View ancestor = (View)parent;
                if (ancestor.getId() == parentId) {
                    final ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
                    if (lp != null) {
                        // A positive layout size is a fixed size and is used directly.
                        // MATCH_PARENT and WRAP_CONTENT are negative constants, so the ancestor's
                        // last measured size is used instead, and that may still be zero on the
                        // first pass. Example: an ancestor width of 400, a widthRatio of 0.5 and
                        // 20 of horizontal padding give a maxWidth of 180.
                        int pw = lp.width > 0 ? lp.width : ancestor.getMeasuredWidth();
                        int ph = lp.height > 0 ? lp.height : ancestor.getMeasuredHeight();
                        double maxWidth = pw * widthRatio - horizontalPadding;
                        double maxHeight = ph * heightRatio - verticalPadding;
                        // A cap that is not positive is ignored, and a cap only ever shrinks the
                        // desired size, never grows it.
                        if (maxWidth > 0.0 && desiredWidth > maxWidth) desiredWidth = maxWidth;
                        if (maxHeight > 0.0 && desiredHeight > maxHeight) desiredHeight = maxHeight;
                    }
                    // Only the nearest ancestor with a matching id is used; the loop also stops at
                    // the view root, whose parent is not a View.
                    break;
                } else {
                    parent = ancestor.getParent();
                }
            }
        }

        Drawable d = getDrawable();

        // No drawable so let the super class handle it - we're not going to do anything of value
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (adjustWidth && adjustHeight) {
            double w = (double)d.getIntrinsicWidth();
            double h = (double)d.getIntrinsicHeight();

            if (w <= 0.0 || h <= 0.0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // The scale fits the drawable inside both desired bounds. Example: a 200x100
                // drawable in a 300x300 space gives a scale of min(1.5, 3.0) = 1.5, so the view
                // measures 300x150 plus padding. Math.abs keeps the scale non-negative when
                // padding has made a desired size negative.
                double scale = Math.min(Math.abs(desiredWidth / w), Math.abs(desiredHeight / h));
                int width = horizontalPadding + (int)(w * scale + 0.5f);
                int height = verticalPadding + (int)(h * scale + 0.5f);
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        } else if (adjustWidth) {
            double w = (double)d.getIntrinsicWidth();
            double h = (double)d.getIntrinsicHeight();

            if (w <= 0.0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // Only the height is forced here: the desired width times h/w, rounded, plus
                // vertical padding. Example: a width of 300 for a 200x100 drawable gives a height
                // of 150; the width spec passes through unchanged.
                int height = verticalPadding + (int)(0.5 + desiredWidth * h / w);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        } else if (adjustHeight) {
            double w = (double)d.getIntrinsicWidth();
            double h = (double)d.getIntrinsicHeight();

            if (h <= 0.0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // This is the mirror case: the height spec is kept, and the width is forced to
                // desiredHeight times w/h, rounded, plus horizontal padding.
                int width = horizontalPadding + (int)(0.5 + desiredHeight * w / h);
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
