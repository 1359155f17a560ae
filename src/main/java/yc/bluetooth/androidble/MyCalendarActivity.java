/*
 * Shows a calendar that pages month by month in a ViewPager, with a label naming the selected
 * month and a button that opens BottomNavActivity. The pages come from a list of 110 consecutive
 * months, starting one month after the calendar that DateUtils.getNewCalendar returns for an
 * offset of -110, and the last page is selected first. CurrentDate gathers the selection: page
 * changes set its year and month, and day clicks posted on the LiveDataBus set its day.
 */
package yc.bluetooth.androidble;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import yc.bluetooth.androidble.adapter.FragmentDateAdapter;
import yc.bluetooth.androidble.bean.DateBean;
import yc.bluetooth.androidble.databus.LiveDataBus;
import yc.bluetooth.androidble.util.DateUtils;

public class MyCalendarActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private ViewPager vp_pager;
    private FragmentDateAdapter adapter;
    private ArrayList<DateBean> dateBeanList;
    private TextView tv_date;
    /**
     * The day is kept when the page changes, so it can belong to a month viewed earlier until
     * another day click arrives.
     */
    private DateBean CurrentDate = new DateBean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_calendar);
        tv_date = findViewById(R.id.tv_date);
        initViewPager();

        LiveDataBusEvents();

        Button navbtn = findViewById(R.id.navbtn);
        navbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyCalendarActivity.this, BottomNavActivity.class);
                startActivity(intent);
            }
        });
    }

    private void LiveDataBusEvents() {
        // Observing with this activity as lifecycle owner means updates are only delivered while
        // it is active, and the observer is dropped when it is destroyed.
        LiveDataBus.getInstance().with("DateFragmentDayClick", DateBean.class).observe(this, new Observer<DateBean>() {
            @Override
            public void onChanged(DateBean dateBean) {
                CurrentDate.setDay(dateBean.getDay());
            }
        });
    }

    private void initViewPager() {
        vp_pager = findViewById(R.id.vp_pager);
        dateBeanList = new ArrayList<DateBean>();

        // monthNum is both the backward offset and the number of pages, and monthShifting moves
        // the start and the selected page together. With 0, the selected index is 110 - 0 - 1 =
        // 109, the last page.
        int monthNum = 110;
        int monthShifting = 0;
        Calendar ca = DateUtils.getNewCalendar(-monthNum + monthShifting);
        int year = ca.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 gives the 1 to 12 range that addDateBeanList
        // expects.
        int month = ca.get(Calendar.MONTH) + 1;

        addDateBeanList(year, month, monthNum);

        adapter = new FragmentDateAdapter(getSupportFragmentManager(),dateBeanList);
        vp_pager.setAdapter(adapter);
        // 设置监听器来监测ViewPager位置的变化
        vp_pager.addOnPageChangeListener(this);
        // 在setAdapter后调用setCurrentItem会触发ViewPager.OnPageChangeListener的onPageSelected方法
        vp_pager.setCurrentItem(dateBeanList.size()-monthShifting-1);
    }

    // Appends monthNum consecutive months, starting with the month after the given one
    private void addDateBeanList(int year, int month, int monthNum) {
        for (int i = 0; i < monthNum; i++) {
            DateBean dateBean = new DateBean();
            // Incrementing before storing means the given month itself is never added. For month
            // 12 of year Y, the first entry becomes month 1 of Y + 1.
            month++;
            if (month > 12) {
                month = 1;
                year++;
            }
            dateBean.setYear(year);
            dateBean.setMonth(month);
            dateBeanList.add(dateBean);
        }
    }

    @Override
    public void onClick(View view) {
        Date date = new Date();
        DateUtils.getWeekOfDate(date);

        int year = 2023;
        int month = 2;
        DateUtils.getDaysByYearMonth(year, month);

        int id = view.getId();
        if (id == R.id.vp_pager) {
            for (int i = 0; i < 5; i++) {
            }
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // The month is not zero-padded, so March shows as "-3" after the year.
        tv_date.setText(dateBeanList.get(i).getYear() + "-" + dateBeanList.get(i).getMonth());
        CurrentDate.setYear(dateBeanList.get(i).getYear());
        CurrentDate.setMonth(dateBeanList.get(i).getMonth());
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
