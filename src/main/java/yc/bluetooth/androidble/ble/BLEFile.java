/*
 * Stores readings in the app's private files directory. SpO2, pulse-rate and perfusion values each
 * go to a per-day file, named by DateUtils.getDate() plus a fixed suffix. Each is written through
 * a static append stream opened on first use, and every value ends with a comma. A newly created
 * file starts with the time (SpO2 and pulse rate) or the PIState value (perfusion) before any
 * reading. The other methods read a whole file, test whether one exists, write daily totals,
 * append events and delete files.
 */
package yc.bluetooth.androidble.ble;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import yc.bluetooth.androidble.util.DateUtils;

public class BLEFile {
    /**
     * Must be set before any other method runs, since every file call goes through it.
     */
    public static Context mContext = null;

    private static FileInputStream fis = null;

    //分段存入文件
    public static FileOutputStream fosSpo2 = null;
    /**
     * fosPR, like fosSpo2 and fosPI, stays null until the first write call opens it, then stays
     * open for appending.
     */
    public static FileOutputStream fosPR = null ;
    public static FileOutputStream fosPI  = null;
    private static String SPO2NAME = "spo2.txt";
    private static String PRNAME = "pr.txt";
    private static String PINAME = "pi.txt";

    private static String EVENT = "evevt.txt";

    public static String getSpo2Name() {
        return SPO2NAME;
    }
    public static String getPRName() {
        return PRNAME;
    }
    public static String getPIName() {
        return PINAME;
    }
    public static String getEventName() {
        return EVENT;
    }

        /**
         * 写入血氧数据
         */
    public static void writeSpo2File(int spo2) {
        // When the stream is null, this call only opens it and writes no value; values are
        // appended from the next call on, so the file reads as the start time followed by entries
        // such as 97,98,.
        if (fosSpo2 == null) {
            CreadFos("spo2");
        } else {
            try {
                fosSpo2.write((spo2+",").getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 写入脉率数据
     */
    public static void writePrFile(int pr) {
        if (fosPR == null) {
            CreadFos("pr");
        } else {
            try {
                fosPR.write((pr+",").getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 写入灌注指数数据
     */
    public static void writePiFile(String pi) {
        if (fosPI == null) {
            // Until PIState is 0 or more, perfusion values are dropped and no file is opened.
            if (BLEData.PIState >= 0)
                CreadFos("pi");
        }else {
            try {
                fosPI.write((pi+",").getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 创建fos并写入开始时间数据
     */
    private static void CreadFos(String type) {
        // Existence is checked before openFileOutput because MODE_APPEND creates the file, so the
        // header is written only to a new file.
        if (type == "spo2") {
            String fileName = DateUtils.getDate()+SPO2NAME;
            try {
                boolean spo2Status = fileExist(fileName);
                fosSpo2 = mContext.openFileOutput(fileName,
                        Context.MODE_APPEND);
                if (!spo2Status) {
                    try {
                        fosSpo2.write((DateUtils.getTime()+",").getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (type == "pr") {
            String fileName = DateUtils.getDate()+PRNAME;
            try {
                boolean PRStatus = fileExist(fileName);
                fosPR = mContext.openFileOutput(fileName,
                        Context.MODE_APPEND);
                if (!PRStatus) {
                    try {
                        fosPR.write((DateUtils.getTime()+",").getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (type == "pi") {
            String fileName = DateUtils.getDate()+PINAME;
            try {
                boolean PIStatus = fileExist(fileName);
                fosPI = mContext.openFileOutput(fileName,
                        Context.MODE_APPEND);

                if (!PIStatus) {
                    // fosPI is already set, so this call takes writePiFile's write branch and puts
                    // PIState first in the new file.
                    writePiFile(String.valueOf(BLEData.PIState));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取文件数据
     */
    public static String readData(String path) {
        // On any failure, including a missing file, the empty string is returned.
        String str = "";
        try {
            fis = mContext.openFileInput(path);
            // The buffer is sized from available() and filled by one read, then decoded with the
            // platform default charset.
            byte[] buffter = new byte[fis.available()];
            fis.read(buffter);
            fis.close();
            str = new String(buffter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return str;
    }

    /**
     * 判断文件是否存在
     */
    public static boolean fileExist(String fileName) {
        // Looks under getFilesDir(), the same directory that openFileOutput and openFileInput use.
        File f = new File(mContext.getApplicationContext().getFilesDir(), fileName);
        if (f.exists()) {
            return true;
        }
        return false;
    }

    /**
     * 写入每天统计数据
     */
    public static void writeFileCount(String date, float spo2Angle, float prAngle) {
        FileOutputStream fosCount = null;
        String str = spo2Angle+"-"+prAngle;
        try{
            // MODE_PRIVATE replaces earlier content, so date+".txt" holds only the last totals;
            // for example, 96.5 and 72.0 are stored as "96.5-72.0".
            fosCount = mContext.openFileOutput(date+".txt", Context.MODE_PRIVATE);
            fosCount.write(str.getBytes());
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(fosCount != null){
                try {
                    fosCount.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 写入血氧事件到file
     */
    public static void writeFileEvent(String filePath, int start, int timeLen, int evMinSpo2, int evMaxSpo2) {
        FileOutputStream fosCount = null;
        // Each event appends one record ending in "&"; for example, start 120, length 30, min 88
        // and max 93 give "120-30-88-93&".
        String str = start+"-"+timeLen+"-"+evMinSpo2+"-"+evMaxSpo2+"&";
        try{
            fosCount = mContext.openFileOutput(filePath, Context.MODE_APPEND);
            fosCount.write(str.getBytes());
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(fosCount != null){
                try {
                    fosCount.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 删除文件
     */
    public static void deleteSingleFile(String filePath) {
        // Both the check and the delete resolve the path in the files directory, and the outcome
        // is only printed.
        if (BLEFile.fileExist(filePath)) {
            File file = new File(mContext.getApplicationContext().getFilesDir() + "/" + filePath);
            boolean isDeleted = file.delete();
            if (isDeleted) {
                System.out.println("文件删除成功");
            } else {
                System.out.println("文件删除失败");
            }
        } else {
            System.out.println("文件不存在");
        }
    }
}
