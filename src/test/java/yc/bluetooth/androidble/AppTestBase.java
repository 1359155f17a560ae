/*
 * Shared setup and helpers for the Robolectric tests. resetApp runs before each subclass's own
 * @Before methods and wipes the static state of the bus, BLEFile and BLEData. The helpers write
 * and read files in the app's private storage, where the day files live. Other helpers read a
 * TextView, run a step under another default locale and drain the main looper.
 */
package yc.bluetooth.androidble;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import yc.bluetooth.androidble.ble.BLEData;
import yc.bluetooth.androidble.ble.BLEFile;
import yc.bluetooth.androidble.databus.LiveDataBus;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app keeps its state in statics, which outlive a Robolectric test: each test starts from a
 * fresh bus, no open day files and no decoded readings, on a phone that has Bluetooth LE.
 */
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The map is private inside a singleton, so reflection empties it; without that, a
        // LiveData from an earlier test would hand its last value to new observers.
        Field bus = LiveDataBus.class.getDeclaredField("bus");
        bus.setAccessible(true);
        ((Map<?, ?>) bus.get(LiveDataBus.getInstance())).clear();
        // BLEFile gets this test's Application, and its three output streams are nulled so none
        // carries over from an earlier test.
        BLEFile.mContext = app;
        BLEFile.fosSpo2 = null;
        BLEFile.fosPR = null;
        BLEFile.fosPI = null;
        BLEData.PIState = -999;
        BLEData.Pluses.clear();
        // A test that wants a phone without LE turns this off again after the reset.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    protected void write(String fileName, String text) throws Exception {
        // MODE_PRIVATE replaces an existing file, so each call sets the whole content.
        try (FileOutputStream out = app.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(text.getBytes());
        }
    }

    protected String readFile(String fileName) throws Exception {
        // Throws FileNotFoundException when the file is absent, so the test fails instead of
        // reading empty text.
        try (FileInputStream in = app.openFileInput(fileName)) {
            return new String(in.readAllBytes());
        }
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the step on a phone that writes a decimal comma. */
    protected static <T> T withDecimalComma(Supplier<T> step) {
        Locale before = Locale.getDefault();
        // Locale.GERMANY formats decimals with a comma; the finally restores the old default even
        // if the step throws, so later tests keep their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            return step.get();
        } finally {
            Locale.setDefault(before);
        }
    }

    protected static void idle() {
        // Runs everything queued on the main looper, which is where postValue deliveries and
        // posted UI work land.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
