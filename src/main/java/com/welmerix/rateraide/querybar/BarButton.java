/*
 * A button that can paint a solid highlight rectangle behind its text, switched on and off through
 * setColors.
 */
package com.welmerix.rateraide.querybar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/*** Specifies the appearance of a querybar button. ***/
public class BarButton extends Button {
  private final float density;
  private Paint paint;

  public BarButton(Context context) {
    this(context, null);
  }

  public BarButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BarButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Density is cached once so that onDraw can convert one dp to pixels.
    density = getResources().getDisplayMetrics().density;
  }

  /*** Sets the button color and text color. ***/
  public void setColors(int highlightColor, int textColor) {
    // Zero means no highlight: it drops the Paint so that onDraw skips the rectangle, and it
    // resets the text to black, ignoring textColor. Any other value reuses or creates the fill
    // Paint.
    if (0 != highlightColor) {
      if (null == paint) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
      }
      paint.setColor(highlightColor);
      setTextColor(textColor);
    } else {
      paint = null;
      setTextColor(Color.BLACK);
    }
    // Invalidates the view so the new colours show on the next draw.
    invalidate();
  }

  /*** Draws the background color of the button below the text. ***/
  @Override
  protected void onDraw(Canvas canvas) {
    if (null != paint) {
      // The rectangle starts one dp below the top, for example 2 px at density 2, leaving a thin
      // strip unpainted.
      canvas.drawRect(0, 1 * density, getWidth(), getHeight(), paint);
    }
    // Called after the rectangle so that the text draws on top of it.
    super.onDraw(canvas);
  }
}
