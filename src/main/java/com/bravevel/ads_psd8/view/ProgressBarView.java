/*
 * Draws progress as 15 dots on a 270-degree arc, lighting those the current progress has reached.
 * setMax and setProgress store values and request a redraw; onDraw computes the geometry once, on
 * the first draw with a nonzero size, then places each dot and picks its colour.
 */
package com.bravevel.ads_psd8.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.dsp.core.util.AppLog;

public class ProgressBarView extends View {
    private Paint trackPaint;
    private Paint progressPaint;
    private Paint glowPaint;
    private RectF bounds;

    private int centerX;
    private int centerY;
    private int radius;
    private int strokeWidth;
    private float max;//进度最大
    private float progress;//当前进度
    private int width;
    private int height;

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private float clamp(float f) {
        if (f < 0)
            return 0;
        if (f > max)
            return max;
        return f;
    }

    private void initPaints() {
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);

        glowPaint = new Paint();
        glowPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (width == 0 || height == 0) {
            width = this.getWidth();
            height = this.getHeight();
            AppLog.log("ProgressBarView", "width: " + width);
            AppLog.log("ProgressBarView", "height: " + height);
            centerX = width / 2;
            centerY = height / 2;

            // For a 260 by 300 view: radius 130, strokeWidth 10, then radius 120, so each dot of
            // radius 5 stays inside the view.
            radius = Math.min(width, height) / 2;
            strokeWidth = radius / 13;
            radius -= strokeWidth;

            bounds = new RectF();
            bounds.left = centerX - radius;
            bounds.top = centerY - radius;
            bounds.right = centerX + radius;
            bounds.bottom = centerY + radius;
        }
        // Before setMax, max is 0 and cur is NaN, so every comparison below fails and all dots
        // stay grey.
        float cur = progress/max*270.0f;
        // 在270度的弧上等距绘制15个圆点，已到达进度的点高亮
        float div = 270.0f/14.0f;
        for (int i=0; i<15; i++) {
            // Angles run from 45 to 315 degrees; with x from minus sine and y from plus cosine,
            // the first dot sits lower left, the middle one at the top and the last lower right.
            float degree = div*i+45;
            double angle = (float) (degree/180.0f*Math.PI);
            float x = Math.abs(centerX-radius*(float)Math.sin(angle));
            float y = Math.abs(centerY+radius*(float)Math.cos(angle));
            // With max 100 and progress 40, cur is 108, so dots 0 to 5 light; below 2 degrees,
            // about 0.74 percent of max, none light.
            if (cur>=div*i && cur >= 2) {
                progressPaint.setColor(Color.parseColor("#ff1E88E5"));
            }else {
                progressPaint.setColor(Color.parseColor("#80808080"));
            }


            canvas.drawCircle(x, y, strokeWidth/2, progressPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(float progress) {
        // Clamps to 0..max, so with max 100 a value of 120 becomes 100 and -5 becomes 0.
        progress = clamp(progress);
        this.progress = progress;
        invalidate();
    }


}
