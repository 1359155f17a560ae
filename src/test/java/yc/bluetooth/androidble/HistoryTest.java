/*
 * Checks the history screens against day files written beforehand. It covers the calendar pager
 * with its cached rings and drop events, day clicks, the details and SpO2 band screens, the
 * calendar activity and a leap-year month page. Files are named by the unpadded date plus a
 * suffix, and each day has spo2, pr and pi files. A day may also have an evevt file, and all of
 * them live in the app's private files.
 */
package yc.bluetooth.androidble;

import android.content.Intent;
import android.view.View;
import android.widget.GridLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import yc.bluetooth.androidble.bean.DateBean;
import yc.bluetooth.androidble.fragment.DateFragment;
import yc.bluetooth.androidble.util.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestBase {
    /**
     * Field initialisers run for each test instance, so the dates are taken when each test starts.
     */
    private final String today = DateUtils.getDate();
    private final Calendar lastMonth = DateUtils.getNewCalendar(-1);
    /**
     * The 10th of last month, unpadded, for example 2026-2-10; its calendar page is index 108.
     */
    private final String pastDay = lastMonth.get(Calendar.YEAR) + "-" + (lastMonth.get(Calendar.MONTH) + 1) + "-10";

    private void record(String date, String spo2, String pr, String pi) throws Exception {
        // Names are the date and the suffix with no separator.
        write(date + "spo2.txt", spo2);
        write(date + "pr.txt", pr);
        write(date + "pi.txt", pi);
    }

    /** 199 readings at 96 but one dip: down from index 60 to 88 at 68, back to 96 at 76. */
    private static String dipDay() {
        // A time field, then 199 readings: i = 61 gives 95, i = 68 gives 88 and i = 75 gives 95.
        StringBuilder s = new StringBuilder("08:00,");
        for (int i = 1; i < 200; i++) {
            s.append(i > 60 && i < 76 ? 88 + Math.abs(68 - i) : 96).append(',');
        }
        return s.toString();
    }

    private DetailsActivity openDetails() {
        // The day goes in as the DATE extra, in unpadded form.
        return Robolectric.buildActivity(DetailsActivity.class,
                new Intent(app, DetailsActivity.class).putExtra("DATE", pastDay)).setup().get();
    }

    private BottomNavActivity openHistory() {
        BottomNavActivity activity = Robolectric.setupActivity(BottomNavActivity.class);
        activity.findViewById(R.id.history_view).performClick();
        idle();
        return activity;
    }

    @Test
    public void historyShowsMonthsRingsAndScansEvents() throws Exception {
        record(today, dipDay(), "08:00,70,", "1,1.0,");
        record(pastDay, "09:00,96,97,91,98,", "09:00,70,120,", "1,1.2,");
        // a day first scanned while it was today, seen again once it is past
        String pastDip = pastDay.substring(0, pastDay.length() - 1) + "1";
        record(pastDip, dipDay(), "08:00,70,", "1,1.0,");
        // Its event file already holds the dip's event, so the history scan must not add it a
        // second time.
        write(pastDip + "evevt.txt", "60-16-88-96&");
        Fragment history = openHistory().fragments[2];
        ViewPager pager = history.getView().findViewById(R.id.vp_pager);
        // 110 pages, as HistoryFragment builds them, with the title on the current month.
        assertEquals(110, pager.getAdapter().getCount());
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1), text(history.getView(), R.id.tv_date));
        // today's drop events: start 60, 16 long, between 88 and 96; today is never cached
        assertEquals("60-16-88-96&", readFile(today + "evevt.txt"));
        assertEquals(false, app.getFileStreamPath(today + ".txt").exists());

        // Page 108 is last month; selecting it sets the title to the year-month part of pastDay.
        pager.setCurrentItem(108);
        idle();
        assertEquals(pastDay.substring(0, pastDay.lastIndexOf('-')), text(history.getView(), R.id.tv_date));
        // a past day's rings are cached: SpO2 3 of 4 in range, pulse 1 of 2, in degrees
        assertEquals("270.0-180.0", readFile(pastDay + ".txt"));
        String events = readFile(pastDip + "evevt.txt");
        // the scanned event stands once
        assertEquals(events.length() - 12, events.replace("60-16-88-96&", "").length());
    }

    @Test
    public void dayClickOpensDetailsOrSaysThereIsNoData() throws Exception {
        record(today, "08:00,96,97,", "08:00,70,72,", "1,1.0,");
        BottomNavActivity activity = openHistory();
        View history = activity.fragments[2].getView();
        // Calendar cells carry their unpadded date as tag, and today's page is the one shown.
        history.findViewWithTag(today).performClick();
        idle();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(today, details.getStringExtra("DATE"));

        // Last month's cell can be found because the ViewPager keeps the neighbouring page built;
        // pastDay has no files in this test, so the click only shows a toast.
        history.findViewWithTag(pastDay).performClick();
        idle();
        assertEquals("当前日期没有数据", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void detailsShowTheDaysFigures() throws Exception {
        // The ten pulse readings sum to 912, and the event file holds two events.
        record(pastDay, "09:00,96,97,91,98,", "09:00,70,72,75,80,81,82,83,84,85,200,", "1,1.2,2.0,0.8,1.5,");
        write(pastDay + "evevt.txt", "60-16-88-96&200-30-85-95&");
        DetailsActivity details = openDetails();
        View root = details.getWindow().getDecorView();
        assertEquals(DateUtils.setDateZero(pastDay), text(root, R.id.tv_date));
        assertEquals("0:0:5", text(root, R.id.time));
        assertEquals("98", text(root, R.id.max_spo2));
        assertEquals("91", text(root, R.id.min_spo2));
        // 95.5 is (96 + 97 + 91 + 98) / 4, and 75.0 % is 3 of the 4 readings.
        assertEquals("95.5 spo2", text(root, R.id.avg_spo2));
        assertEquals("75.0 %", text(root, R.id.spo2_scale));
        assertEquals("异常", text(root, R.id.spo2_status));
        assertEquals("200", text(root, R.id.max_pl));
        assertEquals("70", text(root, R.id.min_pl));
        // 91.2 is 912 / 10, and 90.0 % is 9 of the 10, with 200 the one left out.
        assertEquals("91.2 bpm", text(root, R.id.avg_pl));
        assertEquals("90.0 %", text(root, R.id.pl_scale));
        assertEquals("一般", text(root, R.id.pl_status));
        assertEquals("2", text(root, R.id.ODINum));
        // 1440.0 equals 2 × 3600 / 5, the two events per hour over the 0:0:5 shown in time.
        assertEquals("1440.0", text(root, R.id.ODI));
        assertEquals(View.VISIBLE, root.findViewById(R.id.pi_content).getVisibility());
        // 2.0 and 0.8 are the largest and smallest of the four values after the flag.
        assertEquals("2.0%", text(root, R.id.max_pi));
        assertEquals("0.8%", text(root, R.id.min_pi));
        assertEquals("1.3 %", text(root, R.id.avg_pi));

        // PI flag 0: no PI figures
        write(pastDay + "pi.txt", "0,1.2,");
        details = openDetails();
        assertEquals(View.GONE, details.findViewById(R.id.pi_content).getVisibility());
        // no PI file: no PI figures
        app.deleteFile(pastDay + "pi.txt");
        details = openDetails();
        assertEquals(View.GONE, details.findViewById(R.id.pi_content).getVisibility());

        // a phone that writes a decimal comma
        details = withDecimalComma(this::openDetails);
        root = details.getWindow().getDecorView();
        // The same figure and status are expected when the default locale writes a decimal comma.
        assertEquals("75.0 %", text(root, R.id.spo2_scale));
        assertEquals("异常", text(root, R.id.spo2_status));
    }

    @Test
    public void spo2DetailsShowTheFourBands() throws Exception {
        // Six readings: 548 / 6 gives 91.3, and the range runs from 98 down to 80.
        record(pastDay, "09:00,96,97,91,98,86,80,", "09:00,70,", "1,1.0,");
        DetailsActivity details = openDetails();
        details.findViewById(R.id.spo2_details).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(Spo2DetailsActivity.class.getName(), intent.getComponent().getClassName());

        Spo2DetailsActivity spo2 = Robolectric.buildActivity(Spo2DetailsActivity.class, intent).setup().get();
        View root = spo2.getWindow().getDecorView();
        assertEquals("91.3 spo2", text(root, R.id.avgSpo2));
        assertEquals("98 - 80", text(root, R.id.max_min_spo2));
        // time1 at 00:03 and bar1 at 85 both match three readings in the first band, and each
        // other band holds one.
        assertEquals("00:03", text(root, R.id.time1));
        assertEquals("00:01", text(root, R.id.time2));
        assertEquals("00:01", text(root, R.id.time3));
        assertEquals("00:01", text(root, R.id.time4));
        // each bar is its band's share of the 7 entries, of 200 px
        assertEquals(85, root.findViewById(R.id.bar1).getLayoutParams().width);
        // 3/7 of 200 is 85.7 and 1/7 is 28.6, so the widths drop the fraction.
        assertEquals(28, root.findViewById(R.id.bar4).getLayoutParams().width);
    }

    @Test
    public void calendarScreenButtonOpensTheMainScreen() {
        MyCalendarActivity calendar = Robolectric.setupActivity(MyCalendarActivity.class);
        Calendar now = Calendar.getInstance();
        // MyCalendarActivity also opens on the current month.
        assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1),
                text(calendar.getWindow().getDecorView(), R.id.tv_date));
        calendar.findViewById(R.id.navbtn).performClick();
        assertEquals(BottomNavActivity.class.getName(),
                shadowOf(calendar).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void calendarPageOfALeapFebruary() {
        BottomNavActivity activity = Robolectric.setupActivity(BottomNavActivity.class);
        DateBean february = new DateBean();
        february.setYear(2024);
        february.setMonth(2);
        // Only year and month are set on the bean; day stays 0.
        DateFragment page = DateFragment.newInstance(february);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_main, page).commitNow();
        GridLayout grid = page.getView().findViewById(R.id.fragment_date_gl_content);
        // 2024-02-01 was a Thursday: four blanks from Sunday, then 29 days
        assertEquals(4 + 29, grid.getChildCount());
        // Index 3 is the last blank and has no tag; index 4 is the 1st, and 4 + 29 - 1 = 32 is the
        // 29th.
        assertNull(grid.getChildAt(3).getTag());
        assertEquals("2024-2-1", grid.getChildAt(4).getTag());
        assertEquals("2024-2-29", grid.getChildAt(32).getTag());
    }
}
