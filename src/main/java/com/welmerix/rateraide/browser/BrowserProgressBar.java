/*
 * Thin horizontal bar that draws load progress as a filled share of its width. Values 1 to 100
 * count as loading, while 101 counts as finished and is not drawn.
 */
package com.welmerix.rateraide.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

public class BrowserProgressBar extends View {

    int width;
    int height;
    int progress;
    Paint paint;

    public BrowserProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progress = 0;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, android.R.color.holo_blue_bright));
    }

    public boolean isLoading() {
        return progress > 0 && progress <= 100;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress <= 100) {
            // Example: progress 40 on a 500-pixel view fills 0 to 200; progress 0 draws an empty
            // rectangle.
            float ratio = (float) progress / 100;
            int endPoint = (int) (ratio * width);
            Rect sourceRect = new Rect(0, 0, endPoint, height);
            canvas.drawRect(sourceRect, paint);
        }
        // A full bar is drawn once at 100, then the value switches to 101 and the view redraws
        // with nothing drawn, leaving isLoading false.
        if (100 == progress) {
            progress = 101;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }

    public void setLoadProgress(int newProgress) {
        this.progress = newProgress;
        invalidate();
    }
}
