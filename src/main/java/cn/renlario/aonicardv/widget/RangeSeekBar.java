/*
 * Keeps both thumbs as shares of the bar from 0 to 1 and converts at the edges. Setters turn
 * values into shares, getters turn shares into rounded ms, drawing turns shares into x pixels, and
 * touches turn x back into shares. A touch down picks the nearer thumb within reach, moves drag
 * it, clamped to the bar and to the min cut gap, and up or cancel ends the drag. The listener
 * hears the down, the end and, when enabled, each move.
 */
package cn.renlario.aonicardv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import cn.renlario.aonicardv.util.DeviceUtils;

/**
 * A bar with two thumbs that choose a range between an absolute minimum and maximum, in ms. The
 * thumbs keep at least the min cut time apart.
 */
public class RangeSeekBar extends View {
    public enum Thumb {
        MIN, MAX
    }

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action, boolean isMin, Thumb pressedThumb);
    }

    private static final int COLOR_THUMB = Color.WHITE;
    private static final int COLOR_THUMB_PRESSED = Color.rgb(255, 152, 0);
    private static final int COLOR_RANGE = Color.argb(160, 255, 152, 0);

    private final long absoluteMinValue;
    private final long absoluteMaxValue;
    /**
     * Serves as the thumb size and as an inset at both ends, so a thumb at 0 or 1 is drawn whole.
     */
    private final float thumbRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Positions as a share of the whole bar, 0 to 1.
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    /**
     * The min cut time as a share of the bar; only drags apply it, and the setters ignore it.
     */
    private double minCutShare = 0d;
    /**
     * Null while no drag is in progress.
     */
    private Thumb pressedThumb = null;
    /**
     * Off by default, so moves redraw without telling the listener.
     */
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context, long absoluteMinValue, long absoluteMaxValue) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        // 10 dp, for example 30 px at density 3.
        thumbRadius = DeviceUtils.dip2px(context, 10);
    }

    public void setSelectedMinValue(long value) {
        // Clamped to 0 and to the max thumb, so a value above max puts both thumbs together.
        normalizedMinValue = Math.max(0d, Math.min(valueToNormalized(value), normalizedMaxValue));
        invalidate();
    }

    public void setSelectedMaxValue(long value) {
        normalizedMaxValue = Math.min(1d, Math.max(valueToNormalized(value), normalizedMinValue));
        invalidate();
    }

    public long getSelectedMinValue() {
        return normalizedToValue(normalizedMinValue);
    }

    public long getSelectedMaxValue() {
        return normalizedToValue(normalizedMaxValue);
    }

    public void setMin_cut_time(long min_cut_time) {
        // Converted as an offset from the minimum: on a bar from 0 to 15000 ms, 5000 gives a share
        // of 1/3. It takes effect on the next drag move.
        minCutShare = valueToNormalized(absoluteMinValue + min_cut_time);
    }

    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private double valueToNormalized(long value) {
        // An empty range maps every value to 0, which avoids dividing by zero.
        if (absoluteMaxValue == absoluteMinValue)
            return 0d;
        return (double) (value - absoluteMinValue) / (absoluteMaxValue - absoluteMinValue);
    }

    private long normalizedToValue(double normalized) {
        // Rounds to the nearest ms: a share of 0.5 on a bar from 0 to 15000 gives 7500.
        return Math.round(absoluteMinValue + normalized * (absoluteMaxValue - absoluteMinValue));
    }

    private float normalizedToScreen(double normalized) {
        // With width 1080 and radius 30, a share of 0.5 lands at 30 + 0.5 * 1020 = 540.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double screenToNormalized(float x) {
        // The inverse of normalizedToScreen. Touches past either end pin to 0 or 1, and before
        // layout the width is not positive, so every x maps to 0.
        double width = getWidth() - 2 * thumbRadius;
        if (width <= 0)
            return 0d;
        return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED width the bar asks for 200 px; its height asks for one thumb
        // diameter, within what the parent allows.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize((int) (thumbRadius * 2), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);
        paint.setColor(COLOR_RANGE);
        // Fills the selected range over the full height between the thumb centres, then draws the
        // thumbs on top, the pressed one in the highlight colour.
        canvas.drawRect(minX, 0, maxX, getHeight(), paint);
        drawThumb(canvas, minX, pressedThumb == Thumb.MIN);
        drawThumb(canvas, maxX, pressedThumb == Thumb.MAX);
    }

    private void drawThumb(Canvas canvas, float x, boolean pressed) {
        paint.setColor(pressed ? COLOR_THUMB_PRESSED : COLOR_THUMB);
        canvas.drawCircle(x, getHeight() / 2f, thumbRadius, paint);
    }

    /**
     * The thumb within two radii of x, the nearer one when both are.
     */
    private Thumb evalPressedThumb(float x) {
        float minDistance = Math.abs(x - normalizedToScreen(normalizedMinValue));
        float maxDistance = Math.abs(x - normalizedToScreen(normalizedMaxValue));
        // Reach is two radii on either side of a thumb's centre.
        if (minDistance > 2 * thumbRadius && maxDistance > 2 * thumbRadius)
            return null;
        // Ties go to MIN, so when both thumbs sit at one spot a press moves the min thumb.
        return minDistance <= maxDistance ? Thumb.MIN : Thumb.MAX;
    }

    private void trackTouchEvent(float x) {
        double normalized = screenToNormalized(x);
        if (pressedThumb == Thumb.MIN) {
            // The min thumb stays at least minCutShare below max: with max at 0.5 and a share of
            // 1/3, dragging to 0.3 leaves it at about 0.1667.
            normalizedMinValue = Math.max(0d, Math.min(normalized, normalizedMaxValue - minCutShare));
        } else {
            // Dragging max to 0 with min at 0 and a share of 1/3 stops at 1/3, which is 5000 ms on
            // a 15000 ms bar.
            normalizedMaxValue = Math.min(1d, Math.max(normalized, normalizedMinValue + minCutShare));
        }
        invalidate();
    }

    private void notifyListener(int action) {
        if (listener != null)
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), action, pressedThumb == Thumb.MIN, pressedThumb);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = evalPressedThumb(event.getX());
                // A down away from both thumbs goes to View's own handling.
                if (pressedThumb == null)
                    return super.onTouchEvent(event);
                // Stops a scrolling parent from taking over the drag.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                // The listener hears the down before any move, with the values unchanged.
                notifyListener(action);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    trackTouchEvent(event.getX());
                    if (notifyWhileDragging)
                        notifyListener(action);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    if (action == MotionEvent.ACTION_UP)
                        trackTouchEvent(event.getX());
                    notifyListener(action);
                    // Cleared after notifying, so the listener still learns which thumb was
                    // released.
                    pressedThumb = null;
                    invalidate();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
