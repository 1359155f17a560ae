/*
 * Static fields shared by the Bluetooth parser, the views and the file writer, each holding the
 * latest value. PIState is -999 until a search-mode packet arrives, and Pluses holds at most 1500
 * waveform samples.
 */
package yc.bluetooth.androidble.ble;

import java.util.concurrent.ArrayBlockingQueue;

public class BLEData {
    public static int PIState = -999;
    public static int State;
    public static String PI;
    public static int SpO2;
    public static int PR;
    public static int PW;
    public static float[] PWs = new float[600];
    public static int PWIndex;
    public static int Battery;
    public static int SpO2RPos;
    public static int[] SpO2Buff = new int[8];
    public static int PlusesSize = 1500;
    public static ArrayBlockingQueue<Float> Pluses = new ArrayBlockingQueue<>(PlusesSize);

}
