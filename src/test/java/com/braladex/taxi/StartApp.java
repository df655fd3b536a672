package com.braladex.taxi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import dispatch.DispatchServer;

/**
 * The README's start command (not part of the test suite): starts the dispatch stand-in, starts
 * the app under Robolectric from its manifest (InetProgram, then the launcher), prints the
 * screen's visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Integer.getInteger reads the JVM system property "port" and falls back to 4747 when it
        // is unset.
        DispatchServer server = DispatchServer.start(Integer.getInteger("port", 4747), Paths.get("stubs/data"));
        System.out.println("Dispatch stand-in on 127.0.0.1:" + server.port());
        Activity activity = AppStartTest.launch().visible().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        // Measure and layout at exactly the bitmap's 480x800 must come before draw, so the view's
        // bounds match the image it fills.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
        server.stop();
    }

    /**
     * Walks the view tree depth-first. A view that is not VISIBLE returns before the recursion, so
     * its whole subtree is skipped.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView shows its hint in brackets, so a hint "Login" prints "[Login]".
            // With no text and no hint, nothing is printed.
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty())
                System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
