/*
 * Draws a line chart of one day's samples with a labelled y grid. The y axis has mSplitItemNum
 * bands of mYItemNum units, so the top of the plot stands for their product. Samples are spaced
 * evenly across the width, and zero samples open gaps by drawing their neighbouring segments
 * transparent. When mYAxisShow is 1, time labels and vertical guides are added from the
 * hours:minutes start time in data[0]. When mType is "spo2", events read from mFilePath are
 * overlaid as pink vertical bars.
 */
package yc.bluetooth.androidble.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.Calendar;

import yc.bluetooth.androidble.R;
import yc.bluetooth.androidble.ble.BLEFile;
import yc.bluetooth.androidble.util.DateUtils;

public class LineCanvas extends View {
    private int mBorderColor = Color.GRAY;
    private int mYTextColor = Color.GRAY;
    private int mLineColor = Color.BLACK;
    private int mDashedLine = Color.rgb(220, 220, 220);

    /**
     * Units per grid band and number of bands; their product is the value at the top of the y
     * axis, 20 × 7 = 140 by default.
     */
    private int mYItemNum = 20;
    private int mSplitItemNum = 7;
    /**
     * The value 1 turns on the time labels and vertical guides along the x axis.
     */
    private int mYAxisShow = 0;

    /**
     * Fields from setData: index 0 is an hours:minutes start time, and later entries are integer
     * samples.
     */
    private String[] data = {};
    private String mType = "";
    /**
     * Event file, read only when mType is "spo2".
     */
    private String mFilePath = "";

    private Paint paint;

    public LineCanvas(Context context) {
        this(context, null);
    }

    public LineCanvas(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineCanvas(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Reads the layout attributes; each one falls back to its field's initial value when not
        // given.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.LineCanvas);
        mSplitItemNum = array.getColor(R.styleable.LineCanvas_splitItemNum, mSplitItemNum);
        mYItemNum = array.getColor(R.styleable.LineCanvas_yItemNum, mYItemNum);
        mLineColor = array.getColor(R.styleable.LineCanvas_lineColor, mLineColor);
        mYAxisShow = array.getColor(R.styleable.LineCanvas_yAxisShow, mYAxisShow);
        array.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Text size in pixels for the axis labels.
        paint.setTextSize(24);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float wt = getWidth();
        float ht = getHeight();

        // Pixel margins around the plot. left leaves room for the y labels, placed right-aligned
        // 10 px from the axis, and bottom leaves room for the time labels 30 px below it.
        int top = 15;
        int left = 80;
        int right = 30;
        int bottom = 50;

        float drawLineWt = wt - left - right;
        float drawLineHt = ht - top - bottom;
        int len = data.length;

        paint.setColor(mBorderColor);
        canvas.drawLine(left, top, left, ht - bottom, paint);
        canvas.drawLine(left, ht - bottom, wt - right, ht - bottom, paint);

        // A sample s is drawn at top + drawLineHt − drawLineHt·s/YMaxNum. Example: height 400
        // gives drawLineHt 335, so s 70 with YMaxNum 140 lands at y 182.
        int YMaxNum = mYItemNum * mSplitItemNum;
        float yH = drawLineHt / mSplitItemNum;

        Path polyPath = new Path();

        // Draws mSplitItemNum + 1 labels from YMaxNum down to 0, with a dashed gridline at each
        // one except the last, which sits on the x axis.
        for (int i = 0; i <= mSplitItemNum; i++) {
            float Y = yH * i + top;
            if (i != mSplitItemNum) {
                paint.setColor(mDashedLine);
                paint.setStyle(Paint.Style.STROKE);
                PathEffect effects = new DashPathEffect(new float[]{10, 8}, 0);
                paint.setPathEffect(effects);
                canvas.drawLine(left, Y, wt - right, Y, paint);
            }

            paint.setColor(mYTextColor);
            PathEffect effects = new DashPathEffect(new float[]{0, 0}, 0);
            paint.setPathEffect(effects);
            paint.setStyle(Paint.Style.FILL);
            String text = YMaxNum - (i * mYItemNum) + "";
            float textWt = paint.measureText(text);
            float textHt = paint.getFontSpacing();
            canvas.drawText(text, left - textWt - 10, Y + textHt / 2, paint);
        }

        // The grid and labels are drawn even when there is no data.
        if (data == null || len == 0) {return;}

        // 时间
        if (mYAxisShow == 1) {
            // Each sample is taken as one second. The span is split into three columns, and each
            // later label adds len/3 seconds; for example, start 08:00 with 3601 entries gives
            // labels 08:00, 08:20 and 08:40.
            int xNum = (int) Math.floor(len/3);
            float xW = drawLineWt / 3;
            int h, m;
            String strText = "";
            Calendar cal = Calendar.getInstance();
            // data[0] must be hours:minutes; the calendar's other fields come from the current
            // time.
            String[] strList = data[0].split(":");
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strList[0]));
            cal.set(Calendar.MINUTE, Integer.parseInt(strList[1]));
            h = cal.get(Calendar.HOUR_OF_DAY);
            m = cal.get(Calendar.MINUTE);
            strText = DateUtils.setZero(h) + ":" + DateUtils.setZero(m);
            canvas.drawText(strText, left, ht - bottom + 30, paint);
            for (int i = 1; i < 3; i++) {
                float x = left + (xW * i);

                PathEffect effects = new DashPathEffect(new float[]{10, 8}, 0);
                paint.setPathEffect(effects);
                canvas.drawLine(x, top, x, ht - bottom, paint);

                cal.add(Calendar.SECOND, xNum);
                h = cal.get(Calendar.HOUR_OF_DAY);
                m = cal.get(Calendar.MINUTE);
                strText = DateUtils.setZero(h) + ":" + DateUtils.setZero(m);

                effects = new DashPathEffect(new float[]{0, 0}, 0);
                paint.setPathEffect(effects);

                canvas.drawText(strText, x, ht - bottom + 30, paint);

            }
        }

