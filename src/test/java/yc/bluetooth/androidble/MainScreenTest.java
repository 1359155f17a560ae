/*
 * Drives the bottom-navigation activity under Robolectric and checks what its screens show. Test
 * files are written through AppTestBase before the activity starts. The tab test clicks the
 * navigation views and tracks which of the activity's fragment instances is visible. The figure
 * test reads today's files into the home screen's texts, under the default locale and under a
 * decimal-comma one. The chart test renders views into a bitmap with shows() and looks for exact
 * colours.
 */
package yc.bluetooth.androidble;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.stream.IntStream;

import yc.bluetooth.androidble.fragment.FindFragment;
import yc.bluetooth.androidble.fragment.HistoryFragment;
import yc.bluetooth.androidble.fragment.HomeFragment;
import yc.bluetooth.androidble.fragment.LineCanvas;
import yc.bluetooth.androidble.fragment.SpreadCanvas;
import yc.bluetooth.androidble.util.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    @Test
    public void tabsSwitchAndKeepTheirState() {
        // setupActivity runs the activity through create, start and resume, so the home fragment
        // is already added and visible before any click.
        BottomNavActivity activity = Robolectric.setupActivity(BottomNavActivity.class);
        Fragment home = activity.fragments[0];
        assertTrue(home instanceof HomeFragment && home.isVisible());

        activity.findViewById(R.id.history_view).performClick();
        idle();
        Fragment history = activity.fragments[2];
        assertTrue(history instanceof HistoryFragment && history.isVisible());
        // The home fragment is only hidden: the same instance turns visible again further down,
        // and reusing instances is what keeps each tab's state.
        assertFalse(home.isVisible());
        ViewPager pager = history.getView().findViewById(R.id.vp_pager);
        // The pager opens on item 109. It is stepped back to 108 so that the later check can see
        // the page survive a round trip through two other tabs.
        assertEquals(109, pager.getCurrentItem());
        pager.setCurrentItem(108);
        idle();

        activity.findViewById(R.id.find_view).performClick();
        idle();
        assertTrue(activity.fragments[1] instanceof FindFragment && activity.fragments[1].isVisible());
        assertFalse(history.isVisible());

        activity.findViewById(R.id.home_view).performClick();
        idle();
        assertTrue(home.isVisible());
        activity.findViewById(R.id.history_view).performClick();
        idle();
        assertTrue(history.isVisible());
        assertEquals(108, pager.getCurrentItem());
        // Item 108 is one month back, and tv_date shows it as year, dash, month. Calendar's
        // zero-based month is raised by one and is not zero padded.
        Calendar lastMonth = DateUtils.getNewCalendar(-1);
        assertEquals(lastMonth.get(Calendar.YEAR) + "-" + (lastMonth.get(Calendar.MONTH) + 1),
                text(history.getView(), R.id.tv_date));
    }

    @Test
    public void homeShowsTodaysRecordedFigures() throws Exception {
        String today = DateUtils.getDate();
        write(today + "spo2.txt", "08:30,96,94,98,0,");
        write(today + "pr.txt", "08:30,70,110,80,");
        write(today + "pi.txt", "1,1.5,");

        View home = Robolectric.setupActivity(BottomNavActivity.class).fragments[0].getView();
        assertEquals(DateUtils.setDateZero(today), text(home, R.id.tv_date));
        // The zero reading is left out: (96 + 94 + 98) / 3 gives 96.0 and the range 94 - 98, where
        // counting the zero would give 72.0.
        assertEquals("96.0", text(home, R.id.avg_spo2));
        assertEquals("94 - 98", text(home, R.id.max_min_spo2));
        assertEquals("66.7%", text(home, R.id.spo2_scale));
        // The pulse readings after the time are averaged the same way: (70 + 110 + 80) / 3 = 86.7.
        assertEquals("86.7", text(home, R.id.avg_pl));
        assertEquals("70 - 110", text(home, R.id.max_min_pl));
        assertEquals("66.7%", text(home, R.id.pl_scale));
        assertEquals("0:0:5", text(home, R.id.time));
        assertEquals(View.GONE, home.findViewById(R.id.batterContent).getVisibility());

        // a phone that writes a decimal comma
        home = withDecimalComma(() -> Robolectric.setupActivity(BottomNavActivity.class).fragments[0].getView());
        // Reading the files must not depend on the locale, so the range is unchanged when the
        // phone formats numbers with a comma.
        assertEquals("94 - 98", text(home, R.id.max_min_spo2));
    }

    /** Whether the view, drawn at 480 x 300, shows the colour anywhere. */
    private static boolean shows(View view, int color) {
        // Pixels are compared for exact ARGB equality with alpha included, so only fully painted
        // opaque pixels of that colour count and blended edges do not.
        Bitmap bitmap = Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888);
        view.layout(0, 0, 480, 300);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[480 * 300];
        bitmap.getPixels(pixels, 0, 480, 0, 0, 480, 300);
        return IntStream.of(pixels).anyMatch(pixel -> pixel == color);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chartsDrawAJustBegunDayFullReadingsAndEvents() throws Exception {
        String today = DateUtils.getDate();
        write(today + "spo2.txt", "08:30,100,100,100,");
        write(today + "pr.txt", "08:30,");
        View home = Robolectric.setupActivity(BottomNavActivity.class).fragments[0].getView();
        // the pulse file holds only its start time, and draws
        shows(home.findViewById(R.id.plLineCanvas), Color.BLACK);
        // readings of 100 get their bar
        assertTrue(shows(home.findViewById(R.id.spreadCanvas), app.getColor(R.color.spo2_details_color1)));
        shows(new SpreadCanvas(app), Color.GRAY);

        // event marks, for a type given at run time, are pink bars
        write(today + "evevt.txt", "1-16-88-96&");
        LineCanvas spo2 = home.findViewById(R.id.spo2LineCanvas);
        spo2.setType("spo".concat("2"));
        spo2.setFilePath(today + "evevt.txt");
        assertTrue(shows(spo2, Color.rgb(255, 192, 203)));
    }
}
