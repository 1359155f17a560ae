/*
 * Draws a small battery icon made of a filled nub on the right edge, a fill bar whose length
 * follows the charge level, and a rounded outline. setPower stores the level and invalidates, so
 * onDraw repaints from it. The one Paint is reused, and its style and color are set again before
 * each shape.
 */
package yc.bluetooth.androidble.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import yc.bluetooth.androidble.R;

public class BatteryView extends View {

    /**
     * Charge level, read by onDraw as a percentage; 0 draws no fill.
     */
    private int mPower = 0;
    private int mBatteryBorderColor = Color.BLACK;
    private int mBatteryGreenColor = getResources().getColor(R.color.battery_green_color);
    private int mBatteryRedColor = getResources().getColor(R.color.battery_red_color);
    /**
     * 电池边框画笔宽度
     **/
    public static final int BATTERY_OUTLINES_PAINT_WIDTH = 1;
    private Paint paint = new Paint();

    /**
     * Only this constructor sets up the paint; the other two chain into it.
     */
    public BatteryView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public BatteryView(Context context) {
        this(context, null);
    }

    public BatteryView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画布宽高
        int wt = getWidth();
        int ht = getHeight();
        //绘制电池头样式 一个矩形
        int PowerWidth = 3;
        int PowerHeight = 6;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mBatteryBorderColor);
        // The nub is 3 pixels wide and 6 tall, centred vertically on the right edge; the outline
        // stops 1 pixel short of it.
        Rect batteryHeadRect = new Rect(wt-PowerWidth,ht/2 - PowerHeight/2,wt,ht/2 + PowerHeight/2);
        canvas.drawRect(batteryHeadRect,paint);
        //电池外边框
        int outlinesLeft = 1;
        int outlinesTop = 1;
        int outlinesRight = wt - PowerWidth - 1;
        int outlinesBottom = ht -1;
        if (mPower != 0) { //画内容画笔
            paint.setStyle(Paint.Style.FILL);
            // A level of 30 or less draws in red, and any higher level in green.
            if (mPower <= 30) {
                paint.setColor(mBatteryRedColor);
            } else {
                paint.setColor(mBatteryGreenColor);
            }
            // The fill end is outlinesRight scaled by mPower/100 plus the left inset: with wt =
            // 43, outlinesRight is 39, and a level of 50 ends the fill at 20.5.
            float powerRight = ((outlinesRight) / 100f) * mPower + outlinesLeft;
            RectF batteryRect = new RectF(outlinesLeft, outlinesTop, powerRight, outlinesBottom);
            canvas.drawRoundRect(batteryRect, 1, 1, paint); //绘制矩形
        }

        //画边框画笔
        paint.setColor(mBatteryBorderColor);
        paint.setStyle(Paint.Style.STROKE);
        RectF outlinesRect = new RectF(outlinesLeft, outlinesTop, outlinesRight, outlinesBottom);
        canvas.drawRoundRect(outlinesRect, 2, 2, paint);//绘制空心圆角矩形

    }

    public void setPower(int num) {
        this.mPower = num;

        invalidate();
    }
}
