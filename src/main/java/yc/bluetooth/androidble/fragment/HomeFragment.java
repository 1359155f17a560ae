/*
 * Shows a pulse oximeter's stored day summary next to its live readings. onCreateView binds the
 * views, registers the LiveDataBus observers and loads the SpO2 and pulse files for curDate once.
 * initPageData turns those comma-separated files into several outputs through getMaxMinAvgNum: the
 * ring gauge sweeps, the two line charts, the spread chart, and the average, range and
 * in-range-percent labels. A "connectBluetooth" event shows the battery row and starts a Timer
 * that repeats that load on the UI thread. "BluetoothData" events refresh the live SpO2, pulse, PI
 * and battery fields, and "breakBluetooth" hides the battery row and stops the timer.
 */
package yc.bluetooth.androidble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import yc.bluetooth.androidble.R;
import yc.bluetooth.androidble.Views.BatteryView;
import yc.bluetooth.androidble.ble.BLEData;
import yc.bluetooth.androidble.ble.BLEFile;
import yc.bluetooth.androidble.databus.LiveDataBus;
import yc.bluetooth.androidble.util.DateUtils;

public class HomeFragment extends Fragment {

    private View view;
    private Context mContext;

    /**
     * Two-ring gauge; initPageData sets its SpO2 sweep and its pulse sweep in degrees.
     */
    private MyCanvas my_canvas;

    private TextView time;
    private TextView tv_date;
    private TextView spo2_scale;
    private TextView pl_scale;
    private TextView cur_spo2;
    private TextView cur_pulse;
    private TextView cur_pi;
    private TextView avg_spo2;
    private TextView max_min_spo2;
    /**
     * Line charts fed the raw file strings, so each parses its own start time and samples.
     */
    private LineCanvas spo2LineCanvas;
    private TextView avg_pl;
    private TextView max_min_pl;
    private LineCanvas plLineCanvas;
    private SpreadCanvas spreadCanvas;

    private LinearLayout batterContent;
    private TextView batteryText;
    private BatteryView batteryCanvas;

    Timer timer;
    /**
     * Milliseconds before the first reload and between later reloads, passed to Timer.schedule.
     */
    long delay = 2000;
    long period = 5000;

    /**
     * Captured once when the fragment is created, so the first load and every timer reload read
     * the files for this same date.
     */
    private String curDate = DateUtils.getDate();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        mContext = view.getContext();

        // Views must be bound before initPageData writes to them.
        initView();

        LiveDataBusEvents();

        initPageData(curDate);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the timer so no more reloads are posted to this fragment's view after it is torn
        // down. Clearing the field lets Interval start a fresh timer if the view is created again.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Binds every view field from fragment_home; it must run before any method that writes to
     * these fields.
     */
    private void initView() {
        batterContent = view.findViewById(R.id.batterContent);
        batteryText = view.findViewById(R.id.batteryText);
        batteryCanvas = view.findViewById(R.id.batteryCanvas);
        my_canvas = view.findViewById(R.id.my_canvas);

        time = view.findViewById(R.id.time);
        tv_date = view.findViewById(R.id.tv_date);
        spo2_scale = view.findViewById(R.id.spo2_scale);
        pl_scale = view.findViewById(R.id.pl_scale);
        cur_spo2 = view.findViewById(R.id.cur_spo2);
        cur_pulse = view.findViewById(R.id.cur_pulse);
        cur_pi = view.findViewById(R.id.cur_pi);
        avg_spo2 = view.findViewById(R.id.avg_spo2);
        max_min_spo2 = view.findViewById(R.id.max_min_spo2);
        spo2LineCanvas = view.findViewById(R.id.spo2LineCanvas);
        avg_pl = view.findViewById(R.id.avg_pl);
        max_min_pl = view.findViewById(R.id.max_min_pl);
        plLineCanvas = view.findViewById(R.id.plLineCanvas);
        spreadCanvas = view.findViewById(R.id.spreadCanvas);

        // Shows the same date whose files initPageData reads.
        tv_date.setText(DateUtils.setDateZero(curDate));
    }

