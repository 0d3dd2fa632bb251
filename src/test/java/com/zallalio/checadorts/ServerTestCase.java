/*
 * Shared base for tests that need the servers from StandIns. The servers start once per test class
 * and stop after it. Before every test the static StandInReader is reset, and any MediaPlayer data
 * source gets a 200 ms length with no preparation delay. The helpers press views as a user would
 * and then turn the main looper by hand, since Robolectric runs posted work only when idled.
 * waitFor also sleeps so work on other threads can go on.
 */
package com.zallalio.checadorts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.digitalpersona.uareu.StandInReader;
import com.zallalio.checadorts.activities.ChangeConnectionActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/** Tests against the stand-in servers, started fresh from their data file for each test class. */
public abstract class ServerTestCase {

    /**
     * Static so the one set of servers is shared by every test of the class and reached from the
     * static helpers.
     */
    static StandIns standIns;

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = StandIns.startAll(0, 0);
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.stop();
    }

    @Before
    public void resetReader() {
        StandInReader.reset();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** Runs the server settings screen with that address and returns its status text. */
    static String configureServer(String url) {
        ChangeConnectionActivity settings = Robolectric.buildActivity(ChangeConnectionActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.edtUrl)).setText(url);
        settings.findViewById(R.id.btnSave).performClick();
        TextView status = settings.findViewById(R.id.txtViewText);
        // The status text starts with "Descargando" while the download runs, so waiting for it to
        // change returns the final outcome.
        waitFor(() -> !status.getText().toString().startsWith("Descargando"));
        return status.getText().toString();
    }

    /** Idles the main looper (and its delayed posts) until the condition holds, 20 s at most. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // On timeout the failure lists every shown dialog's text and the last toast, showing
            // which screen state a stuck test reached.
            assertTrue("timed out; dialogs " + ShadowDialog.getShownDialogs().stream().map(ServerTestCase::dialogText).collect(java.util.stream.Collectors.toList())
                    + ", toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            // Each round advances 100 ms of looper time, then sleeps 20 ms of real time for
            // background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static String latestDialogText() {
        return dialogText(ShadowDialog.getLatestDialog());
    }

    static boolean dialogShown(String text) {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> dialogText(d).equals(text));
    }

    private static String dialogText(Dialog dialog) {
        // No dialog, or one without the standard message view, gives an empty string rather than
        // null, so assertEquals and equals comparisons never throw.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Presses the positive button of the latest dialog and runs its listener. */
    static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the listener posted, such as a following dialog or a finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void typeNumber(android.app.Activity screen, String number) {
        int[] ids = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        for (char c : number.toCharArray()) {
            // c - '0' maps a digit to its button; callers pass digits only, since any other
            // character gives an index outside ids.
            screen.findViewById(ids[c - '0']).performClick();
        }
    }
}
