/*
 * Draws a circular progress ring: a light grey full circle, an arc over it from the top sweeping
 * clockwise by progressAngle degrees, and a filled dot at the arc's end while the sweep is below
 * 360. onSizeChanged must run before the first draw, because it sets the radius, centre and
 * bounding square that onDraw reads. setArcProgress and setArcColor may be called from any thread
 * and only request a redraw.
 */
package com.zenvarix.lumolift.screen.firmwareupdate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FwUpdateActivityView extends RelativeLayout {
    public static final int ARC_PADDING = 15;

    public static final int STROKE_WIDTH = 8;

    private RectF arcRect = null;

    // arc properties
    private float progressAngle = 0;
    private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // text properties
    private String text = "";

    private float arcRadius = 0;
    private float centerX = 0;
    private float centerY = 0;

    private Paint outerCirclePaint;
    private Path path;
    private Paint arcTipPaint;

    public FwUpdateActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.parseColor("#ffffff"));

        outerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerCirclePaint.setStrokeWidth(STROKE_WIDTH);
        outerCirclePaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(STROKE_WIDTH);
        outerCirclePaint.setColor(Color.LTGRAY);

        arcTipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // fill the circle
        arcTipPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        arcTipPaint.setStrokeWidth(0.8f);
        arcTipPaint.setColor(Color.parseColor("#ffffff"));
        // A ViewGroup skips onDraw by default, so without this the ring would never be painted.
        this.setWillNotDraw(false);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setArcColor(int arcColor) {
        arcPaint.setColor(arcColor);
        arcTipPaint.setColor(arcColor);
        postInvalidate();
    }

    /**
     * Synchronized with the getter, and posted through postInvalidate, so a worker or animator
     * thread can drive the angle.
     */
    public synchronized void setArcProgress(float angle) {
        progressAngle = angle;
        postInvalidate();
    }

    public synchronized float getArcProgress() {
        return progressAngle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Fits the largest circle into the shorter side less ARC_PADDING on each edge, which keeps
        // the stroke inside the view; for example, 400x300 gives (300 - 30) / 2 = 135.
        arcRadius = (Math.min(w, h) - (ARC_PADDING * 2)) / 2.0f;
        centerX = w / 2.0f;
        centerY = h / 2.0f;
        // Builds a square of side 2 * radius centred in the view; for 400x300 it spans from 65,15
        // to 335,285.
        arcRect = new RectF((w - arcRadius * 2) / 2.0f, (h - arcRadius * 2) / 2.0f, (w - arcRadius * 2) / 2.0f + (arcRadius * 2), (h - arcRadius * 2) / 2.0f + (arcRadius * 2));
        path = new Path();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(centerX, centerY, arcRadius, outerCirclePaint);

        if(progressAngle <= 360) {
            path = new Path();
            // A start angle of -90 is 12 o'clock, and positive sweeps run clockwise on the canvas.
            path.arcTo(arcRect, -90, progressAngle, true);
            canvas.drawPath(path, arcPaint);
        }

        if(progressAngle < 360) {
            PathMeasure pathMeasure = new PathMeasure(path, false);
            float position[] = new float[2];
            position[0] = centerX;
            // This is the fallback tip position, because getPosTan leaves the array unchanged for
            // a zero-length path, so at 0 degrees the dot sits at (centerX, 18).
            position[1] = 18;

            float distance = pathMeasure.getLength();

            pathMeasure.getPosTan(distance, position, null);

            canvas.drawCircle(position[0], position[1], 16, arcTipPaint);
        }
    }
}
