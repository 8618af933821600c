/*
 * Records pairs of readings from two measuring positions, top (index 0) and bottom (index 1), with
 * an overload flag for each reading, and keeps a running sum, minimum and maximum per position.
 * addSamples accepts data only after startWriteToFile. When the buffer reaches listCapacity, the
 * whole object is serialized to a private app file, and recording then either starts a new buffer
 * or stops. Changing the mode or the recording settings first saves any buffered readings. Static
 * helpers list, name, read and delete the saved files, and saveCSVValue exports one recording as
 * text.
 */
package kr.co.raldefen.dl429;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Samples implements Serializable {
    /**
     * Fixed so that saved files can still be deserialized after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Number of readings per position that are buffered before a save is forced.
     */
    private int listCapacity;
    Byte topMode, bottomMode;
    Integer samplingInterval;
    String topModeString, topUnitString;
    String bottomModeString, bottomUnitString;
    GregorianCalendar startTime;
    /**
     * bContinuousSaving decides whether recording goes on after a full buffer is saved.
     * bWriteToFile gates addSamples and endWriteToFile.
     */
    private boolean bContinuousSaving, bWriteToFile;
    /**
     * Not serialized. readFromDiskWithFileName sets it again after loading.
     */
    private transient Activity mainActivity;
    /**
     * Two parallel lists per array, one per position, kept the same length; sampleOLList holds 1,
     * -1 or another value, where 1 and -1 mark an overload in the matching reading.
     */
    private ArrayList<Number>[] sampleList, sampleOLList;
    double topSumValue, topMinValue, topMaxValue;
    double bottomSumValue, bottomMinValue, bottomMaxValue;

    public Samples (Activity _mainActivity, int max, int interval, boolean continuousSave)
    {
        mainActivity = _mainActivity;
        samplingInterval = interval;
        bContinuousSaving = continuousSave;
        listCapacity = max;
        sampleList = new ArrayList[] {new ArrayList<>(listCapacity), new ArrayList<>(listCapacity)};
        sampleOLList = new ArrayList[] {new ArrayList<>(listCapacity), new ArrayList<>(listCapacity)};
        // startTime stays null until reset runs, so sampleDateAtIndex, makeFileName and
        // getStartTimeString depend on an earlier startWriteToFile, setMode or setRecordingEnv.
        startTime = null;
        bWriteToFile = false;
        topMode = bottomMode = -1;
        bottomSumValue = topSumValue = 0.0;
        // Sentinels: the first reading below 10000 becomes the minimum, and the first above -10000
        // becomes the maximum.
        bottomMinValue = topMinValue = 10000;
        bottomMaxValue = topMaxValue = -10000;
        bottomUnitString = topUnitString = "";
    }

    /**
     * Both positions always grow together, so the top list's size is the count for both.
     */
    int count()
    {
        return sampleList[0].size();
    }
    boolean addSamples(float sample[], int overLoadFlag[])
    {
        if (!bWriteToFile) {
            return false;
        }
        // When the buffer is full, the recording is saved and cleared before the new reading is
        // stored. Without continuous saving, this reading is dropped and recording stops. With it,
        // the reading becomes the first of a new buffer.
        if (count() >= listCapacity) {
            saveToDiskWithFileName(makeFileName());
            reset();
            if (!bContinuousSaving) {
                bWriteToFile = false;
                return false;
            }
        }
        sampleList[0].add(sample[0]);
        sampleList[1].add(sample[1]);
        sampleOLList[0].add(overLoadFlag[0]);
        sampleOLList[1].add(overLoadFlag[1]);

        // Updates the running statistics at once, so summaries need no pass over the lists.
        double firstValue = sample[0];
        topSumValue += firstValue;
        if (topMinValue > firstValue)
            topMinValue = firstValue;
        if (topMaxValue < firstValue)
            topMaxValue = firstValue;

        double secondValue = sample[1];
        bottomSumValue += secondValue;
        if (bottomMinValue > secondValue)
            bottomMinValue = secondValue;
        if (bottomMaxValue < secondValue)
            bottomMaxValue = secondValue;
        return true;
    }

    private void reset()
    {
        bottomSumValue = topSumValue = 0.0;
        bottomMinValue = topMinValue = 10000.0;
        bottomMaxValue = topMaxValue = -10000.0;
        // New lists replace the old ones instead of clearing them, so a list reference handed out
        // earlier keeps the previous data.
        sampleList = new ArrayList[] {new ArrayList<>(listCapacity), new ArrayList<>(listCapacity)};
        sampleOLList = new ArrayList[] {new ArrayList<>(listCapacity), new ArrayList<>(listCapacity)};
        // Each reset starts a new recording at the current time, which later names its file and
        // dates its samples.
        startTime = new GregorianCalendar();
    }

    public void setMode(byte mode, String modeString, String unitString, int position)
    {
        // Saves under the old mode before the mode changes, because the file name encodes both
        // modes.
        if (count() > 0 && bWriteToFile)
            saveToDiskWithFileName(makeFileName());
        // Both positions are reset even though only one mode changes. A position other than 0 or 1
        // only resets.
        reset();

        if (position == 0) {
            topMode = mode;
            topModeString = modeString;
            topUnitString = unitString;
        } else if (position == 1) {
            bottomMode = mode;
            bottomModeString = modeString;
            bottomUnitString = unitString;
        }
    }
    /**
     * Example: with a 5-second interval, index 3 gives startTime plus 15 seconds. The clone leaves
     * startTime unchanged.
     */
    public GregorianCalendar sampleDateAtIndex(int index)
    {
        GregorianCalendar date = (GregorianCalendar) startTime.clone();
        date.add(Calendar.SECOND, samplingInterval * index);
        return date;
    }

    String sampleValueStringAtIndex(int index, int position)
    {
        String resultUnitString;
        if (position == 0)
            resultUnitString = topUnitString;
        else
            resultUnitString = bottomUnitString;
        DecimalFormat df;
        df = new DecimalFormat("0.###");
        String sampleString;
        // Example: a flag of 1 gives " O.L.  ", and a flag of 0 with value 1.5 gives "1.5". The
        // unit follows after one space.
        int overloadFlag = sampleOLList[position].get(index).intValue();
        if (overloadFlag == 1)
            sampleString = " O.L.  ";
        else if (overloadFlag == -1)
            sampleString = "- O.L.  ";
        else
            sampleString = df.format(sampleList[position].get(index).floatValue());

        sampleString = sampleString + " " + resultUnitString;
        return sampleString;
    }
    ArrayList<Number> sampleListAtPos(int position)
    {
        return sampleList[position];
    }

    /**
     * Keeps names whose first four characters are digits, skipping the export files, and inserts
     * each at the front, so the result is in reverse listFiles order.
     */
    static ArrayList<String> getSampleFileList(Context context)
    {
        String fileName;
        ArrayList<String> fileList = new ArrayList<>();
        File[] files = context.getFilesDir().listFiles();
        for (File file : files) {
            fileName = file.getName();
            if (isCorrectFile(fileName) &&
                    !fileName.equals(ExportView.JPG_FILE_NAME) && !fileName.equals(ExportView.PNG_FILE_NAME) && !fileName.equals(ExportView.CSV_FILE_NAME)) {
                fileList.add(0, fileName);
            }
        }
        return fileList;
    }

    /**
     * Drops the four-digit mode code and leaves the formatted start time.
     */
    static String getRecordTimeFromFileName(String fileName)
    {
        return fileName.substring(4);
    }

    static String getModeFromFileName(String fileName)
    {
        // Example: a name starting with "0312" gives top mode 312 / 100 = 3 and bottom mode 312 %
        // 100 = 12. Each is then used as an index into Protocol.modeInfoTable for its display
        // name.
        int topMode = (Integer.parseInt(fileName.substring(0, 4)) / 100);
        int bottomMode = (Integer.parseInt(fileName.substring(0, 4)) % 100);
        return ((Object[]) Protocol.modeInfoTable[topMode])[1] + "-"
                + ((Object[]) Protocol.modeInfoTable[bottomMode])[1];
    }

    static boolean isCorrectFile(String fileName)
    {
        // Only the first four characters are checked; the rest of the name is not validated.
        char digitTagChar[] = fileName.substring(0, 4).toCharArray();
        for (char tag : digitTagChar)
            if (!Character.isDigit(tag))
                return false;

        return true;
    }

    private String makeFileName()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd(HH:mm:ss)", Locale.US);
        String startTimeString = sdf.format(startTime.getTime());
        // Example: top mode 3 and bottom mode 12 give 312, padded to "0312", then the start time
        // as formatted above; getModeFromFileName reverses this encoding.
        return String.format(Locale.US, "%04d%s", (topMode * 100 + bottomMode), startTimeString);
    }

    public String getStartTimeString()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  [HH:mm:ss]", Locale.US);
        return sdf.format(startTime.getTime());
    }
    private void saveToDiskWithFileName(String fileName)
    {
        // The toast tells whether the write worked. A partly written file is removed, so no broken
        // log is listed.
        sampleList[0].trimToSize();
        // Cuts spare list capacity before the lists are serialized with the object.
        sampleList[1].trimToSize();
        sampleOLList[0].trimToSize();
        sampleOLList[1].trimToSize();

        try (FileOutputStream fileOutputStream =  mainActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
            // Writes the whole object; mainActivity is transient and is not included.
            objectOutputStream.writeObject(this);
        } catch (Exception e) {
            e.printStackTrace();
            mainActivity.deleteFile(fileName);
            Toast.makeText(mainActivity, mainActivity.getString(R.string.log_not_saved), Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(mainActivity, mainActivity.getString(R.string.saved_log), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns null if the file cannot be opened or read, and otherwise reattaches the activity
     * that the toasts and string lookups need.
     */
    static Samples readFromDiskWithFileName(Activity mainActivity, String fileName)
    {
        Samples samples = null;
        try (FileInputStream fileInputStream = mainActivity.openFileInput(fileName);
             ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
            samples = (Samples) objectInputStream.readObject();
            samples.mainActivity = mainActivity;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return samples;
    }

    static void deleteSampleFile(Context context, String fileName)
    {
        context.deleteFile(fileName);
    }

    void setRecordingEnv(int interval, int maxSample, boolean bContinuousSave)
    {
        // Saves the buffered data under the old settings before they are replaced, so the saved
        // file keeps the interval it was recorded with.
        if (count() > 0 && bWriteToFile)
            saveToDiskWithFileName(makeFileName());

        samplingInterval = interval;
        listCapacity = maxSample;
        bContinuousSaving = bContinuousSave;
        reset();
    }

    void startWriteToFile()
    {
        bWriteToFile = true;
        reset();
    }

    void endWriteToFile()
    {
        // Saves the buffer as it stands and turns recording off. A second call does nothing.
        if (bWriteToFile) {
            bWriteToFile = false;
            saveToDiskWithFileName(makeFileName());
        }
    }

    public String getSamplingIntervalString()
    {
        String samplingIntervalString;

        // Example: 75 seconds gives 75 / 60 = 1 minute and 75 % 60 = 15 seconds; values under 60
        // show seconds only.
        if (samplingInterval < 60)
            samplingIntervalString = String.format("%d " + mainActivity.getString(R.string.second), samplingInterval);
        else
            samplingIntervalString = String.format("%d " + mainActivity.getString(R.string.minute) + " %d " +
                                mainActivity.getString(R.string.second), (samplingInterval / 60), (samplingInterval % 60));
        return samplingIntervalString;
    }
    public ArrayList<Number> getSampleList(int pos) {
        return sampleList[pos];
    }

    public void saveCSVValue(Activity activity, java.io.File file) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            byte[] utf8ByteOrderMark = new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
            // These three bytes are written straight to the stream before the PrintWriter wraps
            // it, so they come before all text.
            fileOutputStream.write(utf8ByteOrderMark, 0, utf8ByteOrderMark.length);
            PrintWriter printWriter = new PrintWriter(fileOutputStream);

            // The summary numbers use Locale.US so the decimal separator is a dot and cannot be
            // confused with the comma field separator.
            String sampleFormat = "%.3f";
            printWriter.printf(activity.getString(R.string.export_measured_date) + " %s\n", getStartTimeString());
            printWriter.printf(activity.getString(R.string.export_recording_interval) + " %s\n", getSamplingIntervalString());
            printWriter.printf(activity.getString(R.string.export_top_position) + "\n");
            printWriter.printf(activity.getString(R.string.mode) + ": %s\n", topModeString);
            printWriter.printf(activity.getString(R.string.export_max_value) + " %s\n", String.format(Locale.US, sampleFormat, topMaxValue));
            printWriter.printf(activity.getString(R.string.export_avg_value) + " %s\n", String.format(Locale.US, sampleFormat, topSumValue/count()));
            printWriter.printf(activity.getString(R.string.export_min_value) + " %s\n", String.format(Locale.US, sampleFormat, topMinValue));
            printWriter.printf(activity.getString(R.string.export_bottom_position) + "\n");
            printWriter.printf(activity.getString(R.string.mode) + ": %s\n", bottomModeString);
            printWriter.printf(activity.getString(R.string.export_max_value) + " %s\n", String.format(Locale.US, sampleFormat, bottomMaxValue));
            printWriter.printf(activity.getString(R.string.export_avg_value) + " %s\n", String.format(Locale.US, sampleFormat, bottomSumValue/count()));
            printWriter.printf(activity.getString(R.string.export_min_value) + " %s\n", String.format(Locale.US, sampleFormat, bottomMinValue));
            // Each row is an empty first field, the sample index, then a value or overload mark
            // and a unit for the top position and then the bottom position.
            printWriter.printf(activity.getString(R.string.export_cvs_head) + "\n");
            for (int i = 0; i < count(); i++) {
                printWriter.printf(",%d,", i);

                int olMarkTop = sampleOLList[0].get(i).intValue();
                if (olMarkTop == 1)
                    printWriter.printf("'O.L',%s,", topUnitString);
                else if (olMarkTop == -1)
                    printWriter.printf("'-O.L',%s,", topUnitString);
                else
                    printWriter.printf(Locale.US, "%f,%s,", sampleList[0].get(i), topUnitString);

                int olMarkBottom = sampleOLList[1].get(i).intValue();
                if (olMarkBottom == 1)
                    printWriter.printf("'O.L',%s\n", bottomUnitString);
                else if (olMarkBottom == -1)
                    printWriter.printf("'-O.L',%s\n", bottomUnitString);
                else
                    printWriter.printf(Locale.US, "%f,%s\n", sampleList[1].get(i), bottomUnitString);
            }
            // Flushes the buffered text. Closing the writer also closes the stream that the try
            // block opened.
            printWriter.close();

        } catch (Exception e) {
            // Failures are only logged, and a partly written file is left in place.
            e.printStackTrace();
        }
    }
}
