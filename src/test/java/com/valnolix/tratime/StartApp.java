/*
 * Builds the main menu activity under Robolectric with native graphics on a 360 by 640 dp xhdpi
 * screen, prints the visible texts of its view tree and any dialog on top, and renders the root
 * view into a PNG. The server from StandInServer.start is closed in finally, so it stops even if
 * launching, printing or drawing throws.
 */
package com.valnolix.tratime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The start command (README): starts the stand-in server, launches the main menu as a user
 * does, prints what it shows and writes target/main-screen.png. Run only by -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            TRATimeActivity activity = Robolectric.buildActivity(TRATimeActivity.class).setup().get();
            // Runs work posted during setup so the views and any dialog are in place before they
            // are read.
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView().getRootView();
            System.out.println("Main screen \"" + activity.getTitle() + "\":");
            print(root);
            // A dialog has its own window, so it is printed from that window's decor view, apart
            // from the activity's tree.
            if (ShadowDialog.getLatestDialog() != null) {
                System.out.println("Dialog on top:");
                print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            }
            // The bitmap takes the root view's laid-out size, which follows from the configured
            // qualifiers; createBitmap throws if either size is zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/main-screen.png");
        } finally {
            server.close();
        }
    }

    /**
     * Depth-first walk in child order that skips a view that is not VISIBLE together with its
     * whole subtree, and prints each non-empty TextView text, buttons included, indented by two
     * spaces.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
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
