/*
 * Appends rows to named CSV files in the app's external files directory and deletes those files.
 * Each append method checks whether its file exists first: a missing file gets a header row before
 * the data row, an existing one gets only the row. The file is then opened in append mode as
 * UTF-8, written and closed. IOExceptions are printed and the row is lost. Deletion swallows every
 * exception.
 */
package app.document;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

import my.com.valletra.fobobike2.FoboApplication;

/**
 * Writes and deletes CSV log files in the app's external files directory.
 */
public abstract class CsvLogger {


    /**
     * Removes four fixed file names; files written by appendMidgetLog under any other fileName are
     * left alone.
     */
    public static void deleteAllLogs(){
        deleteLog("midget_log");
        deleteLog("MapActivityLog");
        deleteLog("errorLog");
        deleteLog("migrationLog");
    }

    /**
     * Any exception is swallowed, and the result of delete is not checked.
     */
    public static void deleteLog(String name){
        try {
            File csvDelFile = new File(FoboApplication.instance.getExternalFilesDir(null), name+".csv");
            if (csvDelFile.exists()) {
                csvDelFile.delete();
            }}catch (Exception e){

        }
    }

    /**
     * fileName picks the file, while name only fills the first column. For example, the first call
     * for a new file writes the header line and then the row; the second call writes just the row.
     */
    public static void appendMidgetLog(String name, int position, String bda, String dateTime, int pressure, int temp, int battery, int rssi, int mode, int rotateStatus, String fileName) {
        try {
            String line;
            File csvFile = new File(FoboApplication.instance.getExternalFilesDir(null), fileName+".csv");
            // The check must come before the stream is opened, because an append-mode
            // FileOutputStream creates the file and the header would then never be written.
            if (csvFile.exists()) {
                Log.e("Log File", fileName);
                // The position is followed by " , " so that field carries spaces, and the bda
                // value is written after a single quote.
                line = name + ","+
                        position + " , "+
                        "'" + bda+ ","+
                        dateTime + ","+
                        pressure + ","+
                        temp + ","+
                        battery+ ","+
                        rssi+ ","+
                        mode+ ","+
                        rotateStatus;
            }
            else {
                Log.e("Log File", "First");
                line= "Name"+ ","+
                                "Position" + " , "+
                                "BDA" + ","+
                                "Date & Time"+ ","+
                                "Pressure" + ","+
                                "Temperature" + ","+
                                "Battery"+ ","+
                                "RSSI"+ ","+
                                "Mode"+ ","+
                                "Rotate Status"+"\n"+
                                name + ","+
                                position + " , "+
                                "'" + bda+ ","+
                                dateTime + ","+
                                pressure + ","+
                                temp + ","+
                                battery+ ","+
                                rssi+ ","+
                                mode+ ","+
                                rotateStatus;
            }
            // The true argument appends to the file instead of overwriting it.
            OutputStreamWriter writer =
                    new OutputStreamWriter(
                            new FileOutputStream(
                                    csvFile, true),
                            "UTF-8"
                    );
            BufferedWriter bw = new BufferedWriter(writer);
            // The finally block closes the BufferedWriter, which also closes the wrapped writer
            // and the file stream, even if append fails.
            try {
                bw.append(line);
                bw.newLine();

                bw.flush();
            } finally {
                bw.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * The time column is whole seconds from Date.getTime()/1000; for example 5,999 ms becomes 5.
     */
    public static void appendMigrationLog(String action) {
        try {
            String line;
            File csvFile = new File(FoboApplication.instance.getExternalFilesDir(null), "migrationLog"+".csv");
            if (csvFile.exists()) {
                Log.e("Log File", "migrationLog");
                line = String.valueOf(new Date().getTime()/1000) + ","+action;
            }
            else {
                Log.e("Log File", "First");
                line=
                        "Time,Action"+"\n"+ // First line contains col headers
                                String.valueOf(new Date().getTime()/1000) + ","+action;

            }
            OutputStreamWriter writer =
                    new OutputStreamWriter(
                            new FileOutputStream(
                                    csvFile, true),
                            "UTF-8"
                    );
            BufferedWriter bw = new BufferedWriter(writer);
            try {
                bw.append(line);
                bw.newLine();

                bw.flush();
            } finally {
                bw.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same layout as the midget log, plus hexData and isMidget (written as true or false), always
     * in errorLog.csv.
     */
    public static void appendErrorLog(
            String name,
            int position,
            String bda, String dateTime, int pressure, int temp, int battery, int rssi, int mode, int rotateStatus,String hexData,
            boolean isMidget) {
        try {
            String line;
            // Fixed file name, unlike appendMidgetLog, which takes the name as a parameter.
            File csvFile = new File(FoboApplication.instance.getExternalFilesDir(null), "errorLog"+".csv");
            if (csvFile.exists()) {
                Log.e("Log File", ""+"errorLog.csv");
                line = name + ","+
                        position + " , "+
                        "'" + bda+ ","+
                        dateTime + ","+
                        pressure + ","+
                        temp + ","+
                        battery+ ","+
                        rssi+ ","+
                        mode+ ","+
                        rotateStatus+","+hexData+","+isMidget;
            }
            else {
                Log.e("Log File", "First");
                line= "Name"+ ","+
                        "Position" + " , "+
                        "BDA" + ","+
                        "Date & Time"+ ","+
                        "Pressure" + ","+
                        "Temperature" + ","+
                        "Battery"+ ","+
                        "RSSI"+ ","+
                        "Mode"+ ","+
                        "Rotate Status"+","+"HexValue"+","+"isMidget"+"\n"+
                        name + ","+
                        position + " , "+
                        "'" + bda+ ","+
                        dateTime + ","+
                        pressure + ","+
                        temp + ","+
                        battery+ ","+
                        rssi+ ","+
                        mode+ ","+
                        rotateStatus+","+hexData+","+isMidget;
            }
            OutputStreamWriter writer =
                    new OutputStreamWriter(
                            new FileOutputStream(
                                    csvFile, true),
                            "UTF-8"
                    );
            BufferedWriter bw = new BufferedWriter(writer);
            try {
                bw.append(line);
                bw.newLine();

                bw.flush();
            } finally {
                bw.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
