/*
 * Builds the month list that the calendar pager pages through and keeps the title on the visible
 * month. The list runs from oldest to newest, and each DateBean carries only year and month.
 * FragmentDateAdapter turns each bean into one page.
 */
package yc.bluetooth.androidble.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;

import yc.bluetooth.androidble.R;
import yc.bluetooth.androidble.adapter.FragmentDateAdapter;
import yc.bluetooth.androidble.bean.DateBean;
import yc.bluetooth.androidble.util.DateUtils;

/**
 * History tab: a month calendar, one DateFragment page per month for the 110 months up to this
 * one, the current month shown first and the title following the page.
 */
public class HistoryFragment extends Fragment {
    private TextView tv_date;
    private ArrayList<DateBean> dateBeanList = new ArrayList<DateBean>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        tv_date = view.findViewById(R.id.tv_date);
        ViewPager vp_pager = view.findViewById(R.id.vp_pager);

        // Worked example: in March 2026, getNewCalendar(-110) gives January 2017; adding a month
        // before each entry makes index 0 February 2017 and index 109 March 2026, so index 108 is
        // last month.
        int monthNum = 110;
        dateBeanList.clear();
        Calendar ca = DateUtils.getNewCalendar(-monthNum);
        for (int i = 0; i < monthNum; i++) {
            ca.add(Calendar.MONTH, 1);
            DateBean dateBean = new DateBean();
            dateBean.setYear(ca.get(Calendar.YEAR));
            // Calendar months start at 0, DateBean months at 1.
            dateBean.setMonth(ca.get(Calendar.MONTH) + 1);
            dateBeanList.add(dateBean);
        }

        vp_pager.setAdapter(new FragmentDateAdapter(getChildFragmentManager(), dateBeanList));
        // The listener is added before setCurrentItem, so the jump to the last page also sets the
        // title.
        vp_pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                tv_date.setText(dateBeanList.get(i).getYear() + "-" + dateBeanList.get(i).getMonth());
            }
        });
        vp_pager.setCurrentItem(dateBeanList.size() - 1);
        return view;
    }
}