    /**
     * Starts the periodic reload only once. While timer is non-null, further calls do nothing. The
     * "breakBluetooth" observer and onDestroyView cancel it and set it back to null, so the next
     * connect can start a new one.
     */
    public void Interval() {
        // 开启定时任务
        if (timer == null) {
            // 调度器
            timer = new Timer();
            // 设置任务1
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 在UI线程刷新页面
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            initPageData(curDate);
                        }
                    });
                }
            }, delay, period); // 延时2秒后每5秒执行一次任务
        }
    }

    private void countCanvasAngle(String fileDate, MyCanvas myCan) {
        String spo2Name = fileDate + BLEFile.getSpo2Name();
        boolean spo2Status = BLEFile.fileExist(spo2Name);
        String fileName = fileDate + ".txt";
        BLEFile.fileExist(fileName);
        boolean screenStatus = false;

        if (spo2Status) {
            if (!screenStatus) {  // 无筛查文件
                String spo2Str = BLEFile.readData(fileDate + BLEFile.getSpo2Name());
                String prStr = BLEFile.readData(fileDate + BLEFile.getPRName());

                String[] spo2Data = {};
                String[] prData = {};

                int spo2Max = 0,
                        spo2Min = 99,
                        prMax = 0,
                        prMin = 99;

                if (spo2Str.length() > 0) {
                    spo2Data = spo2Str.split(",");
                    spreadCanvas.setData(spo2Data);
                    spreadCanvas.invalidate();
                }
                if (prStr.length() > 0) {
                    prData = prStr.split(",");
                }

                int spo2SafeNum = 0,
                        prSafeNum = 0,
                        prSum = 0,
                        spo2Sum = 0,
                        spo2ValidLen = 0,
                        prValidLen = 0;

                for (int i = 1; i < spo2Data.length; i++) {
                    int num = Integer.parseInt(spo2Data[i]);
                    if (num >= 95 && num <= 100) {
                        spo2SafeNum++;
                    }
                    if (num > 0) {
                        spo2ValidLen++;
                    }
                    if (num > spo2Max) {
                        spo2Max = num;
                    }
                    if (spo2Min > num && num > 0) {
                        spo2Min = num;
                    }
                    spo2Sum += num;
                }

                for (int i = 1; i < prData.length; i++) {
                    int num = Integer.parseInt(prData[i]);
                    if (num >= 60 && num <= 100) {
                        prSafeNum++;
                    }
                    if (num > 0) {
                        prValidLen++;
                    }
                    if (num > prMax) {
                        prMax = num;
                    }
                    if (prMin > num && num > 0) {
                        prMin = num;
                    }
                    prSum += num;
                }
                String sop2Avg = String.format("%.1f", (spo2Sum * 1.0) / (spo2ValidLen * 1.0)) + " spo2";
                String prAvg = String.format("%.1f", (prSum * 1.0) / (prValidLen * 1.0)) + " bpm";

                float spo2Angle = spo2SafeNum * 1f / spo2ValidLen * 100;
                float prAngle = prSafeNum * 1f / prValidLen * 100;

                String PIStr = BLEFile.readData(fileDate + BLEFile.getPIName());
                String[] PIData = {};
                if (PIStr.length() > 0) {
                    PIData = PIStr.split(",");
                }
                time.setText(getTime(PIData.length));
                spo2_scale.setText(String.format("%.1f", spo2Angle) + "%");
                pl_scale.setText(String.format("%.1f", prAngle) + "%");

                myCan.setmSpoNum(spo2Angle * 3.6f);
                myCan.setmPulseNum(prAngle * 3.6f);
                myCan.invalidate();

                spo2LineCanvas.setData(spo2Str);
                spo2LineCanvas.invalidate();

                plLineCanvas.setData(prStr);
                plLineCanvas.invalidate();

                avg_spo2.setText(sop2Avg);
                max_min_spo2.setText(spo2Min + " - " + spo2Max);

                avg_pl.setText(prAvg);
                max_min_pl.setText(prMin + " - " + prMax);
            } else { // 有筛查文件
                String[] angles = BLEFile.readData(fileName).split("-");
                myCan.setmSpoNum(Float.parseFloat(angles[0]));
                myCan.setmPulseNum(Float.parseFloat(angles[1]));
            }

        }

    }

    /**
     * Reads the SpO2 and pulse files for fileDate and refreshes the charts and labels. Each file
     * is a comma-separated list: the first field is a start time that LineCanvas parses as
     * hours:minutes, and each later field is one integer sample. An empty file leaves the matching
     * views as they were. A file holding only the start field updates the line chart but not the
     * gauge or labels, which is why the length > 1 checks exist.
     */
    private void initPageData(String fileDate) {
        String spo2Str = BLEFile.readData(fileDate + BLEFile.getSpo2Name());
        String prStr = BLEFile.readData(fileDate + BLEFile.getPRName());

        String[] spo2Data = {};
        String[] prData = {};

        if (spo2Str.length() > 0) {
            spo2Data = spo2Str.split(",");
            spreadCanvas.setData(spo2Data);
            spreadCanvas.invalidate();

            spo2LineCanvas.setData(spo2Str);
            spo2LineCanvas.invalidate();
        }

        if (prStr.length() > 0) {
            prData = prStr.split(",");

            plLineCanvas.setData(prStr);
            plLineCanvas.invalidate();
        }

        String[] dataArr;

        if (spo2Data.length > 1) {
            dataArr = getMaxMinAvgNum(spo2Data, "spo2");
            // dataArr holds max, min, average and in-range percent. The percent times 3.6 gives
            // degrees of ring sweep, and the cast truncates; for example, 66.7% gives 240.12,
            // drawn as 240 degrees.
            double angle = Double.parseDouble(dataArr[3]);
            my_canvas.setmSpoNum((int) (angle * 3.6));

            avg_spo2.setText(dataArr[2]);
            // Shown as min - max, taken from fields 1 and 0.
            max_min_spo2.setText(dataArr[1] + " - " + dataArr[0]);

            spo2_scale.setText(String.format("%.1f", angle) + "%");
        }

        if (prData.length > 1) {
            dataArr = getMaxMinAvgNum(prData, "pulse");
            double angle = Double.parseDouble(dataArr[3]);
            my_canvas.setmPulseNum((int) (angle * 3.6));
            my_canvas.invalidate();

            avg_pl.setText(dataArr[2]);
            max_min_pl.setText(dataArr[1] + " - " + dataArr[0]);

            pl_scale.setText(String.format("%.1f", angle) + "%");
        }

        // spo2Data.length, including the start-time field, is treated as a count of seconds; an
        // empty file gives 0:0:0.
        time.setText(getTime(spo2Data.length));
    }

    /**
     * 该函数是用来获取数组的最大值、最小值、平均值、符合范围占比
     * @param arr：数据源
     * @param type：
     *     spo2：血氧正常范围 95 - 100
     *     pulse：脉博正常范围 60 - 100
     */
    private String[] getMaxMinAvgNum(String[] arr, String type) {
        // The first non-zero sample sets min, and zero samples are skipped entirely. They count
        // toward neither validLen, sum, max nor min.
        int max = 0,
                min = 100,
                sum = 0,
                normalNum = 0,
                validLen = 0;

        // Index 0 is the start-time field and is skipped; a later field that is not an integer
        // makes parseInt throw.
        for (int i = 1; i < arr.length; i++) {
            int num = Integer.parseInt(arr[i]);

            if (num != 0) {
                validLen++;
                if (num > max) {
                    max = num;
                }
                if (num < min || validLen == 1) {
                    min = num;
                }
                if (type == "spo2") {
                    if (num >= 95 && num <= 100) {
                        normalNum++;
                    }
                } else if (type == "pulse") {
                    if (num >= 60 && num <= 100) {
                        normalNum++;
                    }
                }
                sum += num;
            }
        }

        double percent = 0.0,
                avgNum = 0;

        // normalNum > 0 implies validLen > 0, so this never divides by zero. Example for spo2
        // samples 97, 0, 93, 99: validLen 3, max 99, min 93, normalNum 2 and sum 289, so percent
        // is 66.7, avg is 96.3, and the result is {"99", "93", "96.3", "66.7"}.
        if (normalNum > 0) {
            percent = normalNum * 1.0 / validLen * 100.0;
        }

        String avg = "0";
        // sum > 0 needs a non-zero sample, so validLen is at least 1 here. With no non-zero sample
        // the result is {"0", "0", "0", "0.0"}.
        if (sum > 0) {
            avgNum = sum * 1.0 / validLen;
            avg = String.format("%.1f", avgNum);
        }

        // No sample was seen, so 0 is reported.
        if (validLen == 0) {
            min = 0;
        }

        // Joining with "-" and splitting again gives exactly four fields only while no part
        // contains "-", i.e. while all four values are non-negative. The percent is parsed again,
        // so it keeps a decimal point in every locale.
        String str = max + "-" + min + "-" + avg + "-" + String.format(Locale.US, "%.1f", percent);
        String[] strArr = str.split("-");

        return strArr;
    }

    /**
     * Subscribes to the three bus channels, each observer registered with this fragment as owner.
     */
    private void LiveDataBusEvents() {
        LiveDataBus.getInstance().with("BluetoothData", BLEData.class).observe(this, new Observer<BLEData>() {
            // Reads the live values from static fields of BLEData rather than from the delivered
            // ble argument.
            @Override
            public void onChanged(BLEData ble) {
                // 更新数据
                cur_spo2.setText("血氧：" + BLEData.SpO2);
                cur_pulse.setText("脉搏：" + BLEData.PR);
                cur_pi.setText("PI：" + BLEData.PI + "%");
                batteryText.setText(BLEData.Battery + "%");
                batteryCanvas.setPower(BLEData.Battery);
                PIChange(BLEData.PIState);
            }
        });

        LiveDataBus.getInstance().with("breakBluetooth", BLEData.class).observe(this, new Observer<BLEData>() {
            @Override
            public void onChanged(BLEData ble) {
                // A disconnect hides the battery row, while the live SpO2, pulse and PI texts keep
                // their last values.
                batterContent.setVisibility(View.GONE);
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        });

        LiveDataBus.getInstance().with("connectBluetooth", BLEData.class).observe(this, new Observer<BLEData>() {
            @Override
            public void onChanged(BLEData ble) {
                batterContent.setVisibility(View.VISIBLE);
                // The first reload comes delay (2 s) after this call, then every period (5 s).
                Interval();
            }
        });
    }

    /**
     * Splits len seconds into hours, minutes and seconds without zero padding; for example, 3725
     * gives 1:2:5.
     */
    private String getTime(int len) {
        String str = "";
        int h = len/3600;
        int m = len % 3600/60;
        int s = len % 3600 % 60;
        str = h + ":" + m + ":" + s;

        return str;
    }

    // PI 状态改变
    private void PIChange(int state) {
        // State values other than 0 and 1 leave the visibility unchanged.
        if (state == 0) {
            cur_pi.setVisibility(View.GONE);
        } else if (state == 1) {
            cur_pi.setVisibility(View.VISIBLE);
        }
    }
}
