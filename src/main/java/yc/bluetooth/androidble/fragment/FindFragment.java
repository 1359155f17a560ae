/*
 * Builds the Find tab: a scan button, a list of found devices and tap-to-connect. Each
 * onDeviceFound adds to deviceList and to the adapter's strings together, so a tapped row's
 * position picks the matching device for BLEManager.connectDevice. Runtime permissions are checked
 * before each scan.
 */
package yc.bluetooth.androidble.fragment;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import yc.bluetooth.androidble.R;
import yc.bluetooth.androidble.ble.BLEManager;

/**
 * Find tab: scans for oximeters, lists each found device (name and address) and connects to the
 * one tapped.
 */
public class FindFragment extends Fragment {
    private BLEManager bleManager;
    /**
     * Index-aligned with the adapter's rows; both grow together and are cleared together before
     * each scan.
     */
    private ArrayList<BluetoothDevice> deviceList = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find, container, false);
        // initBle runs as the view is made, so opening the tab alone prompts for a disabled
        // adapter or posts CloseProgram on a phone without LE.
        bleManager = new BLEManager(getActivity());
        bleManager.initBle();

        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        ListView device_list = view.findViewById(R.id.device_list);
        device_list.setAdapter(adapter);
        device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position is a row index, and it is valid in deviceList only while the two lists
                // stay aligned.
                bleManager.connectDevice(deviceList.get(position));
            }
        });

        view.findViewById(R.id.scan_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan();
            }
        });
        return view;
    }

    // 扫描前申请所需的运行时权限
    private void scan() {
        // From Android 12 on, scanning and connecting need their own runtime permissions; earlier
        // versions tie LE scanning to fine location.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                // Any missing permission requests the whole set and skips the scan; this class has
                // no result handler to restart it, so the button has to be tapped again after
                // granting.
                requestPermissions(permissions, 1);
                return;
            }
        }
        deviceList.clear();
        adapter.clear();
        // BLEManager calls back only for devices new in this scan, so each device gets one row,
        // with name and address on two lines.
        bleManager.startScan(new BLEManager.OnDeviceSearchListener() {
            @Override
            public void onDeviceFound(BluetoothDevice device) {
                deviceList.add(device);
                adapter.add(device.getName() + "\n" + device.getAddress());
            }
        });
    }

}
