/*
 * Hosts a three-tab bottom navigation that keeps one instance of each tab fragment in
 * R.id.fragment_main and switches between them by showing and hiding. It also reacts to two
 * app-wide LiveDataBus events. onCreate adds the home fragment, registers this activity as the
 * navigation listener and subscribes to the events. switchFragment relies on currentNavIndx to
 * know which fragment to hide. A day-click event opens DetailsActivity for that date when its SpO2
 * file exists, and a close event ends the process.
 */
package yc.bluetooth.androidble;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import yc.bluetooth.androidble.bean.DateBean;
import yc.bluetooth.androidble.ble.BLEFile;
import yc.bluetooth.androidble.ble.BLEManager;
import yc.bluetooth.androidble.databus.LiveDataBus;
import yc.bluetooth.androidble.fragment.FindFragment;
import yc.bluetooth.androidble.fragment.HistoryFragment;
import yc.bluetooth.androidble.fragment.HomeFragment;

public class BottomNavActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    private Context mContext;
    Fragment[] fragments;
    BottomNavigationView bottom_navigation;
    /**
     * Index of the fragment now visible; its default 0 matches the home fragment added in
     * onCreate.
     */
    private int currentNavIndx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_nav);

        mContext = this;
        // Kept in a static field of BLEFile, so its file helpers work through this activity's
        // context.
        BLEFile.mContext = this; // 全局使用、外部连接存储

        bottom_navigation = findViewById(R.id.bottom_navigation);

        // The array index is the tab position used by switchFragment: 0 home, 1 find, 2 history.
        fragments = new Fragment[]{new HomeFragment(), new FindFragment(), new HistoryFragment()};

        // Only the home fragment is added up front; the others are added the first time their tab
        // is picked.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_main, fragments[0])
                .commit();

        bottom_navigation.setOnNavigationItemSelectedListener(this);
        hidefragment();

        LiveDataBusEvents();
    }


    //LiveDataBus全局实时事件监听
    private void LiveDataBusEvents() {
        // LiveDataBus观察事件
        LiveDataBus.getInstance().with("DateFragmentDayClick", DateBean.class).observe(this, new Observer<DateBean>() {
            @Override
            public void onChanged(DateBean db) {
                // 具体的日期
                String date = db.getYear() + "-" + db.getMonth() + "-" + db.getDay();
                // Whether the day's SpO2 file exists decides if there is any data to show.
                if (!BLEFile.fileExist(date + BLEFile.getSpo2Name())) {
                    Toast.makeText(mContext, "当前日期没有数据", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(BottomNavActivity.this, DetailsActivity.class);
                    intent.putExtra("DATE", date); //键：值
                    startActivity(intent);
                }
            }
        });

        //关闭程序
        LiveDataBus.getInstance().with("CloseProgram", BLEManager.class).observe(this, new Observer<BLEManager>() {
            @Override
            public void onChanged(BLEManager bleManager) {//关闭程序
                BottomNavActivity.this.finish();
                // After the activity finishes, the whole process is terminated with status 0.
                System.exit(0);
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The item is checked here directly, and the method then returns false to the listener.
        item.setChecked(true);
        switch (item.getItemId()) {
            case R.id.find_view:
                switchFragment(1);
                break;
            case R.id.history_view:
                switchFragment(2);
                break;
            case R.id.home_view:
                switchFragment(0);
        }

        return false;
    }

    private void switchFragment(int to) {

        // Reselecting the visible tab does nothing, so no empty transaction is committed.
        if (currentNavIndx == to)
            return;

        FragmentTransaction trs = getSupportFragmentManager().beginTransaction();
        // A fragment is added only once; later visits show the kept instance, so its state
        // survives tab switches.
        if (!fragments[to].isAdded()) {
            trs.add(R.id.fragment_main, fragments[to]);
        } else {
            trs.show(fragments[to]);
        }
        // commitAllowingStateLoss lets the switch go through even after the activity state has
        // been saved, though the change is then lost if that state is restored.
        trs.hide(fragments[currentNavIndx]).commitAllowingStateLoss();

        currentNavIndx = to;
    }

    /**
     * Hides each of the three fragments that is already added, skipping null entries and fragments
     * not yet attached.
     */
    private void hidefragment() {
        FragmentTransaction trs = getSupportFragmentManager().beginTransaction();
        if (fragments[0] != null && (fragments[0].isAdded())) {
            trs.hide(fragments[0]);
        }
        if (fragments[1] != null && (fragments[1].isAdded())) {
            trs.hide(fragments[1]);
        }
        if (fragments[2] != null && (fragments[2].isAdded())) {
            trs.hide(fragments[2]);
        }
        trs.commit();
    }

}
