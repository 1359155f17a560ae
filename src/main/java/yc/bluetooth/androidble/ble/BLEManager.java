/*
 * Runs one Bluetooth LE session from the first check to incoming data. initBle confirms LE support
 * and an enabled adapter, and startScan then reports each newly seen device to the listener.
 * connectDevice stops the scan and opens a GATT client. The GATT callback discovers services,
 * queues the configuration descriptor of every notifiable characteristic and writes them one by
 * one. For each notification it feeds the bytes to BLEDataAnalysis and then posts a fresh BLEData
 * under the BluetoothData key. Connect, disconnect and unsupported-phone events also go out on the
 * bus.
 */
package yc.bluetooth.androidble.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

import yc.bluetooth.androidble.databus.LiveDataBus;

/**
 * Bluetooth LE side: scans for devices, connects to the chosen one, enables notifications on its
 * notifying characteristics and hands each notification to BLEDataAnalysis. GATT callbacks come on
 * a binder thread, so events are posted to LiveDataBus.
 */
public class BLEManager {
    // 客户端特征配置描述符
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Used for the system service, the package manager, starting the enable-Bluetooth screen and
     * connectGatt; FindFragment passes its activity.
     */
    private Context mContext;
    /**
     * Stays null until initBle finds a BluetoothManager; startScan touches it only after initBle
     * returned true, while connectDevice expects an earlier scan to have set it.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BLEDataAnalysis bleDataAnalysis = new BLEDataAnalysis();
    private OnDeviceSearchListener onDeviceSearchListener;
    /**
     * Devices already reported in the current scan; BluetoothDevice equality goes by address, so
     * repeated advertisements from one device match.
     */
    private ArrayList<BluetoothDevice> deviceList = new ArrayList<>();
    // 待开启通知的特征，一次只写一个描述符
    private LinkedList<BluetoothGattDescriptor> descriptorQueue = new LinkedList<>();

    public interface OnDeviceSearchListener {
        void onDeviceFound(BluetoothDevice device);
    }

    public BLEManager(Context context) {
        mContext = context;
    }

    /**
     * 检查手机是否支持BLE、蓝牙是否打开。不支持时关闭程序，未打开时请求用户打开
     */
    public boolean initBle() {
        // getSystemService can return null, so the adapter is read only when the manager exists,
        // and a missing adapter falls into the unsupported branch below.
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // Posting CloseProgram leaves closing the app to whoever observes that key; false tells
        // the caller not to scan.
        if (bluetoothAdapter == null || !mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(mContext, "当前手机不支持蓝牙BLE", Toast.LENGTH_SHORT).show();
            LiveDataBus.getInstance().with("CloseProgram", BLEManager.class).postValue(this);
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            // Also returns false, because the intent only shows the system prompt; the caller has
            // to try again once Bluetooth is on.
            mContext.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return false;
        }
        return true;
    }

    /**
     * 开始扫描，每个设备只报告一次
     */
    public void startScan(OnDeviceSearchListener listener) {
        if (!initBle()) {
            return;
        }
        onDeviceSearchListener = listener;
        // Clearing the seen list makes devices from an earlier scan report again, so the caller
        // can rebuild its own list from nothing.
        deviceList.clear();
        bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
    }

    /**
     * 连接设备，并停止扫描
     */
    public void connectDevice(BluetoothDevice device) {
        // The scan callback stays registered until this call; autoConnect false makes a direct
        // connection attempt.
        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        device.connectGatt(mContext, false, gattCallback);
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A scan result arrives for every advertisement, so a device is passed on only the
            // first time this scan sees it.
            if (!deviceList.contains(device)) {
                deviceList.add(device);
                onDeviceSearchListener.onDeviceFound(device);
            }
        }
    };

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // BluetoothConnected runs before the event is posted and before discovery starts,
                // so it precedes every notification of this connection; postValue is needed
                // because GATT callbacks do not run on the main thread.
                bleDataAnalysis.BluetoothConnected();
                LiveDataBus.getInstance().with("connectBluetooth", BLEData.class).postValue(new BLEData());
                // The result comes back in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LiveDataBus.getInstance().with("breakBluetooth", BLEData.class).postValue(new BLEData());
                // close releases the client; this BluetoothGatt is not reused, and a reconnect
                // goes through connectDevice again.
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // 开启所有可通知特征的通知
            descriptorQueue.clear();
            // The queue is cleared first so leftovers from an earlier discovery are dropped.
            // setCharacteristicNotification only turns on local delivery; the device sends once
            // its configuration descriptor is written, which is what the queue is for.
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                    // Both the notify property and the descriptor are required; a read-only
                    // characteristic that carries the descriptor is skipped.
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && descriptor != null) {
                        gatt.setCharacteristicNotification(characteristic, true);
                        descriptorQueue.add(descriptor);
                    }
                }
            }
            // Starts the chain; each onDescriptorWrite then writes the next entry until the queue
            // is empty.
            writeNextDescriptor(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Carries on whatever the status, so the remaining descriptors are still written.
            writeNextDescriptor(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // 解析数据并写入当天文件
            bleDataAnalysis.plusData(characteristic.getValue());
            // Decoding runs before the post, so whatever observers read already includes this
            // packet; postValue keeps only the latest pending value, so several packets before the
            // main thread runs give one delivery.
            LiveDataBus.getInstance().with("BluetoothData", BLEData.class).postValue(new BLEData());
        }
    };

    private void writeNextDescriptor(BluetoothGatt gatt) {
        // poll returns null on an empty queue, which ends the chain; the value is set before
        // writeDescriptor because the write sends the descriptor's current value.
        BluetoothGattDescriptor descriptor = descriptorQueue.poll();
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }
}
