/*
 * Shows a one-day summary of stored SpO2, pulse-rate and PI readings for the date passed in the
 * DATE extra. onCreate reads the date and binds the views. initPageData then loads the day's files
 * through BLEFile, feeds the raw text to two line charts, and fills the max, min, average,
 * normal-share and status labels from the helper calculations. The two normal shares also set the
 * values of the MyCanvas view. Tapping the SpO2 details label opens Spo2DetailsActivity for the
 * same date.
 */
package yc.bluetooth.androidble;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Locale;

import yc.bluetooth.androidble.ble.BLEFile;
import yc.bluetooth.androidble.fragment.LineCanvas;
import yc.bluetooth.androidble.fragment.MyCanvas;
import yc.bluetooth.androidble.util.DateUtils;

public class DetailsActivity extends AppCompatActivity implements View.OnClickListener {
    private Context mContext;
    private String date;
    private TextView tv_date;
    private LinearLayout pi_content;
    /**
     * Folder under the external storage root where saveBitmap writes its image.
     */
    public String sdCardDir = Environment.getExternalStorageDirectory() + "/myImage/";
    private TextView time, max_spo2, min_spo2, avg_spo2, max_pl, min_pl, avg_pl, spo2_scale, pl_scale, spo2_status, pl_status, max_pi, min_pi, avg_pi;
    private TextView spo2_details;
    private MyCanvas my_canvas;
    private TextView ODINum, ODI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        mContext = this;

        // 传值
        Bundle bd = getIntent().getExtras(); //获取值
        if (bd != null) { // 判断值是否为空
            // Date prefix shared by every per-day file name read in initPageData and by the extra
            // passed on in onClick.
            date = bd.getString("DATE");

            tv_date = findViewById(R.id.tv_date);
            tv_date.setText(DateUtils.setDateZero(date));
        }

