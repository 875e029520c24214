/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio. The aspectFit flags choose
 * whether the width, the height or both drive the size. An optional ancestor id, with width and
 * height ratios, caps the available space at a fraction of that ancestor's size. onMeasure works
 * out the limits inside the padding, may shrink them using the ancestor, and then passes EXACTLY
 * specs for the derived size to the ImageView measure.
 */
package com.miritix.dollyparton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  /**
   * Bit 1 of aspectFit sets fitWidth and bit 2 sets fitHeight, so a value of 3 sets both and 0
   * (the default) leaves normal ImageView measuring.
   */
  private final boolean fitWidth;
  private final boolean fitHeight;
  /**
   * Holds -1 when aspectRatioParent is absent, which turns off the ancestor lookup in onMeasure.
   */
  private final int ratioParentId;
  /**
   * Both ratios default to 1.0, and when both stay at 1.0 the ancestor lookup is skipped even if
   * an ancestor id was given.
   */
  private final double widthRatio;
  private final double heightRatio;
  
  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Fit mode flags: 1 = width, 2 = height
    fitWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1;
   
    fitHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2;
    
    ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParent, -1);
    
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
    // The TypedArray must be recycled, and only after every attribute above has been read.
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int widthNoPadding;
    final int heightNoPadding;

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);


    int widthSizeNoPadding = MeasureSpec.getSize(widthMeasureSpec);
    int heightSizeNoPadding = MeasureSpec.getSize(heightMeasureSpec);

    int paddingSizeHoriz = 0;
    int paddingSizeVert = 0;

    paddingSizeHoriz = this.getPaddingLeft() + this.getPaddingRight();
    paddingSizeVert = this.getPaddingTop() + this.getPaddingBottom();

    // These limits can be zero or negative when the padding is larger than the spec size.
    widthNoPadding = MeasureSpec.getSize(widthMeasureSpec) - paddingSizeHoriz;
    heightNoPadding = MeasureSpec.getSize(heightMeasureSpec)
        - paddingSizeVert;

    double widthLimit = widthNoPadding;
    double heightLimit = heightNoPadding;
    
    // Runs only when an ancestor id is set and at least one ratio differs from 1.0.
    if (ratioParentId != -1 && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
      // Replace widthLimit / heightLimit with dimensions scaled
      // relative to the scale view's ratio, if such is defined AND is
      // smaller.
      double scaledWidthLimit = 0.0;
      double scaledHeightLimit = 0.0;
      ViewParent viewParent = this.getParent();
     
      // The top of the hierarchy is not a View, so stop there
      while (viewParent instanceof View) {
        View parent = (View) viewParent;
        // Only the nearest ancestor with the matching id is used, and the loop stops there whether
        // or not it has layout params.
        if (parent.getId() == ratioParentId) {
          ViewGroup.LayoutParams params = parent.getLayoutParams();
          if (params != null) {
            // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are negative,
            // so the ancestor's last measured width is used instead. Example: measured width 400,
            // widthRatio 0.5 and horizontal padding 20 give a limit of 180.
            double parentWidth = 
                (params.width > 0 ? 
                    params.width : parent.getMeasuredWidth());
            scaledWidthLimit = parentWidth * widthRatio - paddingSizeHoriz;
            scaledHeightLimit = 
                (params.height > 0) ? params.height * heightRatio - paddingSizeVert : 
                  parent.getMeasuredHeight() * heightRatio - paddingSizeVert;
          }
          break;
        }
        viewParent = parent.getParent();
      }

      // The scaled limits stay 0.0 when no ancestor matched, so they replace a limit only when
      // they are positive and smaller than it.
      if (scaledWidthLimit > 0.0 && widthLimit > scaledWidthLimit) {
        widthLimit = scaledWidthLimit;
      }
      if (scaledHeightLimit > 0.0 && heightLimit > scaledHeightLimit) {
        heightLimit = scaledHeightLimit;
      }
    }

    Drawable d = this.getDrawable();

    if (d != null) {

      if (fitWidth && fitHeight) {
        double intrinsicWidth = d.getIntrinsicWidth();
        double intrinsicHeight = d.getIntrinsicHeight();
        
        // A drawable with no intrinsic size reports -1, so it falls through to the default
        // measuring.
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
          final double widthMultiplier = widthLimit / intrinsicWidth;
          final double heightMultiplier = heightLimit / intrinsicHeight;
          // The smaller scale keeps the image inside both limits. Example: drawable 200x100,
          // limits 300x300 give multipliers 1.5 and 3, so 300x150 plus padding. An unspecified
          // dimension (as in a scrolling parent) is unbounded, so only the other one limits.
          final double multiplier = heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(widthMultiplier)
              : widthMode == MeasureSpec.UNSPECIFIED ? Math.abs(heightMultiplier)
              : Math.min(Math.abs(widthMultiplier), Math.abs(heightMultiplier));

          // Adding 0.5 before the int cast rounds to the nearest pixel, and the padding is added
          // back so the drawable fills exactly the inner area.
          int newWidth = (int) (multiplier * intrinsicWidth + 0.5) + paddingSizeHoriz;
          int newHeight = (int) (multiplier * intrinsicHeight + 0.5) + paddingSizeVert;
  
          super.onMeasure(
              MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (fitWidth) {
        double intrinsicWidth = d.getIntrinsicWidth();
        double intrinsicHeight = d.getIntrinsicHeight();
        if (intrinsicWidth > 0) {
          // The width spec passes through unchanged, and only the height is derived. Example:
          // widthLimit 300 with a 200x100 drawable gives 150, plus the vertical padding, as an
          // EXACTLY height.
          int newHeight = (int) (widthLimit * intrinsicHeight / intrinsicWidth + 0.5);
          super.onMeasure(
              widthMeasureSpec,
              MeasureSpec.makeMeasureSpec(newHeight + paddingSizeVert, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (fitHeight) {
        double intrinsicWidth = d.getIntrinsicWidth();
        double intrinsicHeight = d.getIntrinsicHeight();
        if (intrinsicHeight > 0) {
          // The height spec is kept, and the width follows it. Example: heightLimit 300 with a
          // 200x100 drawable gives 600, plus the horizontal padding.
          int newWidth = (int) (heightLimit * intrinsicWidth / intrinsicHeight + 0.5);
          super.onMeasure(
              MeasureSpec.makeMeasureSpec(newWidth + paddingSizeHoriz, MeasureSpec.EXACTLY),
              heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        // With no fit flag set, the ratio attributes have no effect on the size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
  
}
