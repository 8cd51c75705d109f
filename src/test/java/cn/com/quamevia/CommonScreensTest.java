/*
 * Drives two screens directly under Robolectric. BlankActivity is built from an intent carrying a
 * Base64 picture, and the test checks the result code it sets, that it finishes, and the file it
 * writes under DCIM. TrackReplayActivity is fully set up and the first view of its layout is read.
 * Each test builds its own activity.
 */
package cn.com.quamevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** BlankActivity and TrackReplayActivity, each from its intent. */
public class CommonScreensTest extends AppTestBase {
    @Test
    public void blankActivitySavesItsPictureAndReturns1200() throws Exception {
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 9, 8, 7, (byte) 0xFF, (byte) 0xD9};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlankActivity.class)
                .putExtra("base64", Base64.encodeToString(jpeg, Base64.DEFAULT));
        // Only create() runs, so the activity has to set its result, start finishing and write the
        // file during onCreate, before any start or resume.
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class, intent).create().get();
        assertEquals(1200, shadowOf(blank).getResultCode());
        assertTrue(blank.isFinishing());
        // The file is found by its IMG_ prefix, not a fixed name; [0] needs at least one match,
        // and if several exist the order listFiles gives is unspecified.
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM").listFiles((d, n) -> n.startsWith("IMG_"))[0];
        // Equal bytes show that the Base64 extra was decoded and written without change.
        assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void trackReplayOpensItsLayout() {
        // setup() runs create, start and resume, so the content view is attached before it is
        // read.
        TrackReplayActivity replay = Robolectric.buildActivity(TrackReplayActivity.class).setup().get();
        ViewGroup content = replay.findViewById(android.R.id.content);
        // The layout set by the activity is the first child of android.R.id.content, and its own
        // first child must be the TextView that holds the title.
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        assertEquals("轨迹回放", ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
