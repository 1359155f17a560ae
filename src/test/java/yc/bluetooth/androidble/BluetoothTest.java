/*
 * Drives the app end to end through Robolectric's Bluetooth shadows. Each test opens
 * BottomNavActivity and goes Find, scan, tap. It then plays the device by calling the captured
 * ScanCallback and BluetoothGattCallback directly and sending 3-byte packets. The checks cover the
 * home tab, the day files and that closing the home tab stops its background work. The callbacks
 * run on the test thread, so idle() after each one delivers the posted LiveData values.
 */
package yc.bluetooth.androidble;

import android.Manifest;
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
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import yc.bluetooth.androidble.ble.BLEData;
import yc.bluetooth.androidble.util.DateUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's Bluetooth shadows stand in for the phone; the test plays the oximeter through the
 * scan and GATT callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends AppTestBase {
    /**
     * Same UUID as BLEManager's, so its discovery loop recognises the descriptors added here.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter adapter;
    private BottomNavActivity activity;
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;
    /**
     * The only characteristic with the notify property; send puts each packet into its value.
     */
    private final BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

    @Before
    public void phone() {
        // Runs after resetApp, since JUnit runs a superclass's @Before first; an enabled adapter
        // lets initBle pass and the granted permissions let scan proceed without a request.
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private View home() {
        // fragments is BottomNavActivity's array: index 0 is home, 1 Find and 2 History.
        return activity.fragments[0].getView();
    }

    private String text(int id) {
        return text(home(), id);
    }

    /** Find tab, scan, the device is found twice, tap it. */
    private BluetoothDevice findAndTapDevice() {
        activity = Robolectric.setupActivity(BottomNavActivity.class);
        activity.findViewById(R.id.find_view).performClick();
        idle();
        View find = activity.fragments[1].getView();
        find.findViewById(R.id.scan_btn).performClick();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("SpO2 Sensor");
        // Every registered scan callback gets the results, which here means the one startScan
        // registered.
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Both results carry the same device with a different RSSI and timestamp, so the
            // single row checked below shows that BLEManager drops repeats by address.
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -48, 1));
        }
        ListView list = find.findViewById(R.id.device_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("SpO2 Sensor\n00:11:22:33:44:55", list.getAdapter().getItem(0));
        // Tapping row 0 runs connectDevice, which stops the scan and calls connectGatt.
        shadowOf(list).performItemClick(0);
        return device;
    }

    /** Connects and lets the device offer one notifying and one plain characteristic. */
    private void connect() {
        BluetoothDevice device = findAndTapDevice();
        // The client made by connectGatt; its callback is BLEManager's gattCallback.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        callback = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifying.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifying);
        // A read-only characteristic with the same descriptor checks that the notify property, not
        // the descriptor alone, decides what gets enabled.
        BluetoothGattCharacteristic plain = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        plain.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(plain);
        shadowOf(gatt).addDiscoverableService(service);
        // STATE_CONNECTED makes BLEManager call discoverServices, which leads to
        // onServicesDiscovered with the service above and the single descriptor write.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        // BLEManager sets the value before writeDescriptor, so the enable value sits on the
        // descriptor whatever the write returns.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notifying.getDescriptor(CLIENT_CONFIG).getValue());
        assertNull(plain.getDescriptor(CLIENT_CONFIG).getValue());
    }

    /** One 3-byte packet: header 0x80|type, then the value's high and low seven bits. */
    private void send(int type, int value) {
        // Worked example: send(8, 2000) gives 0x88, then 15 (2000 >> 7), then 80 (2000 & 0x7F);
        // values used here stay under 16384, so the high part fits in seven bits.
        notifying.setValue(new byte[]{(byte) (0x80 | type), (byte) (value >> 7), (byte) (value & 0x7F)});
        callback.onCharacteristicChanged(gatt, notifying);
        // Delivers the BluetoothData post to the home tab.
        idle();
    }

    @Test
    public void findScansListsAndConnects() {
        BluetoothDevice device = findAndTapDevice();
        // One GATT client and no scan callback left show that the tap connected once and stopped
        // the scan.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void findAsksToTurnBluetoothOn() {
        // With Bluetooth off, opening Find is enough, because FindFragment calls initBle when its
        // view is made.
        shadowOf(adapter).setEnabled(false);
        activity = Robolectric.setupActivity(BottomNavActivity.class);
        activity.findViewById(R.id.find_view).performClick();
        idle();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void phoneWithoutBluetoothLeClosesTheApp() {
        // Without the LE feature, initBle shows a toast and posts CloseProgram; the assertions
        // below expect the activity to finish and the process to exit with 0.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        activity = Robolectric.setupActivity(BottomNavActivity.class);
        final int[] exitStatus = {-1};
        // This SecurityManager allows everything but turns System.exit into an exception that
        // records the status, so the JVM running the tests keeps going; finally removes it.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            activity.findViewById(R.id.find_view).performClick();
            idle();
        } catch (SecurityException expected) {
            // System.exit(0) was stopped here
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals("当前手机不支持蓝牙BLE", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(0, exitStatus[0]);
    }

    @Test
    public void liveReadingsReachHome() {
        connect();
        // The expected texts tie the types to readings: 0 is the PI flag (1 shows PI, 0 hides it),
        // 1 is battery, 5 SpO2, 6 pulse, 7 PI in tenths (15 shows 1.5%), and 8 is waveform points
        // kept in Pluses as floats.
        send(0, 1);
        send(1, 80);
        send(5, 97);
        send(6, 133);
        send(7, 15);
        send(8, 2000);
        send(8, 2100);
        assertEquals("血氧：97", text(R.id.cur_spo2));
        assertEquals("脉搏：133", text(R.id.cur_pulse));
        assertEquals("PI：1.5%", text(R.id.cur_pi));
        assertEquals(View.VISIBLE, home().findViewById(R.id.cur_pi).getVisibility());
        assertEquals("80%", text(R.id.batteryText));
        assertArrayEquals(new Object[]{2000f, 2100f}, BLEData.Pluses.toArray());
        send(0, 0);
        assertEquals(View.GONE, home().findViewById(R.id.cur_pi).getVisibility());
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
    }

    @Test
    public void readingsAreRecordedToTodaysFiles() throws Exception {
        connect();
        // PI 12 goes in before the flag, then two of each other reading.
        send(7, 12);
        send(0, 1);
        send(5, 97);
        send(5, 96);
        send(6, 72);
        send(6, 73);
        send(7, 15);
        send(7, 16);
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        String today = DateUtils.getDate();
        String time = DateUtils.getTime();
        // Each file holds only the last reading sent of its kind (96, 73 and 1.6), and the PI file
        // starts with the flag where the others have the minute.
        assertEquals(time + ",96,", readFile(today + "spo2.txt"));
        assertEquals(time + ",73,", readFile(today + "pr.txt"));
        assertEquals("1,1.6,", readFile(today + "pi.txt"));
    }

    @Test
    public void homeFollowsTodaysFilesWhileConnected() throws Exception {
        String today = DateUtils.getDate();
        // The seeded files average 97.0 for SpO2 (96, 98) and 71.0 for pulse before the device
        // connects.
        write(today + "spo2.txt", "08:30,96,98,");
        write(today + "pr.txt", "08:30,70,72,");
        connect();
        assertEquals(View.VISIBLE, home().findViewById(R.id.batterContent).getVisibility());
        // The seeded average shows as soon as the connection is made.
        assertEquals("97.0", text(R.id.avg_spo2));
        send(5, 90);
        send(5, 90);
        send(6, 80);
        send(6, 80);
        // The sleep gives the home tab's timer time to fire on its own thread.
        Thread.sleep(2500);
        // the reload waits for the UI thread
        assertEquals("97.0", text(R.id.avg_spo2));
        idle();
        // 94.7 is (96 + 98 + 90) / 3 and 74.0 is (70 + 72 + 80) / 3, so each repeated value was
        // recorded once.
        assertEquals("94.7", text(R.id.avg_spo2));
        assertEquals("74.0", text(R.id.avg_pl));
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        // Disconnecting hides the battery row, and BLEManager closes the GATT client.
        assertEquals(View.GONE, home().findViewById(R.id.batterContent).getVisibility());
        assertTrue(shadowOf(gatt).isClosed());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there, not inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static PulseView pulseView(View view) {
        // Depth-first search that returns the first PulseView in the tree, or null.
        if (view instanceof PulseView) {
            return (PulseView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            PulseView found = pulseView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void closedHomeStopsItsReloadAndWaveformThread() throws Exception {
        connect();
        Timer timer = (Timer) field(activity.fragments[0], "timer");
        Thread waveform = (Thread) field(pulseView(home()), "thread");
        // commitNow removes the home fragment synchronously, so its teardown has run before the
        // checks.
        activity.getSupportFragmentManager().beginTransaction().remove(activity.fragments[0]).commitNow();
        // join waits at most 2 s; by then the waveform thread must have ended.
        waveform.join(2000);
        assertFalse(waveform.isAlive());
        try {
            // Timer.schedule throws IllegalStateException once the timer is cancelled, so reaching
            // fail means the reload timer is still live.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("the reload still runs");
        } catch (IllegalStateException cancelled) {
            // Timer already cancelled
        }
    }
}
