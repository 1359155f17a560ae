/*
 * Shows SpO2 statistics for one day. It reads that day's comma-separated SpO2 file, named by the
 * "DATE" extra, and passes the raw values to the SpreadCanvas chart. It also prints the average,
 * maximum and minimum, plus four bars and times for how many readings fell in each band: 95 and
 * up, 90 to 94, 85 to 89, and below 85.
 */
package yc.bluetooth.androidble;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import yc.bluetooth.androidble.ble.BLEFile;
import yc.bluetooth.androidble.fragment.SpreadCanvas;
import yc.bluetooth.androidble.util.DateUtils;

public class Spo2DetailsActivity extends AppCompatActivity {

    private Context mContext;
    private TextView
            avgSpo2,
            max_min_spo2,
            time1,
            time2,
            time3,
            time4,
            bar1,
            bar2,
            bar3,
            bar4;
    private String date;

    private SpreadCanvas spreadCanvas;

    /**
     * Reading counts per band, filled once by initData and starting at zero.
     */
    private int intervalNum1,
            intervalNum2,
            intervalNum3,
            intervalNum4;

    private int sumSpo2 = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spo2_details);
        mContext = this;

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            date = bundle.getString("DATE");
        }

        initView();
        initData();
    }

    private void initView() {
        avgSpo2 = findViewById(R.id.avgSpo2);
        max_min_spo2 = findViewById(R.id.max_min_spo2);
        spreadCanvas = findViewById(R.id.spreadCanvas);

        time1 = findViewById(R.id.time1);
        time2 = findViewById(R.id.time2);
        time3 = findViewById(R.id.time3);
        time4 = findViewById(R.id.time4);

        bar1 = findViewById(R.id.bar1);
        bar2 = findViewById(R.id.bar2);
        bar3 = findViewById(R.id.bar3);
        bar4 = findViewById(R.id.bar4);
    }

    private void initData() {
        // readData returns an empty string when the file cannot be read, so data stays empty and
        // every count below stays zero.
        String spo2Str = BLEFile.readData(date+BLEFile.getSpo2Name());
        String[] data = {};
        if (spo2Str.length()>0) {
             data = spo2Str.split(",");
        }

        int mlen = data.length;
        int mMax = 0;
        int mMin = 99;
        int eLen = 0;
        // Index 0 holds the time written when the file was created, so parsing starts at 1.
        for (int m=1; m < mlen; m++){
            int value = Integer.parseInt(data[m]);
            sumSpo2 += value;
            // The average covers only non-zero readings. If none exist, eLen is 0 and 0 is shown.
            if (value > 0) eLen++;
            // Each reading lands in exactly one band; for example 92 counts in intervalNum2, and 0
            // counts in intervalNum4.
            if (value >= 95) {
                intervalNum1 ++;
            }else if(value >= 90) {
                intervalNum2 ++;
            }else if (value >= 85) {
                intervalNum3 ++;
            }else if (value < 85) {
                intervalNum4 ++;
            }
            if (value > mMax) mMax = value;
            // mMin starts at 99 and ignores zeros; with no non-zero reading it is shown as 0.
            if (mMin > value && value > 0) mMin = value;
        }
        if (eLen == 0) mMin = 0;

        spreadCanvas.setData(data);
        avgSpo2.setText(String.format("%.1f", (eLen == 0 ? 0 : sumSpo2*1.0/eLen))+" spo2");
        max_min_spo2.setText(mMax + " - " + mMin);

        // Each bar's laid-out width is scaled by its band's share of all entries, and mlen
        // includes the time entry at index 0. With wt = 300, mlen = 101 and 50 readings of 95 or
        // more, bar1 becomes 148 pixels.
        float wt = bar1.getLayoutParams().width;
        bar1.getLayoutParams().width = (int) (intervalNum1*1.0/mlen*wt);
        bar2.getLayoutParams().width = (int) (intervalNum2*1.0/mlen*wt);
        bar3.getLayoutParams().width = (int) (intervalNum3*1.0/mlen*wt);
        bar4.getLayoutParams().width = (int) (intervalNum4*1.0/mlen*wt);

        String[] str = getDateTime(intervalNum1);
        time1.setText(str[0] + ":" + str[1]);
        str = getDateTime(intervalNum2);
        time2.setText(str[0] + ":" + str[1]);
        str = getDateTime(intervalNum3);
        time3.setText(str[0] + ":" + str[1]);
        str = getDateTime(intervalNum4);
        time4.setText(str[0] + ":" + str[1]);
    }

    /**
     * Splits a count into minutes and seconds, one reading per second: 125 gives 2 and 5, each
     * passed through DateUtils.setZero.
     */
    private String[] getDateTime(int time) {
        String[] str = new String[3];
        int m = 0;
        int s = 0;
        if (time > 0) {
             m = (int) Math.floor(time / 60);
             s = (int) Math.floor(time % 60);

        }

        str[0] = DateUtils.setZero(m);
        str[1] = DateUtils.setZero(s);
        return str;
    }


}
