/*
 * Draws a circular progress ring: a thin grey full circle as the track and a thick round-capped
 * gradient arc over it. onSizeChanged must run before drawing because it sets the radius, centre
 * and bounding rectangle that onDraw uses. The progress is an angle in degrees drawn clockwise
 * from twelve o'clock, and 360 or more switches to drawing a full gradient circle.
 */
package com.zenvarix.lumolift.screen.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.UILog;

import java.util.Locale;

public class RingCustomView extends RelativeLayout {
    /**
     * Stored and returned only; the drawing code never renders this text.
     */
    private String text = "";
    private float centerX = 0.0f;
    private float centerY = 0.0f;
    private Paint arcPaint;
    private Paint outerCirclePaint;
    private Context context;
    private float arcRadius;
    /**
     * Stroke widths are in raw pixels; the thick width also sets how far the ring is inset from
     * the view's edges.
     */
    public static final int ARC_THICK_STROKE_WIDTH = 30;
    public static final int ARC_MEDIUM_STROKE_WIDTH = 18;
    public static final int ARC_NARROW_STROKE_WIDTH = 8;
    public static final int ARC_PADDING = 15;
    private float progressAngle;
    private RectF arcRect;
    private Path path;

    public RingCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(ARC_THICK_STROKE_WIDTH);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        outerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerCirclePaint.setStyle(Paint.Style.STROKE);
        outerCirclePaint.setStrokeWidth(ARC_NARROW_STROKE_WIDTH);
        outerCirclePaint.setColor(ContextCompat.getColor(context, R.color.disabled_grey));

        // A RelativeLayout skips onDraw by default, so without this the ring would never be
        // painted.
        setWillNotDraw(false);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setArcColor(int color) {
        arcPaint.setColor(color);
        // postInvalidate lets callers set the colour from a non-UI thread.
        postInvalidate();
    }

    /**
     * Synchronized with the getter so a worker thread can update progress; values of 360 and above
     * take the full-circle path in onDraw.
     */
    public synchronized void setArcProgress(float progressAngle) {
        this.progressAngle = progressAngle;
        postInvalidate();
    }

    public synchronized float getArcProgress() {
        return progressAngle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        UILog.debug("UI", String.format(Locale.US, "RingCustomView:w=%d h=%d oldw=%d oldh=%d", w, h, oldw, oldh));

        // Subtracting the thick stroke leaves half a stroke of room on each side so the arc isn't
        // clipped. Example: w=300, h=200 gives (200-30)/2 = 85, and 85 plus the 15-pixel half
        // stroke is exactly 100, half the shorter side.
        arcRadius = (float) ((Math.min(w, h)- ARC_THICK_STROKE_WIDTH)/ 2.0);

        centerX = w / 2.0f;
        centerY = h / 2.0f;

        // Square of side 2*radius centred in the view; for w=300, h=200 and radius 85 it spans
        // left 65, top 15, right 235, bottom 185.
        arcRect = new RectF((w - arcRadius * 2.0f) / 2.0f, (h - arcRadius * 2.0f) / 2.0f, (w - arcRadius * 2.0f) / 2.0f + arcRadius * 2.0f, (h - arcRadius * 2.0f) / 2.0f + arcRadius * 2.0f);
        path = new Path();

        // gradient for the progress arc
        Shader linearGradientShader = new LinearGradient(0, 0, w, h, ContextCompat.getColor(context, R.color.arcStartColor), ContextCompat.getColor(context, R.color.arcEndColor), Shader.TileMode.CLAMP);
        // The gradient runs diagonally from the top-left to the bottom-right corner of the view,
        // so it is rebuilt here whenever the size changes.
        arcPaint.setShader(linearGradientShader);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, arcRadius, outerCirclePaint);
        if (progressAngle < 360.0f) {
            path = new Path();
            // Starts at -90 degrees, which is the top of the circle, and sweeps clockwise by the
            // progress angle; forceMoveTo avoids a line from the path's origin.
            path.arcTo(arcRect, -90.0f, progressAngle, true);
            canvas.drawPath(path, arcPaint);
        }
        else{
            canvas.drawCircle(centerX, centerY, arcRadius, outerCirclePaint);
            // A full sweep of 360 would make the arc degenerate, so a complete circle is drawn
            // with the arc paint instead.
            canvas.drawCircle(centerX, centerY, arcRadius, arcPaint);
        }
    }
}
