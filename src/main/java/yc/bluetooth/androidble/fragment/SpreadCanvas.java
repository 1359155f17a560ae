/*
 * Draws a bar chart of readings on an 80–100 scale beneath a time axis. setData stores an array
 * whose entry 0 is an "H:m" start time and whose later entries are integer readings as strings,
 * and onDraw reads that array on each draw. The plot area is the view minus fixed margins. Three
 * gray grid lines carry time labels, and the width is split into 90 slots, each drawn as a
 * min-to-max bar of the readings under it, colored by its maximum.
 */
package yc.bluetooth.androidble.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.Calendar;

import yc.bluetooth.androidble.R;
import yc.bluetooth.androidble.util.DateUtils;

public class SpreadCanvas extends View {
    private Paint paint;
    /**
     * 数据
     */
    private String[] data = new String[0];
    /**
     * 预设颜色
     */
    private int mColor1 = getResources().getColor(R.color.spo2_details_color1);
    private int mColor2 = getResources().getColor(R.color.spo2_details_color2);
    private int mColor3 = getResources().getColor(R.color.spo2_details_color3);
    private int mColor4 = getResources().getColor(R.color.spo2_details_color4);

    /**
     * Sets the array used by the next onDraw: entry 0 must split on ":" into two integers and
     * later entries must parse as integers, or onDraw throws NumberFormatException.
     */
    public void setData(String[] str) {
        this.data = str;
    }

    public SpreadCanvas(Context context) {
        this(context, null);
    }

    public SpreadCanvas(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpreadCanvas(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        paint.setAntiAlias(true);
        // 设置画笔的样式，Fill:填充，Stroke:画线
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextSize(24f);
    }

    RectF pulseRectF;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 宽度
        float wt = this.getWidth();
        // 高度
        float ht = this.getHeight();
        // 上边距
        int top = 15;
        // 左边距
        int left = 80;
        // 右边距
        int right = 30;
        // 底部距
        int bottom = 50;
        // 画图区宽高度
        float drawWt = wt - left - right;
        float drawHt = ht - top - bottom;
        // 数据
        int len = data.length;
        // 坐标轴及刻度
        paint.setColor(Color.GRAY);
        canvas.drawLine(left, ht - bottom, wt - right, ht - bottom, paint);

        // These labels mark the top and the baseline of the 80–100 scale that the bars use below.
        canvas.drawText("100", left - 50, top + 20, paint);
        canvas.drawText("80", left - 35, ht - bottom, paint);
        // With no data only the empty axes are drawn, since the code below reads data[0].
        if (len == 0) {
            canvas.drawLine(left, top, left, ht - bottom, paint);
            return;
        }
        // 竖线个数
        int xItemNum = 3;
        // 时间轴上的间隔差（单位秒）
        int xNum = (int) Math.floor((len - 1) / xItemNum);
        float xAvgWt = drawWt / xItemNum;
        // Only the hour and minute are set; the date and seconds keep the current time's values.
        Calendar cal = Calendar.getInstance();
        String str = data[0];
        String[] strList = str.split(":");
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strList[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(strList[1]));
        for (int i = 0; i < xItemNum; i++) {
            float x1 = i * xAvgWt + left;
            paint.setColor(Color.GRAY);
            canvas.drawLine(x1, top, x1, ht - bottom, paint);
            int h1 = cal.get(Calendar.HOUR_OF_DAY);
            int m1 = cal.get(Calendar.MINUTE);
            String text = DateUtils.setZero(h1) + ":" + DateUtils.setZero(m1);
            cal.add(Calendar.SECOND, xNum);
            canvas.drawText(text, x1, ht - bottom + 30, paint);
        }
        // 横坐标总条数
        int barItemNum = 90;
        // 每个条状的宽度
        float barWt = drawWt / barItemNum;
        // 最大值
        int max_col;
        // 最小值
        int min_col;
        for (int i = 0; i < barItemNum; i++) {
            float x1 = i * barWt;
            float x2 = x1 + barWt;
            max_col = 0;
            min_col = 100;
            // 比例系数
            float rat = drawWt / len;
            // Maps the slot's pixel span to a half-open sample range, with start 0 raised to 1 so
            // the time string is never parsed. E.g. drawWt 900 and len 181 give rat ≈ 4.97, so
            // slot 0 covers k=1 and slot 1 covers k=2..3.
            int start = (int) Math.floor(x1 / rat);
            start = start == 0 ? 1 : start;
            int end = (int) Math.floor(x2 / rat);
            for (int k = start; k < end; k++) {
                int num = Integer.parseInt(data[k]);
                if (num > max_col) {
                    max_col = num;
                }
                // Readings of zero or below are left out of the minimum.
                if (min_col > num && num > 0) {
                    min_col = num;
                }
            }
            // The bar is half the slot width, centered by a quarter-slot inset and shifted by the
            // left margin.
            x1 = x1 + barWt / 4 + left;
            x2 = x1 + barWt / 2;
            // A slot with no positive reading, including an empty range, leaves max_col at 0 and
            // draws nothing.
            if (max_col > 0 && min_col <= 100) {
                // The color is chosen by the maximum in bands of 95, 90 and 85 and up, with
                // anything lower in the fourth color.
                if (max_col >= 95) {
                    paint.setColor(mColor1);
                } else if (max_col >= 90) {
                    paint.setColor(mColor2);
                } else if (max_col >= 85) {
                    paint.setColor(mColor3);
                } else if (max_col < 85) {
                    paint.setColor(mColor4);
                }
                // Readings are shifted onto the 80–100 scale, and values under 80 sit on the
                // baseline. E.g. drawHt 200 and top 15 turn max 96 into y1 = 215 - 16*10 = 55 and
                // min 92 into y2 = 95.
                max_col = max_col - 80 < 0 ? 0 : max_col - 80;
                min_col = min_col - 80 < 0 ? 0 : min_col - 80;
                float y1 = (int) (drawHt + top - max_col * drawHt / 20);
                float y2 = (int) (drawHt + top - min_col * drawHt / 20);
                if (y1 > drawHt + top) {
                    y1 = drawHt + top;
                }
                if (y2 > drawHt + top) {
                    y2 = drawHt + top;
                }
                // An equal max and min would give a zero-height rect, so it is raised 2 px to stay
                // visible.
                if (y1 == y2) {
                    y1 -= 2;
                }
                pulseRectF = new RectF(x1, y1, x2, y2);
                canvas.drawRect(pulseRectF, paint);
            }
        }
    }
}
