/*
 * Checks that Samples lists only recording files in the app's files directory, skipping other
 * files and a directory, and that a recording's name splits into its mode text and its time stamp.
 */
package kr.co.raldefen.dl429;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** The file-name rules that the saved logs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SamplesTest {

    @Test
    public void onlyRecordingsAreListedAndTheirNamesGiveModesAndTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new Protocol(context);
        // Only the first name, mode digits followed by a time stamp, should count as a recording.
        for (String name : new String[] {"1306" + "2026-01-02(03:04:05)", "graph.png", "data.csv", "notes.txt"})
            new File(context.getFilesDir(), name).createNewFile();
        new File(context.getFilesDir(), "graph_and_csv").mkdir();

        assertEquals(Arrays.asList("13062026-01-02(03:04:05)"), Samples.getSampleFileList(context));
        // The leading digits select the mode text, and the rest of the name is returned as the
        // record time.
        assertEquals("AMP-OHM", Samples.getModeFromFileName("13062026-01-02(03:04:05)"));
        assertEquals("2026-01-02(03:04:05)", Samples.getRecordTimeFromFileName("13062026-01-02(03:04:05)"));
    }
}
