/*
 * Image view that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * XML attributes once into final fields: which dimension to adjust, an optional ancestor id, and
 * width and height ratios. onMeasure starts from the offered space minus padding and may cap it by
 * the named ancestor's size times those ratios. It then computes the adjusted dimension from the
 * drawable and passes EXACTLY specs to ImageView.onMeasure. In every other case it passes the
 * original specs through unchanged.
 */
package com.alvifen.sihr;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A custom {@link android.widget.ImageView} that supports setting the
 * width or height of the view to match the image's intrinsic aspect ratio (shape).
 * The available space can be limited by the size of a given ancestor view.
 */
public class AspectRatioImageView
        extends ImageView {

    /**
     * Bit 1 of the adjust attribute sets adjustWidth and bit 2 sets adjustHeight. With both set,
     * the image is fitted inside the available box with its shape kept. With only one set, the
     * other dimension is derived from the given one.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Resource id of the ancestor to limit against. It is -1 when the attribute is absent, and -1
     * turns the limit off.
     */
    private final int     parentId;
    /**
     * Fractions of the ancestor's size that may be used, both 1.0 by default. When both are
     * exactly 1.0 the ancestor is ignored even if parentId is set.
     */
    private final double  widthRatio;
    private final double  heightRatio;


    /*--------------------------------------------------
        Inflation
     --------------------------------------------------*/
    public AspectRatioImageView( final Context context,
                                 final AttributeSet attrs ) {
        this( context, attrs, 0 );
    }


    public AspectRatioImageView( final Context context,
                                 final AttributeSet attrs,
                                 final int defStyle ) {
        super( context, attrs, defStyle );

        // Values come from the XML attributes, falling back to the theme attribute named by
        // defStyle.
        final TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0 );

        int adjust = a.getInt( R.styleable.AspectRatioImageView_adjust, 0 );
        // An adjust value of 3 sets both flags, 1 only width, 2 only height, and 0 (the default)
        // neither, in which case measuring falls through to plain ImageView behaviour.
        adjustWidth  = ( (adjust & 1) == 1 );
        adjustHeight = ( (adjust & 2) == 2 );

        parentId    = a.getResourceId( R.styleable.AspectRatioImageView_ancestor, -1 );
        widthRatio  = a.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1.0f );
        heightRatio = a.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1.0f );

        // The TypedArray has to be recycled after reading; every value needed has already been
        // copied into fields.
        a.recycle();

    }


    @Override
    protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec ) {
        final int widthMode   = MeasureSpec.getMode( widthMeasureSpec );
        final int heightMode  = MeasureSpec.getMode( heightMeasureSpec );
        final int widthSize   = MeasureSpec.getSize( widthMeasureSpec );
        final int heightSize  = MeasureSpec.getSize( heightMeasureSpec );
        final int vPaddings   = this.getPaddingTop() + this.getPaddingBottom();
        final int hPaddings   = this.getPaddingLeft() + this.getPaddingRight();


        double width    = ( (double)widthSize ) - hPaddings;
        double height   = ( (double)heightSize ) - vPaddings;
        double desiredWidth  = -1;
        double desiredHeight = -1;
        // If a specific ancestor view (parentId) is provided and a ratio differs from 1, constrain our
        // width and height to not exceed that view's dimensions scaled by the ratios, minus padding.

        if ( this.parentId != -1 ) {
            if ( ( 1.0 != widthRatio ) || ( 1.0 != heightRatio ) ) {
                View parentView = ( this.getParent() instanceof View ) ? (View)this.getParent() : null;
                // Walks up until the id matches; if nothing matches, the walk ends at the window's
                // root, whose parent is no View, so parentView ends null and no limit applies.
                while ( ( parentView != null ) && ( parentView.getId() != parentId ) ) {
                    parentView = ( parentView.getParent() instanceof View ) ? (View)parentView.getParent() : null;
                }

                if ( parentView != null ) {
                    final ViewGroup.LayoutParams parentParams = parentView.getLayoutParams();
                    if ( parentParams != null ) {
                        // A fixed layout size (positive pixels) wins. MATCH_PARENT (-1) and
                        // WRAP_CONTENT (-2) are not positive, so the ancestor's last measured size
                        // is used instead. Example: ancestor width 400, widthRatio 0.5 and 20 px
                        // of horizontal padding give desiredWidth 180.
                        if ( parentParams.width > 0 ) {
                            desiredWidth = ( ( parentParams.width * widthRatio ) - hPaddings );
                        }
                        else {
                            desiredWidth = ( ( parentView.getMeasuredWidth() * widthRatio ) - hPaddings );
                        }

                        if ( parentParams.height > 0 ) {
                            desiredHeight = ( ( parentParams.height * heightRatio ) - vPaddings );
                        }
                        else {
                            desiredHeight = ( ( parentView.getMeasuredHeight() * heightRatio ) - vPaddings );
                        }

                        // Limits only ever shrink the size. A non-positive desired size, such as
                        // from a not-yet-measured ancestor, or one larger than the offered space,
                        // leaves it unchanged.
                        if ( ( desiredHeight > 0 ) && ( height > desiredHeight ) ) {
                            height = desiredHeight;
                        }

                        if ( ( desiredWidth > 0 ) && ( width > desiredWidth ) ) {
                            width = desiredWidth;
                        }
                    }
                }
            }
        }

        final Drawable drawable = this.getDrawable();

        if ( null != drawable ) {
            if ( adjustWidth && adjustHeight ) {
                double imageWidth   = drawable.getIntrinsicWidth();
                double imageHeight  = drawable.getIntrinsicHeight();
                double scalingRatio = -1;

                // Drawables without an intrinsic size report -1, so the view falls back to the
                // given specs. Otherwise the smaller scale factor is used so the image fits both
                // ways. Example: a 300x200 box and a 100x100 image give factors 3 and 2, so scale
                // 2 and a 200x200 result plus padding.
                if ( imageWidth > 0 && imageHeight > 0 ) {
                    double scaleWidth = Math.abs( width / imageWidth );
                    double scaleHeight = Math.abs( height / imageHeight );
                    scalingRatio = Math.min( scaleHeight, scaleWidth );
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    imageWidth   = (int)( ( scalingRatio * imageWidth ) + 0.5 );
                    imageHeight  = (int)( ( scalingRatio * imageHeight ) + 0.5 );

                    final int widthSpec  = MeasureSpec.makeMeasureSpec( (int)imageWidth + hPaddings, MeasureSpec.EXACTLY );
                    final int heightSpec = MeasureSpec.makeMeasureSpec( (int)imageHeight + vPaddings, MeasureSpec.EXACTLY );

                    super.onMeasure( widthSpec, heightSpec );
                }
                else {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            }
            else if ( adjustWidth ) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                if ( intrinsicWidth > 0 ) {
                    // The width spec is kept and height = width × intrinsicHeight /
                    // intrinsicWidth, rounded, plus vertical padding. Example: width 300 and a
                    // 600x400 image give height 200. Note that width here may already be capped by
                    // the ancestor while the width spec is not.
                    final int heightSpec = MeasureSpec.makeMeasureSpec( (int)( 0.5 + ( ( width * drawable.getIntrinsicHeight() ) / intrinsicWidth ) ) + vPaddings, MeasureSpec.EXACTLY );
                    super.onMeasure( widthMeasureSpec, heightSpec );
                }
                else {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            }
            else if ( adjustHeight ) {
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if ( intrinsicHeight > 0 ) {
                    // Mirror of the case above: the height spec is kept and width = height ×
                    // intrinsicWidth / intrinsicHeight, rounded, plus horizontal padding.
                    final int widthSpec = MeasureSpec.makeMeasureSpec( (int)( 0.5 + ( ( height * drawable.getIntrinsicWidth() ) / intrinsicHeight ) ) + hPaddings, MeasureSpec.EXACTLY );
                    super.onMeasure( widthSpec, heightMeasureSpec );
                }
                else {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            }
            else {
                super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            }
        }
        else {
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        }

    }


}