        initView();
        initPageData();
        initEvent();
    }

    //1、保存到SDCard卡：
    //2、然后通知图库更新：
    private void saveBitmap(Bitmap b) {
        String fileName = "myImage";
        // The name is fixed, so each save overwrites the same myImage.jpg.
        File file = new File(sdCardDir, fileName + ".jpg");

        try {
            File path = new File(sdCardDir);
            if (!path.exists()) {
                path.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(file);
            // Written at JPEG quality 100, then inserted into MediaStore and announced with a
            // media-scan broadcast.
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(),
                    fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file:///sdcard/namecard/")));
    }

    private void initView() {
        my_canvas = findViewById(R.id.my_canvas);

        time = findViewById(R.id.time);
        spo2_details = findViewById(R.id.spo2_details);
        spo2_scale = findViewById(R.id.spo2_scale);
        pl_scale = findViewById(R.id.pl_scale);

        spo2_status = findViewById(R.id.spo2_status);
        pl_status = findViewById(R.id.pl_status);

        max_spo2 = findViewById(R.id.max_spo2);
        min_spo2 = findViewById(R.id.min_spo2);
        avg_spo2 = findViewById(R.id.avg_spo2);
        ODINum = findViewById(R.id.ODINum);
        ODI = findViewById(R.id.ODI);

        max_pl = findViewById(R.id.max_pl);
        min_pl = findViewById(R.id.min_pl);
        avg_pl = findViewById(R.id.avg_pl);

        pi_content = findViewById(R.id.pi_content);
        max_pi = findViewById(R.id.max_pi);
        min_pi = findViewById(R.id.min_pi);
        avg_pi = findViewById(R.id.avg_pi);
    }

    private void initPageData() {
        // 获取数据
        String spo2File = BLEFile.readData(date + BLEFile.getSpo2Name());
        String prFile = BLEFile.readData(date + BLEFile.getPRName());
        String piFile = BLEFile.readData(date + BLEFile.getPIName());
        // The event file is optional; its presence turns on event marking on the SpO2 chart and
        // the ODI figures below.
        boolean isOdi = BLEFile.fileExist(date + BLEFile.getEventName());  // 判断是否有事件列表

        //脉率折线
        LineCanvas plLineCanvas = findViewById(R.id.plLineCanvas);
        plLineCanvas.setData(prFile);

        //血氧折线
        LineCanvas spo2LineCanvas = findViewById(R.id.spo2LineCanvas);// 自定义画布类
        spo2LineCanvas.setData(spo2File);

        // ODI事件
        if (isOdi) {
            spo2LineCanvas.setType("spo2"); // 要特殊显示时
            String eventPath = date + BLEFile.getEventName();
            spo2LineCanvas.setFilePath(eventPath);
        }

        // 将字符串转换成数组
        String[] spo2Data = spo2File.split(",");//血氧字符串
        String[] prData = prFile.split(",");//脉搏字符串
        String[] piData = piFile.split(",");//PI字符串

        //统计时间
        time.setText(getTime(piData.length));

        //血氧最大最小值
        String[] spo2DataArr = getMaxMinAvgNum(spo2Data, "spo2");
        max_spo2.setText(spo2DataArr[0]);//最大值
        min_spo2.setText(spo2DataArr[1]);//最小值
        avg_spo2.setText(spo2DataArr[2] + " spo2");//平均值
        spo2_scale.setText(spo2DataArr[3] + " %");//正常比例

        // 统计ODI值
        if (isOdi) {
            String eventF = BLEFile.readData(date + BLEFile.getEventName());
            String[] events = eventF.split("&");

            int ODINumVal = events.length;
            // Events per hour, taking each SpO2 entry as one second: 12 events over 7200 entries
            // give 6.0.
            double dOdi = ODINumVal * 3600.0 / spo2Data.length;

            DecimalFormat df = new DecimalFormat();
            // Pattern "#.0" keeps one decimal and drops a leading zero, so 0.5 shows as ".5".
            String style = "#.0";
            df.applyPattern(style);
            String ODIVal = df.format(dOdi);

            ODINum.setText(ODINumVal + "");//给界面赋值
            ODI.setText(ODIVal);
        }

        //血氧当前状态
        double spo2NormalPercent = Double.parseDouble(spo2DataArr[3]);
        if (spo2NormalPercent > 90)
            spo2_status.setText("很好");
        else if (spo2NormalPercent > 80)
            spo2_status.setText("一般");
        else
            spo2_status.setText("异常");
        // Scales the 0–100 share to 0–360, e.g. 66.7 becomes 240 after the int cast.
        my_canvas.setmSpoNum((int) (spo2NormalPercent * 3.6));

        //脉率当前状态
        String[] prDataArr = getMaxMinAvgNum(prData, "pulse");
        max_pl.setText(prDataArr[0]);
        min_pl.setText(prDataArr[1]);
        avg_pl.setText(prDataArr[2] + " bpm");
        // For pulse the share counts readings within 60–100.
        pl_scale.setText(prDataArr[3] + " %");

        double plNormalPercent = Double.parseDouble(prDataArr[3]);
        if (plNormalPercent > 90)
            pl_status.setText("很好");
        else if (plNormalPercent > 80)
            pl_status.setText("一般");
        else
            pl_status.setText("异常");

        my_canvas.setmPulseNum((int) (plNormalPercent * 3.6));

        // PI
        if (piFile.length() == 0 || Integer.parseInt(piData[0]) == 0) {
            findViewById(R.id.pi_content).setVisibility(View.GONE);
        } else if (Integer.parseInt(piData[0]) == 1) {
            String[] piArr = getPIMaxMinAvgNum(piData);
            max_pi.setText(piArr[0] + "%");
            min_pi.setText(piArr[1] + "%");
            avg_pi.setText(piArr[2] + " %");
        }

    }

    private void initEvent() {
        spo2_details.setOnClickListener(this);
    }

    /**
     * Returns max, min, average and normal share as strings, e.g. spo2 entries [x, 96, 0, 90, 98]
     * give {"98", "90", "94.7", "66.7"}, since only 96, 90 and 98 are valid and two of them lie in
     * 95–100.
     */
    private String[] getMaxMinAvgNum(String[] arr, String type) {
        int len = arr.length;
        int max = 0, min = 100, val;
        int sum = 0;
        int per_num = 0;
        int count = 0; // 取出有效值
        // Index 0 is skipped, and zero readings are ignored, so they count toward neither the
        // extremes, the sum nor the share.
        for (int i = 1; i < len; i++) {
            val = Integer.parseInt(arr[i]);

            if (val != 0) {
                count++;

                if (val > max)
                    max = val;
                // count == 1 seeds min with the first valid reading, so a minimum above the
                // starting 100, as pulse can have, is still reported.
                if (val < min || count == 1)
                    min = val;

                // Only "spo2" and "pulse" have a normal band; any other type leaves the share at
                // 0.
                if (type == "spo2") {
                    if (val >= 95 && val <= 100)
                        per_num++;
                } else if (type == "pulse") {
                    if (val >= 60 && val <= 100)
                        per_num++;
                }

                sum += val;
            }
        }

        // 正常率
        double percent = ((per_num * 1.0 / count) * 100);
        // 平均值
        String avg = String.format("%.1f", (sum * 1.0) / count);

        // Joined with "-" and split back, so callers get max, min, average and normal share, in
        // that order. The share is parsed again, so it keeps a decimal point in every locale.
        String str = "" + max + "-" + min + "-" + avg + "-" + (String.format(Locale.US, "%.1f", percent));
        String[] val_num = str.split("-");

        return val_num;
    }

    /**
     * Returns max, min and average of the PI values, e.g. ["1", "2.5", "0", "1.5", "3"] gives
     * {"2.5", "1.5", "2.0"}, because only 2.5, 0 and 1.5 are scanned and the two positives are
     * averaged.
     */
    private String[] getPIMaxMinAvgNum(String[] arr) {
        int len = arr.length;
        double max = 0, min = 100, val;
        double sum = 0;
        int count = 0; // 取出有效值

        // Skips the flag at index 0 and the last entry; null or empty items are passed over.
        for (int i = 1; i < len - 1; i++) {
            if (arr[i] != null && arr[i].length() != 0) {
                val = Double.parseDouble(arr[i]);
                if (val > max)
                    max = val;

                // Only positive values can lower min or count toward the average, so min stays
                // 100.0 when none is positive; zeros still enter the sum but add nothing.
                if (val > 0 && val < min)
                    min = val;

                if (val > 0)
                    count++;

                sum += val;
            }
        }

        // 平均值
        String str = "" + max + "-" + min + "-" + (String.format("%.1f", sum / count));
        String[] val_num = str.split("-");

        return val_num;
    }

    // 时间格式转换,小时、分、秒
    private String getTime(int num) {
        // Parts are not zero-padded, e.g. 3725 gives "1:2:5".
        int h = num / 3600; //小时
        int m = (num % 3600) / 60; //分
        int s = (num % 3600) % 60; //秒
        String str = h + ":" + m + ":" + s;

        return str;
    }

    @Override
    public void onClick(View v) {
        // Only spo2_details has this listener registered, in initEvent.
        switch (v.getId()) {
            case R.id.spo2_details:
                Intent intent_1 = new Intent(DetailsActivity.this, Spo2DetailsActivity.class);
                intent_1.putExtra("DATE", date);
                startActivity(intent_1);
                break;
            default:
                break;
        }
    }
}
