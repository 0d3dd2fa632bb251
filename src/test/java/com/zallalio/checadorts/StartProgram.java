/*
 * Reuses ServerTestCase for the servers and MenuActivityTest.pickReader for the reader choice, so
 * the program follows the tests' own path. Only urlApi is stored, with no full configureServer.
 * NATIVE graphics mode lets the decor view be drawn into a real Bitmap. The target folder must
 * already exist, because FileOutputStream throws when it is missing.
 */
package com.zallalio.checadorts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallalio.checadorts.activities.MenuActivity;
import com.zallalio.checadorts.application.SPClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The program's start under Robolectric, its host here (README): starts the stand-in servers,
 * opens the launcher MenuActivity, picks the stand-in reader on the picker it opens, prints what
 * each screen shows and saves the menu as target/menu.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram extends ServerTestCase {

    @Test
    public void start() throws Exception {
        // Ports chosen when StandIns started, printed so other clients can reach the same servers.
        System.out.println("SQL Server stand-in: 127.0.0.1:" + standIns.sqlPort() + ", web API stand-in: " + standIns.apiBaseUrl());
        new SPClass(RuntimeEnvironment.getApplication()).strSetSP("urlApi", standIns.apiBaseUrl());
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        MenuActivityTest.pickReader(menu);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        print(menu);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        View decor = menu.getWindow().getDecorView();
        // Layout is forced to the bitmap's 480x800 so the drawing fills it whatever size
        // Robolectric's display has.
        decor.layout(0, 0, 480, 800);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/menu.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: target/menu.png");
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so their labels and contents print as well; the
        // walk is depth first in child order.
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
