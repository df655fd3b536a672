package com.braladex.taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import com.braladex.taxi.activity.PhotoReportActivity;
import com.braladex.taxi.activity.Regions;
import dispatch.HiringHandlers;

/** A photo report the dispatcher asks for (stubs/data/photo_reports.txt). */
@RunWith(RobolectricTestRunner.class)
public class HiringTest extends StandInTest {

    /** A made-up image of this many bytes. */
    private static byte[] image(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    /** Taps the photo of this list row and answers the camera with the image, as the camera app would. */
    private static void takePhoto(Activity screen, ListView list, int row, byte[] image) throws Exception {
        list.getAdapter().getView(row, null, list).findViewById(R.id.photo).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes to the FileProvider address, a file of the app's pictures folder
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment()).toPath(), image);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void photoReportIsSentInChunks() throws Exception {
        logIn("demo", "demo");
        open(Regions.class, null);
        server.state().photoReports.get(501).asked = true;
        poll();
        Activity screen = awaitScreen(PhotoReportActivity.class, 10000);
        ListView list = screen.findViewById(R.id.photo_list);
        assertEquals(2, list.getAdapter().getCount());

        byte[] front = image(200000), inside = image(150000);
        takePhoto(screen, list, 0, front);
        // one photo missing: sending is refused
        screen.findViewById(R.id.send_button).performClick();
        idleUntil(() -> false, 300);
        assertEquals(0, server.state().requests(81).size());

        takePhoto(screen, list, 1, inside);
        screen.findViewById(R.id.send_button).performClick();
        HiringHandlers.Report report = server.state().photoReports.get(501);
        assertTrue(idleUntil(() -> report.state == 2, 15000));
        assertEquals(4, server.state().requests(81).size()); // 128 KB chunks: 2 + 2
        assertArrayEquals(front, report.photo(0));
        assertArrayEquals(inside, report.photo(1));
        poll();
        assertTrue(idleUntil(() -> screen.findViewById(R.id.sent_panel).getVisibility() == View.VISIBLE, 10000));
    }
}
