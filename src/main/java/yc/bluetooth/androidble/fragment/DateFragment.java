/*
 * Builds a calendar grid for one month in which each day cell shows its number and a MyCanvas with
 * two arc angles taken from that day's stored SpO2 and pulse-rate files. A click on a cell posts a
 * DateBean on the LiveDataBus channel "DateFragmentDayClick". newInstance packs year, month and
 * day into the arguments that onCreateView reads. onCreateView must load the two colour fields
 * before any canvas is built. For each day, countCanvasAngle either reads cached angles or counts
 * in-range samples, and calls ScanSpO2 to append drop-and-recovery events. ScanSpO2 and
 * __GetMinMaxSpO2 pass results through the shared dMin and dMax fields.
 */
package yc.bluetooth.androidble.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import yc.bluetooth.androidble.R;
import yc.bluetooth.androidble.bean.DateBean;
import yc.bluetooth.androidble.ble.BLEFile;
import yc.bluetooth.androidble.databus.LiveDataBus;
import yc.bluetooth.androidble.util.DateUtils;

public class DateFragment extends Fragment {

    /**
     * Static, so every instance shares it; each newInstance call overwrites it, leaving the most
     * recently requested date rather than the date of any one fragment.
     */
    static DateBean mDateBean;

    // 按钮的规格  130 × 130
    private final int btnWt = 130;
    /**
     * Only the canvas height uses this; btnWt sets the width of the text view, the canvas and the
     * button alike.
     */
    private final int btnHt = 130;
    // 当前日期
    private final String date = DateUtils.getDate();

    // 血氧最低值
    private int dMin = 0;
    // 血氧最高值
    private int dMax = 0;

    /**
     * Both colours are filled in onCreateView before the day loop, because creatCanvasView copies
     * them into each canvas as it is created.
     */
    private int mPulseColor;
    private int mProcolor;


    // 获取天数和页面
    public static DateFragment newInstance(DateBean date) {
        // Written before the fragment exists, so a later newInstance call for another month
        // replaces the value seen by all earlier fragments.
        mDateBean = date;
        DateFragment fragment = new DateFragment();

        // The arguments bundle is what onCreateView reads; the day is stored too, but only year
        // and month are read back there.
        Bundle bundle = new Bundle();
        bundle.putInt("year",date.getYear());
        bundle.putInt("month",date.getMonth());
        bundle.putInt("day",date.getDay());
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These must run before the day loop below, because creatCanvasView hands these values to
        // each canvas.
        mPulseColor = getResources().getColor(R.color.pulse_color);
        mProcolor = getResources().getColor(R.color.pro_color);


        View view = inflater.inflate(R.layout.fragment_date, container, false);
        // 创建主表格布局容器
        GridLayout gl = view.findViewById(R.id.fragment_date_gl_content);

        // 获取传递过来的值
        Bundle arguments = getArguments();
        // Without arguments the inflated layout is returned with an empty grid.
        if (arguments != null) {
            int year = arguments.getInt("year");
            int month = arguments.getInt("month");

            // 获取每个月有多少天
            int days = DateUtils.getDaysByYearMonth(year, month);

            // 每个月有多少天以及到每个月的第一天是周几
            // 计算每个月的第一天是周几，然后在当前月的方格外填充空白的方格，个数就是当前日期对应为周几
            // 以周日为第一天  从周日开始算起，周日为0，三月一日为周三就填充三个空白
            int week = DateUtils.dateToWeek(year + "-" + month + "-1");
            // Adds one blank cell per weekday before the 1st, counting Sunday as 0; if dateToWeek
            // returns 3, three blanks come first and day 1 fills the fourth cell.
            for (int k = 0; k < week; k++) {
                // 创建空的线性布局放到表格中
                LinearLayout layout = creatLinearLayout();
                gl.addView(layout);
            }

            // 创建视图对象，指定到对应的方格
            for (int i = 1; i <= days; i++) {
                // 每个日期方格的唯一 tag，用于点击时解析日期以及查找对应的文件
                String tag = year + "-" + month + "-" + i;

                // 创建线性布局
                LinearLayout layout = creatLinearLayout();
                // 创建显示圆圈
                MyCanvas myCan = creatCanvasView();
                // 创建文本框
                TextView textView = creatTextView(String.valueOf(i));
                // 设置tag到层级
                layout.setTag(tag);

                // 计算圆圈占比

                countCanvasAngle(tag,myCan);

                // 点击按钮获取对应的得到日期
                layout.setOnClickListener(new View.OnClickListener() {
                    // Rebuilds the date from the cell's tag, which always has three dash-separated
                    // integer parts because it is built from year, month and the day counter.
                    @Override
                    public void onClick(View view) {
                        DateBean bean = new DateBean();
                        String[] date =String.valueOf(view.getTag()).split("-");
                        bean.setYear(Integer.parseInt(date[0]));
                        bean.setMonth(Integer.parseInt(date[1]));
                        bean.setDay(Integer.parseInt(date[2]));
                        // 获取对应的日期
                        LiveDataBus.getInstance().with("DateFragmentDayClick", DateBean.class).setValue(bean);
                    }
                });

                // 将布局文件一个个放到表格中
                layout.addView(textView);
                // The layout is vertical, so the day number sits above its canvas.
                layout.addView(myCan);
                gl.addView(layout);
            }
        }
        return view;
    }


