// Stand-in for the outside knob library, written from its callers.
package pro.usura.usuraknob;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round knob turned by touch. Angles run from getMinAngle() to getMaxAngle(): 0 is at the
 * bottom-left, and the sweep goes clockwise through the top to 300 at the bottom-right, leaving a
 * 60-degree gap at the bottom. A touch in the gap clamps to the nearer end.
 */
public class KnobView extends View {
    private static final float MIN_ANGLE = 0.0f;
    private static final float MAX_ANGLE = 300.0f;
    // Angle 0 sits this many degrees clockwise from straight down.
    private static final float START_OFFSET = 30.0f;

    private Paint knobPaint;
    private Paint indicatorPaint;
    private float currentAngle = MIN_ANGLE;
    private OnAngleChangeListener listener;

    public KnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        knobPaint = new Paint();
        knobPaint.setAntiAlias(true);
        knobPaint.setColor(Color.parseColor("#FF424242"));
        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setColor(Color.WHITE);
        indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setListener(OnAngleChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the angle shown, without telling the listener.
     */
    public void setCurrentAngle(float angle) {
        currentAngle = angle;
        invalidate();
    }

    public float getMinAngle() {
        return MIN_ANGLE;
    }

    public float getMaxAngle() {
        return MAX_ANGLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2.0f;
        float centerY = getHeight() / 2.0f;
        // The knob leaves room for a ring of dots drawn around it.
        float radius = Math.min(getWidth(), getHeight()) / 2.0f * 0.7f;
        canvas.drawCircle(centerX, centerY, radius, knobPaint);

        // Degrees clockwise from straight down, as on screen.
        double rad = Math.toRadians(currentAngle + START_OFFSET);
        float sin = (float) Math.sin(rad);
        float cos = (float) Math.cos(rad);
        indicatorPaint.setStrokeWidth(Math.max(2.0f, radius / 10.0f));
        canvas.drawLine(centerX - radius * 0.55f * sin, centerY + radius * 0.55f * cos,
                centerX - radius * 0.85f * sin, centerY + radius * 0.85f * cos, indicatorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - getWidth() / 2.0f;
            float dy = event.getY() - getHeight() / 2.0f;
            // Degrees clockwise from straight down: left is 90, top 180, right 270.
            float fromDown = (float) Math.toDegrees(Math.atan2(-dx, dy));
            if (fromDown < 0) {
                fromDown += 360.0f;
            }
            float angle = fromDown - START_OFFSET;
            if (angle < MIN_ANGLE) {
                angle = MIN_ANGLE;
            } else if (angle > MAX_ANGLE) {
                angle = MAX_ANGLE;
            }
            currentAngle = angle;
            invalidate();
            if (listener != null) {
                listener.onAngleChange(angle);
            }
        }
        return true;
    }
}
