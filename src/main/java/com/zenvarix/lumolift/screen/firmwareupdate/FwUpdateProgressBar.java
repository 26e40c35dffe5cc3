/*
 * Draws a horizontal progress line across the view's vertical centre, inset by SIDE_SPACING on
 * each side. The dialog fragment animates it through an ObjectAnimator on the "Progress" property,
 * which calls setProgress as the animation runs. setProgress stores the value and requests a
 * redraw, and onDraw picks one of three looks from it. onSizeChanged must run before drawing,
 * since it fills in the line ends.
 */
package com.zenvarix.lumolift.screen.firmwareupdate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom view for the firmware update progress bar.
 */
public class FwUpdateProgressBar extends View {
    public static final int SIDE_SPACING = 20;
    public static final float STROKE_WIDTH = 10f;

    private Paint barPaint;
    private Paint backgroundBarPaint;
    private Paint successPaint;

    private float maxBarWidth = 0f;
    private float progress = 0f;

    private float startY;
    private float endX;
    private float endY;
    private float startX;

    public FwUpdateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(Color.parseColor("#fc6625"));
        barPaint.setStrokeWidth(STROKE_WIDTH);
        barPaint.setStyle(Paint.Style.STROKE);

        backgroundBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundBarPaint.setColor(Color.BLACK);
        backgroundBarPaint.setStrokeWidth(STROKE_WIDTH);
        backgroundBarPaint.setStyle(Paint.Style.STROKE);

        successPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        successPaint.setColor(Color.parseColor("#addc91"));
        successPaint.setStrokeWidth(STROKE_WIDTH);
        successPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        startX = SIDE_SPACING;
        startY = (float)h/2.0f;
        endY = startY;
        endX = w - SIDE_SPACING;
        maxBarWidth = endX - startX;
    }

    @Override
    synchronized public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // At exactly 0 nothing is drawn; below 1 a black full-width track is drawn with the filled
        // part over it; at 1 or more the whole line is drawn in the success paint.
        if(progress != 0f) {
            if (progress < 1.0f) {
                // draw filled line
                canvas.drawLine(startX, startY, endX, endY, backgroundBarPaint);
                // The filled length scales with progress; for example, a width of 300 gives a 260
                // track starting at 20, so 0.4 ends at 20 + 0.4 * 260 = 124.
                canvas.drawLine(startX, startY, startX + progress * maxBarWidth, endY, barPaint);
            } else {
                canvas.drawLine(startX, startY, endX, endY, successPaint);
            }
        }
    }

    synchronized public float getProgress() {
        return progress;
    }

    /**
     * Synchronized with onDraw and getProgress, and postInvalidate lets threads other than the UI
     * thread call it.
     */
    synchronized public void setProgress(float progress) {
        this.progress = progress;
        postInvalidate();
    }
}
