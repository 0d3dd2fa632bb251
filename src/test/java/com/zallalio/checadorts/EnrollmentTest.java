/*
 * Drives supervisor login and fingerprint enrollment under Robolectric against the servers that
 * ServerTestCase starts. AddEnrollmentActivity takes a person number on its keypad and confirms
 * the person. It then captures touches queued on StandInReader and uploads a template. Tests set
 * the API with configureServer and write reader name and user into SPClass before building a
 * screen, since the screen reads them at setup. Uploaded templates are read back from standIns.sql
 * and matched with the engine against probe images.
 */
package com.zallalio.checadorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.StandInReader;
import com.digitalpersona.uareu.UareUGlobal;
import com.zallalio.checadorts.activities.AddEnrollmentActivity;
import com.zallalio.checadorts.activities.LoginActivity;
import com.zallalio.checadorts.activities.MenuActivity;
import com.zallalio.checadorts.activities.NotHadwareActivity;
import com.zallalio.checadorts.application.BaseApp;
import com.zallalio.checadorts.application.SPClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest extends ServerTestCase {

    /** Menu → enrollment without a session → sheet → login screen with those data; the screen that login leaves. */
    private static LoginActivity login(MenuActivity menu, String user, String password) {
        // With no supervisor session the enrollment tile is expected to open a sheet, not
        // AddEnrollmentActivity; its login button must close the sheet and start LoginActivity.
        menu.findViewById(R.id.layoutEnrollment).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btnLogin).performClick();
        assertFalse(sheet.isShowing());
        // Robolectric only records started activities, so the intent is read from the menu's
        // shadow and the screen is built from it by hand; reading it also removes it from the
        // queue.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.edtUser)).setText(user);
        ((EditText) screen.findViewById(R.id.edtPassword)).setText(password);
        screen.findViewById(R.id.btnLogin).performClick();
        return screen;
    }

    /**
     * configureServer runs first so the menu finds connection data at setup; the discarded intent
     * is the reader picker the menu starts on launch, dropped so callers see only their own
     * starts.
     */
    private static ActivityController<MenuActivity> menuWithServer() {
        configureServer(standIns.apiBaseUrl());
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        shadowOf(controller.get()).getNextStartedActivity();
        return controller;
    }

    @Test
    public void supervisorWithPermissionOpensEnrollment() {
        ActivityController<MenuActivity> controller = menuWithServer();
        MenuActivity menu = controller.get();
        assertTrue(login(menu, "2001", "super2001").isFinishing());
        // Pausing and resuming replays the menu's return from the finished login screen; the
        // message is read only after that.
        controller.pause().resume();

        assertEquals("Ya puedes usar la función  de Registrar Huellas", latestDialogText());
        // The accepted login leaves a supervisor session and user 2001 stored as an int, the same
        // key enrollmentScreen writes directly.
        assertTrue(new BaseApp(menu).returnSessionSupervisorVerify());
        assertEquals(2001, new SPClass(menu).intGetSP("user"));
        menu.findViewById(R.id.layoutEnrollment).performClick();
        assertEquals(AddEnrollmentActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedSupervisorLogins() {
        ActivityController<MenuActivity> controller = menuWithServer();
        MenuActivity menu = controller.get();
        // An empty password gets the message asking for user and password and leaves the screen
        // open, so a wrong password can be tried on it next.
        LoginActivity wrong = login(menu, "2001", "");
        assertEquals("Escribe tu usuario y contraseña", latestDialogText());
        ((EditText) wrong.findViewById(R.id.edtPassword)).setText("otra");
        wrong.findViewById(R.id.btnLogin).performClick();
        assertFalse(wrong.isFinishing());
        assertEquals("El usuario o la contraseña no son correctos", latestDialogText());

        // User 2002 logs in but lacks the enrollment permission: the menu shows the refusal after
        // resume and keeps no supervisor session.
        assertTrue(login(menu, "2002", "super2002").isFinishing());
        controller.pause().resume();
        assertEquals("No cuentas con los permisos necesario para Registrar Huellas, solícitalo con un superior de ser necesario.", latestDialogText());
        assertFalse(new BaseApp(menu).returnSessionSupervisorVerify());
        clickPositive();
        assertFalse(new SPClass(menu).boolGetSP("notPermissionsSupervisor"));
    }

    /**
     * Builds AddEnrollmentActivity as if the reader had been picked and supervisor 2001 had logged
     * in; the reader was reset and plugged in by resetReader unless the test unplugged it first.
     */
    private static AddEnrollmentActivity enrollmentScreen() {
        configureServer(standIns.apiBaseUrl());
        SPClass sp = new SPClass(org.robolectric.RuntimeEnvironment.getApplication());
        sp.strSetSP("usbDeviceReader", StandInReader.NAME);
        sp.intSetSP("user", 2001);
        AddEnrollmentActivity screen = Robolectric.buildActivity(AddEnrollmentActivity.class).setup().get();
        return screen;
    }

    private static void pressOk(AddEnrollmentActivity screen) {
        screen.findViewById(R.id.btnOk).performClick();
        // Idling 1100 ms of looper time also runs posts delayed up to that long, so the dialog
        // answering the typed number is up when the test reads it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void enrollmentStoresTemplateOnServer() throws Exception {
        AddEnrollmentActivity screen = enrollmentScreen();
        typeNumber(screen, "1003");
        pressOk(screen);
        assertEquals("¿La persona a registrar sus huellas dáctilares es Ana Sofía Ramírez Cruz?", latestDialogText());
        clickPositive();

        ImageView finger2 = screen.findViewById(R.id.imgFinger2);
        finger2.performClick();
        assertEquals("Dedo Índice Izquierdo seleccionado", ((TextView) screen.findViewById(R.id.txtViewFingerSelected)).getText().toString());
        screen.findViewById(R.id.btnNext).performClick();
        byte[] image = StandInReader.sampleFinger(7);
        // Each Capture call takes one queued touch; five copies of one image make every sample for
        // this finger the same finger.
        for (int i = 0; i < 5; i++) {
            StandInReader.putFinger(image);
        }
        // waitFor keeps idling and sleeping, giving capture and upload time to finish; the green
        // circle marks the finger as stored.
        waitFor(() -> dialogShown("Plantilla cargada en el Servidor"));
        waitFor(() -> shadowOf(finger2.getDrawable()).getCreatedFromResId() == R.drawable.circle_green);
        finger2.performClick();
        assertEquals("Ya has guardado la plantilla de este dedo, ¿deseas volver a configurarlo?", latestDialogText());

        Engine engine = UareUGlobal.GetEngine();
        // Reads back what the server holds for person 1003, finger 2: the base64 text is decoded
        // and imported as ANSI 378.
        Fmd stored = UareUGlobal.GetImporter().ImportFmd(Base64.getDecoder().decode(standIns.sql.huella(1003, 2)),
                Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
        // Compare gives a dissimilarity, so 0 means identical features for the same image, while
        // another seed must score above 100000.
        assertEquals(0, engine.Compare(stored, 0, probe(image), 0));
        assertTrue(engine.Compare(stored, 0, probe(StandInReader.sampleFinger(8)), 0) > 100000);

        // a second finger right after: only its own touches make its template
        ImageView finger3 = screen.findViewById(R.id.imgFinger3);
        // If samples from finger 2 were carried over, finger 3's stored template would not compare
        // to 0 against the probe of seed 9.
        finger3.performClick();
        screen.findViewById(R.id.btnNext).performClick();
        byte[] other = StandInReader.sampleFinger(9);
        for (int i = 0; i < 5; i++) {
            StandInReader.putFinger(other);
        }
        waitFor(() -> shadowOf(finger3.getDrawable()).getCreatedFromResId() == R.drawable.circle_green);
        stored = UareUGlobal.GetImporter().ImportFmd(Base64.getDecoder().decode(standIns.sql.huella(1003, 3)),
                Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
        assertEquals(0, engine.Compare(stored, 0, probe(other), 0));
    }

    @Test
    public void readerUnpluggedDuringCaptureClosesAndResets() {
        AddEnrollmentActivity screen = enrollmentScreen();
        typeNumber(screen, "1003");
        pressOk(screen);
        clickPositive();
        screen.findViewById(R.id.imgFinger4).performClick();
        screen.findViewById(R.id.btnNext).performClick();
        // Unplugging wakes a waiting StandInReader.Capture, which then throws "Reader unplugged";
        // the screen must finish with its keypad visible again.
        StandInReader.setPlugged(false);
        waitFor(screen::isFinishing);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutKeyboard).getVisibility());
    }

    /** The engine's template of a finger image, as the reader would hand it over. */
    static Fmd probe(byte[] image) throws Exception {
        // Builds the same single-view Fid that StandInReader.Capture returns, so CreateFmd sees
        // what the app got; Fid has only getViews, so a lambda serves as the image.
        Fid.Fiv view = new Fid.Fiv() {
            public byte[] getImageData() { return image; }
            public int getWidth() { return StandInReader.WIDTH; }
            public int getHeight() { return StandInReader.HEIGHT; }
        };
        return UareUGlobal.GetEngine().CreateFmd(() -> new Fid.Fiv[]{view}, Fmd.Format.ANSI_378_2004);
    }

    @Test
    public void keypadRulesAndUnknownPerson() {
        AddEnrollmentActivity screen = enrollmentScreen();
        TextView user = screen.findViewById(R.id.txtViewUser);
        pressOk(screen);
        assertEquals("Tu usuario no puede estar vacio", latestDialogText());

        // The fifth digit is refused with a toast, leaving 1234; delete drops the last digit and 9
        // gives 1239.
        typeNumber(screen, "12345");
        assertEquals("1234", user.getText().toString());
        assertEquals("El usuario no puede tener más de 4 carácteres", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btnDelete).performClick();
        typeNumber(screen, "9");
        assertEquals("1239", user.getText().toString());
        pressOk(screen);
        // 1239 is unknown to the server: the message appears and the typed number is cleared for a
        // new try.
        assertEquals("El usuario ingresado no existe o está inhabilitado", latestDialogText());
        assertEquals("", user.getText().toString());

        typeNumber(screen, "1004");
        pressOk(screen);
        assertEquals("El usuario ingresado no existe o está inhabilitado", latestDialogText());
    }

    @Test
    public void unpluggedReaderLeadsToNotHadware() {
        // Unplugged before setup: the screen finishes at once and opens NotHadwareActivity.
        StandInReader.setPlugged(false);
        AddEnrollmentActivity screen = enrollmentScreen();
        assertTrue(screen.isFinishing());
        assertEquals(NotHadwareActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
