package com.garlevel.abdulwadood.hanif;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes one or both sides from the drawable's intrinsic aspect ratio, optionally
 * capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView  extends ImageView {
    private final boolean adjustWidth, adjustHeight;
    private final int parentId;
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, AttrResources.Styleable.AspectRatioImageView, defStyleAttr, 0);

        // Index 0 holds flags: bit 0x01 adjusts width and bit 0x02 adjusts height; both may be
        // set.
        adjustWidth = (a.getInt(0, 0) & 0x01) == 0x01;
        adjustHeight = (a.getInt(0, 0) & 0x02) == 0x02;
        // A value of -1 means no ancestor cap. The ratios default to 1.0.
        parentId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        final int padding = getPaddingLeft() + getPaddingRight();
        final int padding2 = getPaddingTop() + getPaddingBottom();

        // The content box is the spec size minus padding.
        double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
        double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - padding2;

        // The maximum width and height can be a factor of the parents dimensions
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = getParent();
            // The walk stops at the first ancestor with parentId. If none matches, it ends at the
            // root with no cap.
            while (parent instanceof View) {
                View pView = (View)parent;
                if (pView.getId() == parentId) {
                    final ViewGroup.LayoutParams lp = pView.getLayoutParams();
                    if (lp != null) {
                        // A fixed layout size wins over the measured one. A measured size of 0
                        // gives a cap of 0 or less, and that cap is skipped.
                        int pw = lp.width > 0 ? lp.width : pView.getMeasuredWidth();
                        int ph = lp.height > 0 ? lp.height : pView.getMeasuredHeight();
                        double maxWidth = pw * widthRatio - padding;
                        double maxHeight = ph * heightRatio - padding2;
                        if (maxWidth > 0.0 && desiredWidth > maxWidth) desiredWidth = maxWidth;
                        if (maxHeight > 0.0 && desiredHeight > maxHeight) desiredHeight = maxHeight;
                    }
                    break;
                } else {
                    parent = pView.getParent();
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

            // A drawable without an intrinsic size reports -1, so default measuring is used.
            if (w <= 0.0 || h <= 0.0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // The image is fitted inside the box keeping its ratio. Example: drawable 200x100
                // in a 300x300 box gives scale 1.5, so 300x150 plus padding.
                double scale = Math.min(Math.abs(desiredWidth / w), Math.abs(desiredHeight / h));
                int width = padding + (int)(w * scale + 0.5f);
                int height = padding2 + (int)(h * scale + 0.5f);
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
                // Height follows width by h/w. Example: width 400 and drawable 200x100 give 200
                // plus vertical padding.
                int height = padding2 + (int)(0.5 + desiredWidth * h / w);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        } else if (adjustHeight) {
            double w = (double)d.getIntrinsicWidth();
            double h = (double)d.getIntrinsicHeight();

            if (h <= 0.0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // Width follows height by w/h. Example: height 300 and drawable 200x100 give 600
                // plus horizontal padding.
                int width = padding + (int)(0.5 + desiredHeight * w / h);
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
