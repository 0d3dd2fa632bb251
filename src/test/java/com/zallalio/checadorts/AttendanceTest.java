/*
 * Robolectric tests of the attendance flow against the API and database in standIns. They cover
 * menu to keypad, the lookup, identification with a finger put on StandInReader, saving a
 * movement, and which movement options each next movement enables. The helpers build each screen
 * from the intent the previous screen started, so the tests use the same extras the app passes.
 * The failures covered are no server configured, an unknown number, a person without templates,
 * and another person's finger.
 */
package com.zallalio.checadorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.digitalpersona.uareu.StandInReader;
import com.zallalio.checadorts.activities.IdentificationAttendanceActivity;
import com.zallalio.checadorts.activities.MainAttendanceActivity;
import com.zallalio.checadorts.activities.MenuActivity;
import com.zallalio.checadorts.application.SPClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest extends ServerTestCase {

    private static MainAttendanceActivity attendanceScreen() {
        // Points the app at the standIns API and saves the reader name under usbDeviceReader
        // before the menu is built.
        configureServer(standIns.apiBaseUrl());
        new SPClass(RuntimeEnvironment.getApplication()).strSetSP("usbDeviceReader", StandInReader.NAME);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The menu starts one activity during setup; it is discarded so that the next call returns
        // the one opened by the click.
        shadowOf(menu).getNextStartedActivity();
        menu.findViewById(R.id.layoutGoAssistanceSystem).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // Confirms that the click opened the keypad screen before building that screen from the
        // same intent.
        assertEquals(MainAttendanceActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainAttendanceActivity.class, intent).setup().get();
    }

    /** Types the number; the identification screen that opens, with the finger put on the reader. */
    private static IdentificationAttendanceActivity identify(MainAttendanceActivity screen, String number, byte[] finger) {
        typeNumber(screen, number);
        screen.findViewById(R.id.btnOk).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        IdentificationAttendanceActivity identification = Robolectric.buildActivity(IdentificationAttendanceActivity.class, intent).setup().get();
        // The finger goes on the reader only after the identification screen is set up, so the
        // capture happens while that screen is waiting on the reader.
        StandInReader.putFinger(finger);
        ImageView status = identification.findViewById(R.id.imgStatus);
        // Waits until the status image leaves grey, which happens once the capture has been
        // matched or rejected.
        waitFor(() -> shadowOf(status.getDrawable()).getCreatedFromResId() != R.drawable.fingerprint_gray);
        return identification;
    }

    private static int statusOf(IdentificationAttendanceActivity screen) {
        return shadowOf(((ImageView) screen.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void identifiedPersonSavesMovementAndNextPersonFollows() {
        MainAttendanceActivity screen = attendanceScreen();
        // Number 1001 with its own sample finger should match, show green, and allow the shift
        // entry but not the food exit.
        IdentificationAttendanceActivity first = identify(screen, "1001", StandInReader.sampleFinger(1001));
        assertEquals("Hola, \nMaría Fernanda López Ruiz", ((TextView) first.findViewById(R.id.txtTitleUser)).getText().toString());
        assertEquals("Operadora de Producción", ((TextView) first.findViewById(R.id.txtTitleJob)).getText().toString());
        assertEquals(R.drawable.fingerprint_green, statusOf(first));
        assertTrue(first.findViewById(R.id.layoutEntryTurn).isClickable());
        assertFalse(first.findViewById(R.id.layoutExitFood).isClickable());

        first.findViewById(R.id.layoutEntryTurn).performClick();
        // Confirming the dialog saves the movement; once the screen finishes, the database must
        // hold exactly one Entrada_Turno for 1001.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        waitFor(first::isFinishing);
        assertEquals("Movimiento guardado con éxito", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Entrada_Turno"), standIns.sql.movimientos(1001));

        // A second person is looked up on the same keypad screen right after, with the food exit
        // allowed.
        IdentificationAttendanceActivity second = identify(screen, "1002", StandInReader.sampleFinger(1002));
        assertEquals(R.drawable.fingerprint_green, statusOf(second));
        assertTrue(second.findViewById(R.id.layoutExitFood).isClickable());
        second.onBackPressed();

        typeNumber(screen, "1001");
        screen.findViewById(R.id.btnOk).performClick();
        // Looking up 1001 again must now give Salida_Comida as the next movement, reflecting the
        // Entrada_Turno just saved.
        assertEquals("Salida_Comida", shadowOf(screen).getNextStartedActivity().getStringExtra("nextMovimient"));
    }

    @Test
    public void personWithoutFingerprintsGoesBackKeepingReader() throws Exception {
        MainAttendanceActivity screen = attendanceScreen();
        typeNumber(screen, "1003");
        screen.findViewById(R.id.btnOk).performClick();
        IdentificationAttendanceActivity identification = Robolectric.buildActivity(IdentificationAttendanceActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Person 1003 has no templates, so the identification screen is already finishing right
        // after setup.
        assertTrue(identification.isFinishing());
        assertEquals("No existe información de este usuario, por favor, vuelve e inténtalo de nuevo.", ShadowToast.getTextOfLatestToast());
        // Waits briefly before reading the result; the reader name must come back under
        // device_name so the caller keeps using the same reader.
        Thread.sleep(300);
        assertEquals(StandInReader.NAME, shadowOf(identification).getResultIntent().getStringExtra("device_name"));
    }

    @Test
    public void otherFingerIsNotIdentified() {
        // 1002 with 1001's finger: only 1002's templates are downloaded, so the match must fail
        // and the movement options stay hidden.
        IdentificationAttendanceActivity screen = identify(attendanceScreen(), "1002", StandInReader.sampleFinger(1001));
        assertEquals(R.drawable.fingerprint_red, statusOf(screen));
        assertEquals("La huella ingresada no coincide con ninguna del usuario.", ((TextView) screen.findViewById(R.id.txtTitleText)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutMovimient).getVisibility());
        screen.onBackPressed();
    }

    @Test
    public void movementsAllowedFollowNextMovement() {
        // Each row gives the next movement and then the layouts that must be clickable; every
        // other layout in layouts must not be. For example, Entrada_Comida allows only the
        // permission exit and the food entry.
        String[][] allowed = {
                {"Entrada_Turno", "layoutEntryTurn"},
                {"Salida_Comida", "layoutExitPermission", "layoutExitFood", "layoutExitTurn"},
                {"Entrada_Comida", "layoutExitPermission", "layoutEntryFood"},
                {"Salida_Turno", "layoutExitPermission", "layoutExitTurn"},
                {"Entrada_Permiso", "layoutEntryPermission"}};
        String[] layouts = {"layoutEntryTurn", "layoutExitFood", "layoutEntryFood", "layoutExitTurn", "layoutExitPermission", "layoutEntryPermission"};
        for (String[] row : allowed) {
            // Built directly with extras instead of through the keypad, so no lookup runs and each
            // row is checked on its own.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), IdentificationAttendanceActivity.class)
                    .putExtra("device_name", StandInReader.NAME).putExtra("fingerUserId", 1001).putExtra("nextMovimient", row[0]);
            IdentificationAttendanceActivity screen = Robolectric.buildActivity(IdentificationAttendanceActivity.class, intent).setup().get();
            screen.disabledOptions();
            screen.controlOptions();
            List<String> enabled = List.of(row).subList(1, row.length);
            for (String layout : layouts) {
                // Resolves the id by name, so the table can list layouts as strings.
                int id = screen.getResources().getIdentifier(layout, "id", screen.getPackageName());
                // The assertion message names the row and the layout, so a failure shows which
                // pair was wrong.
                assertEquals(row[0] + " " + layout, enabled.contains(layout), screen.findViewById(id).isClickable());
            }
            // Backing out closes each screen before the next row builds another one.
            screen.onBackPressed();
        }
    }

    @Test
    public void noServerConfiguredIsReported() {
        // Built without configureServer, so no connection data is saved and execute_SP returns
        // null.
        MainAttendanceActivity screen = Robolectric.buildActivity(MainAttendanceActivity.class).setup().get();
        typeNumber(screen, "1001");
        screen.findViewById(R.id.btnOk).performClick();
        assertEquals("No hay conexión al Servidor, reconfigura los datos de conexión e inténtalo de nuevo.", latestDialogText());
        // No screen opens when there is no connection.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void unknownNumberStaysOnScreen() {
        MainAttendanceActivity screen = attendanceScreen();
        // 1004 has no row on the server, so the dialog shows, nothing opens and the keypad is
        // cleared.
        typeNumber(screen, "1004");
        screen.findViewById(R.id.btnOk).performClick();
        assertEquals("El usuario ingresado no existe o está inhabilitado", latestDialogText());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("", ((TextView) screen.findViewById(R.id.txtViewUser)).getText().toString());
    }
}
