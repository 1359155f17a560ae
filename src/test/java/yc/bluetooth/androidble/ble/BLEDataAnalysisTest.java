/*
 * Feeds hand-built byte frames to BLEDataAnalysis and checks the decoded values in BLEData's
 * static fields. Those fields are shared across tests, so each test sets the ones it depends on
 * before it feeds data.
 */
package yc.bluetooth.androidble.ble;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yc.bluetooth.androidble.AppTestBase;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BLEDataAnalysisTest extends AppTestBase {

    /**
     * Each int is cast to its low eight bits, so frames can be written as unsigned values: 0xC4,
     * for example, is stored as the signed byte -60.
     */
    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    @Test
    public void rawDataDecodesTheStandardSerialFrame() {
        BLEData.PWIndex = 0;
        // state 2 and PR bit 7 in the first byte, PR low bits, SpO2, PI x10; waveform bit 7, low bits
        new BLEDataAnalysis().rawData(bytes(0x85, 0x05, 97, 15, 0xC4, 0x10, 0, 0));
        assertEquals(2, BLEData.State);
        // PR is 128 from the flag in the first byte plus 0x05, giving 133. PI arrives as 15
        // tenths, giving "1.5".
        assertEquals(133, BLEData.PR);
        assertEquals(97, BLEData.SpO2);
        assertEquals("1.5", BLEData.PI);
        // PW is 128 from the flag in 0xC4 plus 0x10 (16), giving 144. The second frame's 0xC0
        // lacks the flag, so its 0x21 gives plain 33.
        assertEquals(144, BLEData.PW);
        assertEquals(144f, BLEData.PWs[0], 0);
        // one waveform point per frame
        assertEquals(1, BLEData.PWIndex);

        // full: the next point goes last and the others move up by one
        for (int i = 0; i < 600; i++) {
            BLEData.PWs[i] = i;
        }
        BLEData.PWIndex = 600;
        new BLEDataAnalysis().rawData(bytes(0x80, 0, 95, 10, 0xC0, 0x21));
        assertEquals(1f, BLEData.PWs[0], 0);
        assertEquals(599f, BLEData.PWs[598], 0);
        assertEquals(33f, BLEData.PWs[599], 0);
    }

    @Test
    public void plusDataWaitsForAHeaderAndClampsSpO2() {
        BLEDataAnalysis analysis = new BLEDataAnalysis();
        BLEData.SpO2 = 0;
        analysis.plusData(bytes(0x00, 0x61));
        // With no header in front, 0x61 (97) is not taken as a reading.
        assertEquals(0, BLEData.SpO2);
        analysis.plusData(bytes(0x85, 0x00, 0x70));
        // 0x70 is 112, which is clamped to 99.
        assertEquals(99, BLEData.SpO2);

        // a reconnect drops a half-received packet
        analysis.plusData(bytes(0x85, 0x00));
        analysis.BluetoothConnected();
        // Without the reset, 0x5F would finish the earlier packet and set 95 at this point.
        analysis.plusData(bytes(0x5F));
        assertEquals(99, BLEData.SpO2);
        analysis.plusData(bytes(0x85, 0x00, 0x5F));
        assertEquals(95, BLEData.SpO2);

        // a packet cut short by the next header is dropped, the next one still counts
        analysis.plusData(bytes(0x85, 0x00, 0x85, 0x00, 0x60));
        assertEquals(96, BLEData.SpO2);
        analysis.plusData(bytes(0x85, 0x00, 0x61));
        assertEquals(97, BLEData.SpO2);

        // PI keeps its decimal point where the phone writes a decimal comma
        withDecimalComma(BLEDataAnalysis::new).plusData(bytes(0x87, 0x00, 15));
        assertEquals("1.5", BLEData.PI);
    }
}
