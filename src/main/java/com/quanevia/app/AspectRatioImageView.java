/*
 * Sizes an image view so the drawable keeps its proportions along the axes marked as fixed,
 * optionally capping the available space by a fraction of a chosen ancestor's size. The
 * constructor reads the fixed-axis flags, the two ratios and the ancestor id from XML attributes
 * once. onMeasure then works out the content-area size from the incoming specs minus padding and
 * shrinks it to the ancestor-derived limits. It derives the free dimension from the drawable's
 * intrinsic width-to-height ratio, adds the padding back and hands EXACTLY specs to
 * ImageView.onMeasure.
 */
package com.quanevia.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that supports aspect ratio / scale.
 */

public class AspectRatioImageView extends ImageView {

    /**
     * True when bit 0x1 of the fixed attribute is set, so the value 1 fixes width only, 2 fixes
     * height only and 3 fixes both.
     */
    private final boolean widthFixed;

    private final boolean heightFixed;

    private final double widthRatio;

    private final double heightRatio;

    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);

    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        widthFixed = (a.getInt(R.styleable.AspectRatioImageView_fixed, 0) & 0x1) == 0x1;
        heightFixed = (a.getInt(R.styleable.AspectRatioImageView_fixed, 0) & 0x2) == 0x2;
        // -1 means no ancestor is consulted during measuring.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        // Both ratios default to 1.0, and when both stay at 1.0 the ancestor lookup is skipped
        // even if an ancestor id is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray must be recycled once every value has been copied into the final fields,
        // since it cannot be read after recycling.
        a.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is taken off here so pwsize and phsize describe the content area, then added
        // back to every EXACTLY spec built below.
        int hvalue = getPaddingLeft() + getPaddingRight();
        int vvalue = getPaddingTop() + getPaddingBottom();

        double pwsize = widthSize - hvalue;
        double phsize = heightSize - vvalue;

//if there's a parent to consider
        if((parentId != -1) && !((widthRatio == 1.0) && (heightRatio == 1.0))) {

            // Walks up the hierarchy until the ancestor with the configured id is found; the loop
            // ends without a match when it reaches a parent that is not a View, such as the view
            // root.
            ViewParent viewParent = getParent();

            while (viewParent instanceof View) {

                View v = (View) viewParent;

                if(v.getId() == parentId) {

//get the absolute size of the parent
                    ViewGroup.LayoutParams lp = v.getLayoutParams();

                    double pw = -1.0;
                    double ph = -1.0;

                    if(lp != null) {

                        // A positive layout width is an explicit pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the ancestor's last
                        // measured width.
                        if (lp.width > 0) {

                            pw = lp.width;

                        } else {

                            pw = v.getMeasuredWidth();

                        }

                        // Example: an ancestor 400 wide with widthRatio 0.5 and 20 of horizontal
                        // padding gives 400 * 0.5 - 20 = 180, so a content width of 300 is cut to
                        // 180.
                        pw *= widthRatio;
                        pw -= hvalue;

                        if (lp.height > 0) {

                            ph = lp.height;

                        } else {

                            ph = v.getMeasuredHeight();

                        }

                        ph *= heightRatio;
                        ph -= vvalue;

                        // The limit only ever shrinks the available size, and a zero or negative
                        // limit is ignored.
                        if((pw > 0) && (pwsize > pw)) {

                            pwsize = pw;

                        }

                        if((ph > 0) && (phsize > ph)) {

                            phsize = ph;

                        }

                    }

                    // The search stops at the first matching ancestor, even when it has no layout
                    // params.
                    break;

                } else {

                    viewParent = v.getParent();

                }

            }

        }

        Drawable d = getDrawable();

        if(d != null) {

            if(widthFixed && heightFixed) {

                double dwidth  = d.getIntrinsicWidth();
                double dheight = d.getIntrinsicHeight();

                // A drawable with no intrinsic size reports -1, so it is measured normally, as is
                // a view whose specs are both UNSPECIFIED.
                if((dwidth > 0) && (dheight > 0) && ((widthMode != MeasureSpec.UNSPECIFIED) || (heightMode != MeasureSpec.UNSPECIFIED))) {

                    // One scale fits the drawable inside the box: 200x100 in 300x300 gives
                    // min(1.5, 3) = 1.5, so 300x150. The +0.5 rounds to nearest. An UNSPECIFIED
                    // axis (a scrolling container) sets no limit.
                    double wscale = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(pwsize / dwidth);
                    double hscale = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(phsize / dheight);
                    double width  = dwidth  * Math.min(wscale, hscale);
                    double height = dheight * Math.min(wscale, hscale);

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width + 0.5) + hvalue, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int)(height + 0.5) + vvalue, MeasureSpec.EXACTLY));

                } else {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                }

            } else if(widthFixed) {

                double dwidth = d.getIntrinsicWidth();

                // An UNSPECIFIED width (a horizontally scrolling container) gives no width to
                // follow, so the view is measured normally.
                if((dwidth > 0) && (widthMode != MeasureSpec.UNSPECIFIED)) {

                    double dheight = d.getIntrinsicHeight();

                    // Example: content width 300 and a 200x100 drawable give a height of 300 * 100
                    // / 200 = 150, plus vertical padding.
                    double height = pwsize * dheight / dwidth;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(height + 0.5) + vvalue, MeasureSpec.EXACTLY));

                } else {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                }

            } else if(heightFixed) {

                double dheight = d.getIntrinsicHeight();

                if((dheight > 0) && (heightMode != MeasureSpec.UNSPECIFIED)) {

                    double dwidth = d.getIntrinsicWidth();

                    // Example: content height 120 and a 200x100 drawable give a width of 120 * 200
                    // / 100 = 240, plus horizontal padding.
                    double width = phsize * dwidth / dheight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width + 0.5) + hvalue, MeasureSpec.EXACTLY), heightMeasureSpec);

                } else {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                }

            } else {

                // With no fixed axis the view is measured as a plain ImageView, so the ancestor
                // limits have no effect.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            }

        } else {

            // Without a drawable there are no intrinsic proportions to follow.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        }

    }

}
