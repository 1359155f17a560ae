package yc.bluetooth.androidble.ble;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Decodes two device formats: rawData fills an 8-byte frame, plusData reads 3-byte typed packets.
 */
public class BLEDataAnalysis {
    private static final String TAG = "BLEMain";

    /**
     * SpO2接受缓冲区读位置
     */
    public volatile Integer SpO2RPos = null;

    private ArrayBlockingQueue<Byte> SpO2Buff = new ArrayBlockingQueue<>(99);

    private DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * 分析接受到的原始数据，标准串口协议
     */
    public void rawData(byte[] data) {
        // A byte with high nibble 0x8 starts at index 0 and one with 0xC starts at index 4. Other
        // bytes continue from the current position, which wraps at 8 (SpO2Buff's 8 slots).
        for (int i = 0; i < data.length; i++) {
            /**检测接收缓冲区标志位，必须为该值的倍数**/
            // 1 0 0 0 0 0 0 0
            if (0x80 == (data[i] & 0xF0)) {
                BLEData.SpO2RPos = 0;
            }
            // 1 1 0 0 0 0 0 0
            if (0xC0 == (data[i] & 0xF0)) {
                BLEData.SpO2RPos = 4;
            }
            /**拿出一个字节放入接受缓冲区，同时覆盖了倍数标志位**/
            BLEData.SpO2Buff[BLEData.SpO2RPos] = data[i];
            /**接受缓冲区读位置加1，并检测是否超出接受缓冲区**/
            BLEData.SpO2RPos++;
            if (BLEData.SpO2RPos >= 8) {
                BLEData.SpO2RPos = 0;
            }

            /**每收到一个字节检测一次是否有数据帧**/
            if (0x80 == (BLEData.SpO2Buff[0] & 0xF0) && BLEData.SpO2RPos >= 4) {
                //1 0 0 0 XXXX
                //
                //XXXX
                //原SpO2是0，3 bit
                //原SpO2是0，2 bit
                //原SpO2是0，1 bit
                //原SpO2脉条异常特征信息
                //原SpO2心跳音，恒为0
                //原SpO2信号状态

                BLEData.State = ((BLEData.SpO2Buff[0] & 0x0E) >> 1) & 0xF;

                //0 0 0 0 XXXX
                //
                //原SpO2 PR数据，高位bit7

                //0 XXXX XXXX
                //
                //原SpO2 PR数据，低7位
                BLEData.PR = ((BLEData.SpO2Buff[0] & 0x01) << 7) + (BLEData.SpO2Buff[1] & 0x7F);

                //0 XXXX XXXX
                //
                //原SpO2

                BLEData.SpO2 = (BLEData.SpO2Buff[2] & 0x7F);

                //0，0，0 ，XXXX ，XXXX
                int original_PI = (BLEData.SpO2Buff[3] & 0x7F);
                // PI arrives in tenths, so 15 becomes "1.5".
                BLEData.PI = df.format(original_PI * 0.1f);

            }
            /**每收到一个字节检测一次是否有数据帧**/
            if (0xC0 == (BLEData.SpO2Buff[4] & 0xF0) && BLEData.SpO2RPos == 6) {
                //1 1 0 0 0 XXX
                //
                //原SpO2脉率波形数据，bit7
                //原SpO2脉率波形数据，bit6
                //原SpO2脉率波形数据，bit5
                //原SpO2棒图

                //0 X XXXX
                //
                //原SpO2脉率波形数据，bit4
                //原SpO2脉率波形数据，低4位
                BLEData.PW = ((BLEData.SpO2Buff[4] & 0x04) << 5) + (BLEData.SpO2Buff[5] & 0x7F);

                // PWs holds at most 600 points. Once full, each new point shifts the rest down by
                // one and goes into the last slot.
                if (BLEData.PWIndex >= 600) {
                    float[] another = new float[600];
                    for (int j = 0; j < another.length - 1; j++) {
                        another[j] = BLEData.PWs[j + 1];
                    }
                    BLEData.PWs = another;
                    BLEData.PWs[BLEData.PWIndex - 1] = BLEData.PW;
                } else {
                    BLEData.PWs[BLEData.PWIndex] = BLEData.PW;
                    BLEData.PWIndex++;
                }
            }
        }
    }

    /**
     * 分析接受到的脉搏数据
     */
    public void plusData(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            analysisData(data[i]);
        }
    }

    /**
     * 蓝牙已连接
     */
    public void BluetoothConnected() {
        // Resets the parser so bytes from before a reconnect are not joined to new ones.
        SpO2Buff.clear();
        SpO2RPos = null;
    }

    /**
     * 接受缓冲区存储一个字节脉搏数据，并检测数据包
     */
    private void analysisData(byte data) {
        // 1 X X X 0000
        // 1 0 0 0 0000
        // 1 0 0 0 0001
        // 1 0 0 0 0100
        if (0x80 == (data & 0xF0) || (SpO2RPos != null && SpO2RPos >= 3)) {
            // A header byte (high bit set) or a completed 3-byte packet restarts the count at this
            // byte, and drops what is left of a packet cut short.
            SpO2RPos = 0;
            SpO2Buff.clear();
        }

        // Bytes are dropped until the first header after a reset.
        if (SpO2RPos == null) {
            return;
        }
        SpO2RPos++;
        SpO2Buff.add(data);
        if (SpO2RPos <= 2) {
            // 数据包还未收到3个字节（数据包起始）
            return;
        }
        Byte data0 = SpO2Buff.poll();
        Byte data1 = SpO2Buff.poll();
        Byte data2 = SpO2Buff.poll();
        // The header must have its high bit set and both data bytes must not; otherwise the packet
        // is dropped.
        if ((data0 & 0xF0) < 0x80 || (data1 & 0xF0) >= 0x80 || (data2 & 0xF0) >= 0x80) {
            // 数据格式有误
            return;
        }
        /** 以上自字节顺序乱序，只是重新组成3字节，高4位清零，现在再重新排序 **/
        int type = (data0 & 0x7F);
        // The value is 14 bits with data1 as the high seven; 0x01, 0x05 gives 133.
        int nDat = ((data1 & 0x7F) << 7) | (data2 & 0x7F);

        switch (type) {
            case 0:
                // 搜索模式
                BLEData.PIState = nDat;
                break;
            case 1:
                // 电量
                BLEData.Battery = nDat;

                break;
            case 4:
                // 信号状态值
                BLEData.State = nDat;
                break;
            case 5:
                // SpO2血氧值
                if (nDat >= 100) {
                    nDat = 99;
                }
                BLEData.SpO2 = nDat;
                BLEFile.writeSpo2File(nDat);
                break;
            case 6:
                // PR脉率值值
                BLEData.PR = nDat;
                BLEFile.writePrFile(nDat);
                break;
            case 7:
                // PI灌注指数
                BLEData.PI = df.format(nDat*0.1f);
                BLEFile.writePiFile(df.format(nDat*0.1f));
                break;
            case 8:
                // 脉率波形数据
                if (BLEData.Pluses.size() >= BLEData.PlusesSize)
                    BLEData.Pluses.poll();
                BLEData.Pluses.add((float) nDat);
                break;
        }
    }

}
