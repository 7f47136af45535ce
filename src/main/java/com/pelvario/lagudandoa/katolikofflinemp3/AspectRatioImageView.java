/*
 * An ImageView that derives one or both of its measured sides from its drawable's intrinsic aspect
 * ratio. The constructor reads the XML attributes once into final fields, and onMeasure uses them
 * on every pass. Measurement first works out the content space the specs allow, minus padding.
 * That space can be capped by an ancestor's size scaled by the two ratios. The dimensionFlags bits
 * then choose the rule: fit the drawable inside the box, take height from width, take width from
 * height, or plain ImageView measuring.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  /**
   * Bit 1 of dimensionFlags sets useWidth and bit 2 sets useHeight, so a value of 3 enables both,
   * 1 only width, 2 only height, and 0 neither.
   */
  private final boolean useWidth;
  private final boolean useHeight;
  /**
   * View.NO_ID when the referenceView attribute is absent, which turns off the ancestor cap.
   */
  private final int referenceViewId;
  private final double widthRatio;
  private final double heightRatio;

  /**
   * Used when inflating from XML; delegates with defStyle 0, so the attributes come only from the
   * layout and the theme.
   */
  public AspectRatioImageView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    // Attribute initialization
    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    this.useWidth = (a.getInt(R.styleable.AspectRatioImageView_dimensionFlags, 0) & 1) == 1;
    this.useHeight = (a.getInt(R.styleable.AspectRatioImageView_dimensionFlags, 0) & 2) == 2;
    // Both ratios default to 1.
    this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
    this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
    this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

    // Must come after every read from the TypedArray, because a recycled array must not be used
    // again.
    a.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    // Padding is taken out here so that all scaling works on the content area, and it is added
    // back when the final specs are built.
    final int paddingSize = getPaddingLeft() + getPaddingRight();
    final int paddingVertical = getPaddingTop() + getPaddingBottom();
    // Spec sizes are used whatever the mode, so with UNSPECIFIED the size can be 0, and then the
    // derived side comes out as just the padding.
    double originalWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingSize;
    double originalHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;
    // -1 marks that no reference size was found; the caps below only apply to positive values.
    double referenceWidth = -1d;
    double referenceHeight = -1d;

    // Honor a reference view, if any
    if (this.referenceViewId != View.NO_ID) {
      // When both ratios are exactly 1, the reference view is ignored entirely and no cap is
      // applied.
      if (!(this.widthRatio == 1 && this.heightRatio == 1)) {
        // The search starts at the parent, so this view can never be its own reference; only
        // ancestors are checked.
        View view = (getParent() instanceof View) ? (View) getParent() : null;

        // Find the first parent view with id = referenceViewId
        while (view != null) {
          if (view.getId() == this.referenceViewId) {
            final ViewGroup.LayoutParams referenceLayoutParams = view.getLayoutParams();
            if (referenceLayoutParams != null) {
              // A fixed layout size (>0) is preferred. MATCH_PARENT and WRAP_CONTENT are negative,
              // so they fall back to the measured size, which during the ancestor's own measure
              // pass still holds its previous result, or 0 before its first pass.
              if (referenceLayoutParams.width > 0) {
                referenceWidth = referenceLayoutParams.width;
              }
              else {
                referenceWidth = view.getMeasuredWidth();
              }
              // Example: reference width 400, widthRatio 0.5 and horizontal padding 20 give a
              // content cap of 180.
              referenceWidth = (referenceWidth * this.widthRatio) - paddingSize;

              if (referenceLayoutParams.height > 0) {
                referenceHeight = referenceLayoutParams.height;
              }
              else {
                referenceHeight = view.getMeasuredHeight();
              }
              referenceHeight = (referenceHeight * this.heightRatio) - paddingVertical;

              // Caps only shrink the available space and never enlarge it; a reference result of 0
              // or less leaves the spec size as is.
              if ((referenceWidth > 0) && (originalWidth > referenceWidth)) {
                originalWidth = referenceWidth;
              }
              if ((referenceHeight > 0) && (originalHeight > referenceHeight)) {
                originalHeight = referenceHeight;
              }
            }
            // The walk stops at the first matching ancestor even when it has no layout params.
            break;
          }
          view = (view.getParent() instanceof View) ? (View) view.getParent() : null;
        }
      }
    }

    final Drawable drawable = getDrawable();
    if (drawable != null) {
      if (this.useWidth && this.useHeight) {
        // Both sides requested
        final double originalDrawableWidth = drawable.getIntrinsicWidth();
        final double originalDrawableHeight = drawable.getIntrinsicHeight();

        // Example: a 300x200 content box and a 100x100 drawable give scaleW 3 and scaleH 2. The
        // smaller, 2, yields 200x200 plus padding, so the whole drawable fits inside the box.
        if ((originalDrawableWidth > 0) && (originalDrawableHeight > 0)) {
          // Calculate scaling (width and height)

          // Use absolute value since percentage of scaling must be positive.
          final double scaleW = Math.abs(originalWidth / originalDrawableWidth);
          final double scaleH = Math.abs(originalHeight / originalDrawableHeight);

          // Find the smaller scale (this policy ensures that the drawable will be all inside the bounds)
          final double scale = Math.min(scaleW, scaleH);

          // Size the dimensions
          // Round to the nearest pixel
          final int dimensionWidth = paddingSize + (int) ((originalDrawableWidth * scale) + 0.5);
          // Adding 0.5 before the int cast rounds non-negative values half up, for example 149.5
          // becomes 150.
          final int dimensionHeight = paddingVertical + (int) ((originalDrawableHeight * scale) + 0.5);

          final int finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(dimensionWidth, MeasureSpec.EXACTLY);
          final int finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(dimensionHeight, MeasureSpec.EXACTLY);
          // Both specs are replaced with EXACTLY, so the parent's original modes no longer affect
          // the size ImageView settles on.
          super.onMeasure(finalWidthMeasureSpec, finalHeightMeasureSpec);
        }
        else {
          // Drawables without an intrinsic size report -1 here, and then default measuring is
          // used.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (this.useWidth) {
        // Fixed width
        final double originalDrawableWidth = drawable.getIntrinsicWidth();

        if (originalDrawableWidth > 0) {
          final double originalDrawableHeight = drawable.getIntrinsicHeight();

          // The width spec is kept and only the height is derived. Example: content width 300 and
          // a 200x100 drawable give a height of 150 plus vertical padding.
          final double scaledDrawableHeight = originalWidth * originalDrawableHeight / originalDrawableWidth;

          final int dimensionHeight = paddingVertical + (int) (scaledDrawableHeight + 0.5);

          final int finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(dimensionHeight, MeasureSpec.EXACTLY);
          super.onMeasure(widthMeasureSpec, finalHeightMeasureSpec);
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (this.useHeight) {
        // Fixed height
        final double originalDrawableHeight = drawable.getIntrinsicHeight();

        if (originalDrawableHeight > 0) {
          final double originalDrawableWidth = drawable.getIntrinsicWidth();

          // The mirror of the width-only case. Example: content height 150 and a 200x100 drawable
          // give a width of 300 plus horizontal padding.
          final double scaledDrawableWidth = originalHeight * originalDrawableWidth / originalDrawableHeight;

          final int dimensionWidth = paddingSize + (int) (scaledDrawableWidth + 0.5);

          final int finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(dimensionWidth, MeasureSpec.EXACTLY);
          super.onMeasure(finalWidthMeasureSpec, heightMeasureSpec);
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else {
        // No fixed side
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else {
      // No drawable, default measuring
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