    /**
     * Only the width is fixed to btnWt; the height stays WRAP_CONTENT.
     */
    private Button creatButton() {
        Button btn = new Button(getContext());
        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        par.setMargins(0, 0, 0, 0);
        par.width = btnWt;
        btn.setLayoutParams(par);
        return btn;
    }

    /**
     * A width of 0 with FILL and weight 1f on both specs makes every cell take an equal share of
     * the row, and the 20-pixel bottom margin separates rows.
     */
    private LinearLayout creatLinearLayout() {
        LinearLayout layout = new LinearLayout(getContext());
        GridLayout.LayoutParams param =new GridLayout.LayoutParams(GridLayout.spec(
                GridLayout.UNDEFINED, GridLayout.FILL,1f), GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f));
        param.width = 0;
        param.setMargins(0,0,0,20);
        layout.setLayoutParams(param);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }


    /**
     * Sized btnWt by btnHt and coloured from the fields set in onCreateView, so it must not be
     * called before those fields are loaded.
     */
    private MyCanvas creatCanvasView(){
        MyCanvas myCanvas = new MyCanvas(getContext());
        myCanvas.setmPulseColor(mPulseColor);
        myCanvas.setmSpoColor(mProcolor);
        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        par.setMargins(0, 0, 0, 0);
        par.width = btnWt;
        par.height = btnHt;
        myCanvas.setLayoutParams(par);
        return myCanvas;
    }





    // 扫描血氧数据中的下降-回升事件，并写入事件文件
    public void ScanSpO2(int[] ArSpO2, String filePath)
    {
        // Scans per-second SpO2 samples for a drop-then-recovery event and appends each accepted
        // one as (start index, length, min, max) to the event file. Any rejected candidate
        // resumes the scan at its end.
        final int SpO2BaseLine = 95;
        /*----拐点之间的下降值-----*/
        final int SpO2MinDec = 4;
        // Needed rise from the trough, and also an upper cap: the rise loops stop at any sample
        // above 97 (95 plus 2).
        final int SpO2MinRised = 2;
        /*----两个拐点之间的最小间隔时间（秒）-----*/
        final int SpO2MinDuration = 8;
        /*----两个拐点之间的最大时间-----*/
        final int SpO2MaxDuration = 120;
        /*----最小的血氧最小值50-----*/
        final int SpO2Lowest = 50;

        int n;
        int dStartD, dEndD; //欲下降区间起始和结束位置
        int dStartR, dEndR; //欲上升区间起始和结束位置
        // The first 8 samples are never taken as a drop start.
        int i=SpO2MinDuration;
        int j;

        // Stops 38 samples before the end (8 plus 30), so an array of 38 or fewer samples yields
        // no events.
        while (i < ArSpO2.length-SpO2MinDuration-30)
        {
            //找递减区间
            if ((ArSpO2[i] > ArSpO2[i + 1]) && (ArSpO2[i]<=SpO2BaseLine+SpO2MinDec))
            {
                // A drop may only begin at a falling step whose first value is at most 99 (95 plus
                // 4).
                j = 1;
                dStartD = i;
                //找下降区间结束点
                if (dStartD < ArSpO2.length-90)
                {
                    // Runs only when the start lies more than 90 samples from the end, which keeps
                    // every index in bounds; otherwise j stays 1 and the drop is one step long.
                    while (ArSpO2[dStartD + j] >= ArSpO2[dStartD + j + 1])
                    {
                        j++;
                        if (j > 60)
                            break;
                    }
                }
                dEndD = dStartD + j;
                dEndR = dEndD;
                //区间需要满足冲翻条件，否则放弃
                if ((dEndD - dStartD <= SpO2MinDuration/2))
                {
                    // Drops of 4 samples or fewer (8 / 2) are skipped, e.g. a fall over indices
                    // 100 to 103 resumes the scan at 103.
                    i = dEndD;
                    continue;
                }
                // The drop must lose at least 4 points between its first and last sample.
                if ( (ArSpO2[dStartD] - ArSpO2[dEndD] < SpO2MinDec))
                {
                    i = dEndD;
                    continue;
                }

                j = 0;
                dStartR = dEndD;
                //找上升区间结束点
                if (dStartR < ArSpO2.length-90)
                {
                    // The j this loop finds is not stored in dEndR, which still equals dEndD.
                    while (ArSpO2[dStartR + j + 1] >= ArSpO2[dStartR + j] && ArSpO2[dStartR + j + 1] <= SpO2BaseLine+SpO2MinRised)
                    {
                        j++;
                        if (j > 60)
                            break;
                    }
                }
                // Up to six passes. On the first, both ends equal dEndD, so the check fails. Each
                // pass then skips any further fall (capped at 97) and follows the next
                // non-decreasing run, up to 86 steps. This repeats until the last run rises by 2
                // or more.
                n = 0;
                while (n <= 5)
                {
                    if (ArSpO2[dEndR] - ArSpO2[dStartR] >= SpO2MinRised)
                        break;

                    dStartR = dEndR;
                    dEndR = dStartR;
                    j = 0;
                    if (dStartR < ArSpO2.length-90)
                    {
                        while (ArSpO2[dStartR + j + 1] <= ArSpO2[dStartR + j] && ArSpO2[dStartR + j + 1] <= SpO2BaseLine+SpO2MinRised)
                        {
                            j++;
                            if (j > 60)
                                break;
                        }
                    }
                    dEndR = dStartR + j;
                    j = 0;
                    dStartR = dEndR;
                    dEndR = dStartR;
                    if (dStartR < ArSpO2.length-90)
                    {
                        while (ArSpO2[dStartR + j + 1] >= ArSpO2[dStartR + j]  && ArSpO2[dStartR + j + 1] <= SpO2BaseLine+SpO2MinRised)
                        {
                            j++;
                            if (j > 85)
                                break;
                        }
                    }
                    dEndR = dStartR + j;
                    n++;
                }
                j = 0;
                // Keeps the end index inside the array before reading it.
                if (dEndR >= ArSpO2.length)
                    dEndR = ArSpO2.length - 1;

                // Steps back over a trailing flat run, so 94, 96, 96, 96 ends on the first 96.
                while (ArSpO2[dEndR - j] == ArSpO2[dEndR - j - 1])
                {
                    j++;
                }
                dEndR = dEndR - j;

                //区间需要满足条件，否则放弃
                if ((dEndR - dStartD <= SpO2MinDuration) || (dEndR - dStartD > SpO2MaxDuration) || (ArSpO2[dEndR] - ArSpO2[dStartR] < SpO2MinRised))
                {
                    // The event must span more than 8 and at most 120 samples from drop start to
                    // recovery end, and its last rise must reach 2 points.
                    i = dEndR;
                    continue;
                }

                //寻找最大最小值
                __GetMinMaxSpO2(ArSpO2, dStartD, dEndR);
                // The stored maximum never exceeds 99.
                if (dMax > 99)
                    dMax = 99;
                // A minimum below 50 rejects the event, as does a span of only zeros, for which
                // __GetMinMaxSpO2 reports 0.
                if (dMin < SpO2Lowest)
                {
                    i = dEndR;
                    continue;
                }
                //检查起点和终点值需要满足条件，否则放弃
                n = 1;
                // Reuses i as the loop counter. Every path below resets i to dEndR, so the scan
                // still resumes after the event. The last pair of samples before dEndR is not
                // checked.
                for (i = dStartD; i <= dEndR - 2; i++)
                {
                    if (ArSpO2[i] > ArSpO2[i + 1])
                    {
                        // A single-step fall of 10 or more points rejects the event.
                        if (ArSpO2[i] - ArSpO2[i + 1] >= 10)
                        {
                            n = 0;
                            break;
                        }
                    }
                    else if (ArSpO2[i] < ArSpO2[i + 1])
                    {
                        // A single-step rise of 20 or more points rejects the event.
                        if (ArSpO2[i + 1] - ArSpO2[i] >= 20)
                        {
                            n = 0;
                            break;
                        }
                    }
                }
                if (n == 0)
                {
                    i = dEndR;
                    continue;
                }

                // The drop start must sit at least 4 points above the minimum.
                if (ArSpO2[dStartD] - dMin < SpO2MinDec)
                {
                    i = dEndR;
                    continue;
                }

                // The recovery end must sit at least 2 points above the minimum.
                if (ArSpO2[dEndR] - dMin < SpO2MinRised)
                {
                    i = dEndR;
                    continue;
                }

                /*-------写文件---------------*/
                BLEFile.writeFileEvent(filePath, dStartD, dEndR - dStartD, dMin, dMax);
                // Resuming after the accepted event keeps events from overlapping.
                i = dEndR;
            }
            else
            {
                i++;
            }

        }

    }

    /**
     * Writes its result into dMin and dMax instead of returning it, so the caller reads those
     * fields right after the call. Both indices are clamped to the last element.
     */
    private void __GetMinMaxSpO2(int[] ArSpO2, int startIndex, int endIndex)
    {
        int i;
        // 200 is above any SpO2 percentage, so the first nonzero sample replaces it. Zero samples
        // are skipped as missing.
        dMin = 200;
        dMax = 0;
        int start = startIndex;
        int end = endIndex;
        if (start > ArSpO2.length - 1)
            start = ArSpO2.length - 1;
        if (end > ArSpO2.length - 1)
            end = ArSpO2.length - 1;
        for (i = start; i <= end; i++)
        {
            if (ArSpO2[i] == 0)
                continue;
            if (dMin > ArSpO2[i])
                dMin = ArSpO2[i];
            if (dMax < ArSpO2[i])
                dMax = ArSpO2[i];
        }
        // If every sample in range was zero, the minimum is reported as 0.
        if (dMin == 200)
            dMin = 0;
    }


    // 设置圆角的属性
    private GradientDrawable setRadius(int color, float radius) {
        // Returns a filled rectangle with all four corners rounded by the given radius.
        GradientDrawable gradientDrawable = new GradientDrawable();
        // 设置矩形填充
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // 设置所有圆角
        gradientDrawable.setCornerRadius(radius);
        // 设置矩形填充颜色
        gradientDrawable.setColor(color);
        return gradientDrawable;
    }


    // 创建文本
    private TextView creatTextView(String text) {
        // Given the same width as the canvas below it, so number and circle line up, with 10
        // pixels of padding above and below.
        TextView textView = new TextView(getContext());
        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        par.setMargins(0, 0, 0, 0);
        par.width = btnWt;
        textView.setLayoutParams(par);
        textView.setGravity(Gravity.CENTER);
        textView.setText(text);
        textView.setPadding(0,10,0,10);
        return textView;
    }


    /**
     * 将 String[] 类型的数组转换为 int[] 类型的数组
     *
     * @param stringArray String[] 类型的数组
     * @return int[] 类型的数组
     */
    private int[] convertStringArrayToIntArray(String[] stringArray) {
        // 创建与原数组大小相同的 int 数组
        int[] intArray = new int[stringArray.length];

        // 循环遍历 String[] 数组（跳过第一个元素）
        for (int i = 1; i < stringArray.length; i++) {
            // 将 String 类型的值解析为 int 类型的值
            int intValue = Integer.parseInt(stringArray[i]);

            // 将 int 类型的值赋值给 int[] 数组的对应位置
            intArray[i] = intValue;
        }

        // 返回新的 int[] 数组
        return intArray;
    }


    /**
     * 计算自定义canvas的圆弧比率
     * @param fileDate 文件日期
     * @param myCan 自定义canvas
     */
    private void countCanvasAngle(String fileDate,MyCanvas myCan){

        // 判断当前文件是否存在，若不存在则不继续计算
        boolean status = BLEFile.fileExist(fileDate + BLEFile.getSpo2Name());
        // Without the day's SpO2 file the canvas keeps its default angles and no event file is
        // touched.
        if(!status) {
            return;
        }


        // 当天的事件文件删除后重新生成
        boolean isToday = fileDate.equals(date);
        // This equality only holds if DateUtils.getDate() uses the same unpadded year-month-day
        // form as the tag. Today's angles are never cached, and the event file of each day that is
        // scanned below (today, or a past day not yet cached) is rebuilt.
        if (isToday || !BLEFile.fileExist(fileDate + ".txt"))
            BLEFile.deleteSingleFile(fileDate + BLEFile.getEventName());





        // 已有统计结果则直接读取
        if(BLEFile.fileExist(fileDate + ".txt")) {
            // The cached text holds the SpO2 angle, then the pulse angle, split on '-'.
            String[] angles = BLEFile.readData(fileDate  + ".txt").split("-");
            myCan.setmSpoNum(Float.parseFloat(angles[0]));
            myCan.setmPulseNum(Float.parseFloat(angles[1]));
        }
        else {
            // 获取对应的数据信息
            String spo2Str = BLEFile.readData(fileDate + BLEFile.getSpo2Name());
            String prStr = BLEFile.readData(fileDate + BLEFile.getPRName());

            // 按照 , 进行切割数据为数组
            String[] spo2Data = new String[0];
            // Empty defaults let both counting loops do nothing when a file has no data.
            String[] prData = new String[0];
            if (spo2Str.length() > 0) {     // 有数据
                spo2Data = spo2Str.split(",");

                // The converter leaves index 0 as 0 without parsing it, so each sample keeps its
                // position from the file as its index in the array.
                ScanSpO2(convertStringArrayToIntArray(spo2Data),fileDate + BLEFile.getEventName());
            }

            if (prStr.length() > 0)
            prData = prStr.split(",");

            // 循环切割后的数组，判断在正常范围内的数值共有多少秒
            int spo2SafeNum = 0;
            int prSafeNum = 0;
            // 一天内的总数据
            int spo2ValidLen = 0;
            // Starts at 1, skipping the first field just as the converter does; zeros count as
            // neither safe nor valid, and values above 100 are valid but not safe.
            for (int i = 1; i < spo2Data.length; i++) {
                int num = Integer.parseInt(spo2Data[i]);
                // 血氧：95%-100% 安全区间
                if (num >= 95 && num <= 100) {
                    spo2SafeNum ++;
                }
                // 只要大于0就是有效数
                if (num > 0) {
                    spo2ValidLen++;
                }
            }

            // 脉率的有效长度
            int prValidLen = 0;

            // The same counting for pulse rate, where 60 to 100 beats per minute is safe.
            for (int i = 1; i < prData.length; i++) {
                int num = Integer.parseInt(prData[i]);
                // 脉率：60-100 次/分 安全区间
                if(num >= 60 && num <= 100){
                    prSafeNum++;
                }
                // 只要大于0就是有效数
                if(num > 0){
                    prValidLen++;
                }
            }


            // The safe share scaled to degrees: 600 safe of 800 valid gives 0.75 × 100 × 3.6 =
            // 270. With no valid samples the angle is 0 rather than the NaN that 0/0 would give.
            float spo2Angle = spo2ValidLen == 0 ? 0 : (spo2SafeNum * 1.0f / spo2ValidLen ) * 100 * 3.6f;
            float prAngle = prValidLen == 0 ? 0 : (prSafeNum * 1.0f / prValidLen) * 100 * 3.6f;

            // 设置血氧和脉率的圆弧角度
            myCan.setmSpoNum(spo2Angle);
            myCan.setmPulseNum(prAngle);

            // Only past days store their angles and fixed extra events, so today is recomputed on
            // every call.
            if (!isToday)
            {
                // Stores the two angles computed here for this date.
                BLEFile.writeFileCount(fileDate, spo2Angle,prAngle);



                // Appends two fixed events after the scan results, in the same argument order as
                // ScanSpO2 uses. The first is start 60, length 30, min 85, max 95; the second is
                // start 360, length 20, min 80, max 90.
                BLEFile.writeFileEvent(fileDate + BLEFile.getEventName(), 60, 30, 85, 95);
                BLEFile.writeFileEvent(fileDate + BLEFile.getEventName(), 360, 20, 80, 90);
            }

        }
    }

}
