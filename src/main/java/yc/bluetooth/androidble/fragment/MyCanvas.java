/*
 * Draws two concentric ring gauges in a square view: the outer ring for pulse and the inner ring
 * for SpO2. Each ring is a full gray track with a colored arc on top. The arcs start at the top
 * (−90°) and sweep clockwise by mPulseNum and mSpoNum degrees, so 360 fills a ring; HomeFragment
 * sets these as percent × 3.6. The setters only store values, so callers invalidate to redraw.
 */
package yc.bluetooth.androidble.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import yc.bluetooth.androidble.R;

public class MyCanvas extends View {
    private int mPulseColor = Color.BLUE;
    private int mSpoColor = Color.GREEN;

    /**
     * Sweep angles in degrees; 0 draws no colored arc over the gray track.
     */
    private float mPulseNum = 0.0f;
    private float mSpoNum = 0.0f;

    private Paint paint;

    public MyCanvas(Context context) {
        this(context, null);
    }

    public MyCanvas(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyCanvas(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Ring colors can come from layout attributes; otherwise pulse is blue and SpO2 is green.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MyCanvas);
        mPulseColor = array.getColor(R.styleable.MyCanvas_pulseColor, mPulseColor);
        mSpoColor = array.getColor(R.styleable.MyCanvas_spoColor, mSpoColor);
        array.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int wt = getWidth();
        RectF pulseRectF,
                pulseGrayRectF,
                spoRectF,
                spoGrayRectF;

        // 双设环
        int StrokeWidth = wt / 8;
        // The stroke is an eighth of the width. Rectangles are inset by half a stroke so the outer
        // ring stays inside the view, and the inner ring one stroke further so it touches the
        // outer ring. Example: width 400 gives stroke 50, an outer rectangle of 25..375 and an
        // inner one of 75..325.
        int StrokeCenter = StrokeWidth / 2;
        float spo2RectfShifting = StrokeCenter + StrokeWidth;

        paint.setStrokeWidth(StrokeWidth);
        paint.setColor(getResources().getColor(R.color.pulse_find_color));
        // The gray tracks are drawn first so the colored arcs paint over them.
        pulseGrayRectF = new RectF(StrokeCenter, StrokeCenter, wt - StrokeCenter, wt - StrokeCenter);
        canvas.drawArc(pulseGrayRectF, -90, 360, false, paint);

        paint.setColor(getResources().getColor(R.color.pro_find_color));
        spoGrayRectF = new RectF(spo2RectfShifting, spo2RectfShifting, wt - spo2RectfShifting, wt - spo2RectfShifting);
        canvas.drawArc(spoGrayRectF, -90, 360, false, paint);

        paint.setColor(mPulseColor);
        pulseRectF = new RectF(StrokeCenter, StrokeCenter, wt - StrokeCenter, wt - StrokeCenter);
        canvas.drawArc(pulseRectF, -90, mPulseNum, false, paint);

        spoRectF = new RectF(spo2RectfShifting, spo2RectfShifting, wt - spo2RectfShifting, wt - spo2RectfShifting);
        paint.setColor(mSpoColor);
        canvas.drawArc(spoRectF, -90, mSpoNum, false, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int wt = MeasureSpec.getSize(widthMeasureSpec);
        int ht = MeasureSpec.getSize(heightMeasureSpec);

        // Uses the smaller measured side for both dimensions, keeping the view square so the rings
        // stay circles; onDraw relies on the width alone.
        int minWt = (wt > ht) ? ht : wt;

        setMeasuredDimension(minWt, minWt);
    }

    public void setmPulseColor(int mpulseColor) {
        this.mPulseColor = mpulseColor;
    }

    public void setmSpoColor(int mSpoColor) {
        this.mSpoColor = mSpoColor;
    }

    public void setmPulseNum(float mPulseNum) {
        this.mPulseNum = mPulseNum;
    }

    public void setmSpoNum(float mSpoNum) {
        this.mSpoNum = mSpoNum;
    }
}
