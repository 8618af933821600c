/*
 * Builds a two-sample recording in memory, puts it in the static SampleViewController.sampleData,
 * and drives a real ExportView against it. The test switches on CSV, PNG and JPG and presses send.
 * It then checks three things: the share chooser and its inner send Intent, the file names written
 * under the app's graph_and_csv folder, and the bytes read back through the shared content URIs. A
 * second ExportView must show the same switches on. With CSV switched off there, the send must
 * narrow to an image type.
 */
package kr.co.raldefen.dl429;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/** The Export tab: chosen formats are remembered, written to graph_and_csv and shared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

    /**
     * Reads a shared item through the content resolver, as a receiving app would, rather than from
     * the file path, so the provider URI itself is exercised; try-with-resources closes the stream
     * even if the copy throws.
     */
    private static byte[] read(Context context, Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void sendWritesTheChosenFilesAndSharesThem() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The third argument is the recording interval in seconds: 75 becomes the CSV's "1 minute
        // 15 second". Slot 0 of setMode is the top display and slot 1 the bottom.
        Samples samples = new Samples(host, 100, 75, false);
        samples.setMode((byte) 1, "DCV", "V", 0);
        samples.setMode((byte) 0, "ACV", "V", 1);
        samples.startWriteToFile();
        // Each call adds one sample for both displays; the int array flags each value, 0 for a
        // plain reading.
        samples.addSamples(new float[] {1.5f, 2f}, new int[] {0, 0});
        // The 1 on the top value prints 'O.L' in the CSV row, yet its 0.5 still counts in the top
        // stats: Min 0.500 and Average (1.5 + 0.5) / 2 = 1.000.
        samples.addSamples(new float[] {0.5f, 3f}, new int[] {1, 0});
        SampleViewController.sampleData = samples;

        ExportView export = Robolectric.buildActivity(ExportView.class).setup().get();
        // A click toggles a Switch, so this relies on every format starting off; the block at the
        // end shows the choice then carries over to the next ExportView.
        for (int id : new int[] {R.id.csv_format_switch, R.id.png_format_switch, R.id.jpg_format_switch})
            export.findViewById(id).performClick();
        export.findViewById(R.id.send_mail_btn).performClick();

        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One URI per chosen format.
        assertEquals(3, uris.size());
        // Each file name joins the two mode names with a hyphen and adds the sample count, e.g.
        // "DCV-ACV - 2 samples".
        File dir = new File(export.getFilesDir(), "graph_and_csv");
        String[] names = dir.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"DCV-ACV - 2 samples.csv", "DCV-ACV - 2 samples.jpg",
                "DCV-ACV - 2 samples.png"}, names);
        // Every URI must carry the app's FileProvider authority.
        for (Uri uri : uris) assertEquals("kr.co.raldefen.dl429.file.provider", uri.getAuthority());

        // The first URI is the CSV, so the test depends on the send order csv, png, jpg. The text
        // opens with a byte-order mark, then the stats per display (bottom 2 and 3 give Max 3.000,
        // Average 2.500, Min 2.000), then one row per sample at six decimals.
        String csv = new String(read(export, uris.get(0)), StandardCharsets.UTF_8);
        assertTrue(csv, csv.startsWith("\uFEFFMeasured date, " + samples.getStartTimeString() + "\n"
                + "Recording interval, 1 minute 15 second\nTop display\nMode: DCV\nMax, 1.500\nAverage, 1.000\n"
                + "Min, 0.500\nBottom display\nMode: ACV\nMax, 3.000\nAverage, 2.500\nMin, 2.000\n"
                + ",No.,Top value,Top unit,Bottom value,Bottom unit\n"
                + ",0,1.500000,V,2.000000,V\n,1,'O.L',V,3.000000,V\n"));

        // The images are whole when the chooser opens.
        byte[] png = read(export, uris.get(1)), jpg = read(export, uris.get(2));
        // The fixed first and last bytes of a complete PNG and a complete JPEG; a file read back
        // while still being written would not end with them.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertArrayEquals(new byte[] {(byte) 0xAE, 'B', '`', (byte) 0x82}, Arrays.copyOfRange(png, png.length - 4, png.length));
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, Arrays.copyOf(jpg, 3));
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD9}, Arrays.copyOfRange(jpg, jpg.length - 2, jpg.length));

        // A fresh ExportView must read the saved choice and show all three switches on without any
        // click.
        ExportView again = Robolectric.buildActivity(ExportView.class).setup().get();
        for (int id : new int[] {R.id.csv_format_switch, R.id.png_format_switch, R.id.jpg_format_switch})
            assertTrue(((Switch) again.findViewById(id)).isChecked());
        again.findViewById(R.id.csv_format_switch).performClick();
        again.findViewById(R.id.send_mail_btn).performClick();
        send = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
    }
}
