package com.braladex.taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import app.core.TaxiApplication;
import com.braladex.taxi.activity.HiringActivity;
import com.braladex.taxi.activity.LoginInet;
import com.braladex.taxi.activity.PhotoReportActivity;
import com.braladex.taxi.activity.Regions;
import dispatch.HiringHandlers;
import https.JsonServer;

/**
 * A new driver's hiring request (stubs/data/hiring.txt, the HTTPS stand-in) and a photo report the
 * dispatcher asks for (stubs/data/photo_reports.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class HiringTest extends StandInTest {

    /** FileProvider keeps its folders per authority across tests, but each test has its own files folder. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A made-up image of this many bytes. */
    private static byte[] image(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    /** Taps the photo of this list row and answers the camera with the image, as the camera app would; returns the photo's file. */
    private static File takePhoto(Activity screen, ListView list, int row, byte[] image) throws Exception {
        list.getAdapter().getView(row, null, list).findViewById(R.id.photo).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes to the FileProvider address, a file of the app's pictures folder
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
        Files.write(photo.toPath(), image);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        return photo;
    }

    /** Taps the photo of this list row and cancels the camera. */
    private static void cancelPhoto(Activity screen, ListView list, int row) {
        list.getAdapter().getView(row, null, list).findViewById(R.id.photo).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void hiringRequestSendsItsPhotos() throws Exception {
        JsonServer https = JsonServer.start(16119, server.state(), Paths.get("stubs/data"));
        try {
            // a new driver: the taxi service typed, then the new-driver button
            Activity login = open(LoginInet.class, null);
            ((EditText) login.findViewById(R.id.taxiId)).setText("demo-taxi");
            login.findViewById(R.id.hiringButton).performClick();
            Activity screen = follow();
            assertTrue(idleUntil(() -> screen.findViewById(R.id.hiring_form_panel).getVisibility() == View.VISIBLE, 10000));
            HiringHandlers.HiringRequest request = server.state().hiringRequests.get(TaxiApplication.serverConnection.getUuid());
            ListView list = screen.findViewById(R.id.hiring_photo_list);
            assertEquals(2, list.getAdapter().getCount());

            byte[] passport = image(90000), license = image(60000);
            takePhoto(screen, list, 0, passport);
            // a retake of the first cancelled: the first photo stays
            cancelPhoto(screen, list, 0);
            // the second shot cancelled: submitting is refused
            cancelPhoto(screen, list, 1);
            screen.findViewById(R.id.hiring_submit_button).performClick();
            assertEquals("Сделайте все необходимые фото", lastToast());

            File second = takePhoto(screen, list, 1, license);
            screen.findViewById(R.id.hiring_submit_button).performClick();
            // the second file is gone when its turn comes: the error shows, and the upload is tried again
            second.delete();
            TextView message = screen.findViewById(R.id.hiring_message_text);
            assertTrue(idleUntil(() -> message.getText().toString().startsWith("Не удалось отправить заявку."), 10000));
            Files.write(second.toPath(), license);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(idleUntil(() -> screen.findViewById(R.id.hiring_wait_panel).getVisibility() == View.VISIBLE, 10000));
            assertEquals(4, request.status);
            assertArrayEquals(passport, request.photos.get("passport"));
            assertArrayEquals(license, request.photos.get("license"));

            // hired: the next status check (every 10 s) opens the login screen
            request.status = 1;
            lastStarted();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            awaitScreen(LoginInet.class, 10000);
            // an interrupted storage request (no results) is a refusal
            screen.onRequestPermissionsResult(3, new String[0], new int[0]);
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("накопителю"));
        } finally {
            https.stop();
        }
    }

    @Test
    public void photoReportScreenWithoutReportCloses() {
        ActivityController<PhotoReportActivity> screen = Robolectric.buildActivity(PhotoReportActivity.class).create();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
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
