/*
 * Launches the app through AppRun.start, lets queued work run, then prints the visible text of the
 * channel screen and of any dialog still showing. In native graphics mode it also renders each
 * screen to a PNG. It asserts nothing, so it fails only on an exception.
 */
package com.calritec.uyaniktv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as its users do (README): the stand-in server, then ChannelList from the launcher under
 * Robolectric; prints the texts shown and, with native graphics, saves target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity activity = AppRun.start();
        // The 20 rounds move the main looper's clock on by 5 s in all. The real sleeps give other
        // threads time between rounds.
        for (int i = 0; i < 20; i++) { // time passes, so that the image loader's delayed batches are delivered
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(100);
        }
        show("channel grid", activity.getWindow().getDecorView());
        // Only the dialog shown last is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            show("dialog", dialog.getWindow().getDecorView());
        }
    }

    private static void show(String name, View root) throws Exception {
        System.out.println("== " + name);
        print(root);
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            // A fixed 1080 x 1920 size makes the image the same whatever screen Robolectric
            // reports.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // "channel grid" becomes start-channel-grid.png. If build.dir is unset, File takes the
            // name relative to the working directory.
            File file = new File(System.getProperty("build.dir"), "start-" + name.replace(' ', '-') + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        }
    }

    private static void print(View view) {
        // A hidden or gone view hides its whole subtree from the output.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
