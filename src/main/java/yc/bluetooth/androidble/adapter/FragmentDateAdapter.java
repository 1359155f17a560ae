/*
 * Supplies a ViewPager with one DateFragment per DateBean in the given list, building a fresh
 * fragment from the bean at each requested position.
 */
package yc.bluetooth.androidble.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

import yc.bluetooth.androidble.bean.DateBean;
import yc.bluetooth.androidble.fragment.DateFragment;

public class FragmentDateAdapter extends FragmentPagerAdapter {
    private final ArrayList<DateBean> mDateBeanList;
    private int mChildCount = 0;
    private FragmentManager fm;

    public FragmentDateAdapter(FragmentManager fm, ArrayList<DateBean> dateBeanList) {
        super(fm);
        this.mDateBeanList = dateBeanList;
        this.fm = fm;
    }

    @Override
    public Fragment getItem(int i) {
        DateBean dateBean = mDateBeanList.get(i);

        return DateFragment.newInstance(dateBean);
    }

    @Override
    public int getCount() {
        return mDateBeanList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as changed, so notifyDataSetChanged makes the ViewPager
        // remove and re-add all pages.
        return POSITION_NONE;

    }
}