        // 脉搏 和 血氧
        paint.setColor(mLineColor);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);

        // Needs at least one sample after the start time. The line starts at the left edge at the
        // height of the first sample, and sample i is placed at left + drawLineWt·i/len.
        if (len > 1) {
            float X = left;
            int Y = (int) (drawLineHt + top - (drawLineHt * (Integer.parseInt(data[1])) / YMaxNum));
            int transparentNum = 0;

            for (int i = 1; i < len; i++) {
                int num = Integer.parseInt(data[i]);
                float x = left + (drawLineWt * i / len);
                int y = (int) (drawLineHt + top - (drawLineHt * num / YMaxNum));

                // A zero sample marks the next index, so both the segment into a zero and the one
                // leaving it are drawn transparent. Example: 97, 0, 96 draws neither of its last
                // two segments.
                if (num == 0) { transparentNum = i + 1; }

                if (num != 0 && i != transparentNum) {
                    paint.setColor(mLineColor);
                } else {
                    paint.setColor(Color.argb(0, 255, 255, 255));
                }

                canvas.drawLine(X, Y, x, y, paint);

                X = x;
                Y = y;
            }
        }

        //血氧异常状态
        if ("spo2".equals(mType)) {
            // The event file holds "&"-separated "start-length" pairs. Each pair becomes a pink
            // bar at sample index start whose height is the length, capped at 100, on the same y
            // scale; for example, "120-30" draws a bar at index 120 reaching value 30.
            boolean eventStatus = BLEFile.fileExist(mFilePath);
            if (eventStatus) {
                String[] events = BLEFile.readData(mFilePath).split("&");
                int ColorCode = Color.argb(255, 255, 192, 203);
                paint.setColor(ColorCode);
                for (int i = 0; i < events.length; i++) {
                    String[] evArr = events[i].split("-");
                    int start = Integer.parseInt(evArr[0]);
                    int timeLen = Integer.parseInt(evArr[1]);
                    timeLen = (timeLen > 100) ? 100 : timeLen;
                    int y = (int) (drawLineHt + top - (drawLineHt * timeLen / YMaxNum));
                    float x0 = left + (drawLineWt * start / len);
                    canvas.drawLine(x0, drawLineHt + top, x0, y, paint);
                }
            }
        }
    }

    /**
     * An empty string is ignored, so the chart keeps its previous data; the caller invalidates to
     * redraw.
     */
    public void setData(String str) {
        if (str.length() > 0) {
            data = str.split(",");
        }
    }

    /**
     * An empty string keeps the previous type, so the event overlay stays as it was.
     */
    public void setType(String str) {
        if (str.length() > 0) {
            mType = str;
        }
    }

    /**
     * An empty path is ignored and the previous one is kept.
     */
    public void setFilePath(String str) {
        if (str.length() > 0) {
            mFilePath = str;
        }
    }
}
