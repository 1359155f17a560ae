/*
 * Draws the pulse waveform held in BLEData.Pluses as a blue polyline and keeps it live. A
 * background thread wakes every 100 ms and posts a message, and the handler then invalidates the
 * view, so onDraw rereads the queue about ten times a second.
 */
package yc.bluetooth.androidble;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import yc.bluetooth.androidble.ble.BLEData;

public class PulseView extends View {
    private final int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    private final int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    private final float
            Pulse_xPoint = screenWidth * 0.03f,
            Pulse_yPoint = 0.0f;
    private final float xh = screenWidth * 1.0f / 600 * 0.9f;
    private Handler mh = new Handler() {
        public void handleMessage(Message m) {
            if (m.what == 0) {
                invalidate();
            }
        }

    };
    private Thread thread;
    public PulseView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The thread only posts message 0, and the handler calls invalidate on the thread that
        // created it. The loop ends when onDetachedFromWindow interrupts it.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    mh.sendEmptyMessage(0);
                }
            }
        });
        thread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Interrupting ends the redraw loop; without it the thread would keep posting messages
        // after the view is gone.
        thread.interrupt();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE); //设置为空心
        paint.setStrokeWidth(2);//设置空心边框宽度
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);

        // len is one less than the sample count, so nothing is drawn until at least two samples
        // are queued.
        int len = BLEData.Pluses.size() - 1;

        if (len > 0) {

            float
                    i = 0.0f,
                    m = 0.0f,
                    upPoint = 0.0f,
                    downPoint = 0.0f,
                    wt = getWidth(),
                    ht = getHeight();
            // toArray takes a snapshot, so samples added during drawing do not shift the indices
            // used below.
            Object[] DataList = BLEData.Pluses.toArray();

            int size = BLEData.PlusesSize;

            // Segment j joins samples j-1 and j, spaced wt/PlusesSize apart: a full queue of 1500
            // spans the width, fewer fill only its left part.
            for (int j = 1; j < len; j++) {
                i = (j-1) * wt / size;
                m = (j) * wt / size;

                // Values from 0 to 4096 map from bottom to top; with ht = 400, a sample of 2048
                // lands at y = 400 - 200 = 200.
                upPoint = ht - (Float)DataList[j-1] * ht / 4096f;
                downPoint = ht - (Float)DataList[j] * ht / 4096f;
                canvas.drawLine(i, upPoint, m, downPoint, paint);
            }
        }

    }
}
