/*
 * Checks connection settings against the servers from ServerTestCase. configureServer saves an API
 * address through ChangeConnectionActivity, after which BaseApp runs stored procedures on the SQL
 * server. Bad addresses leave a message and no saved server, and the about screen fills in the
 * latest version after it has been shown.
 */
package com.zallalio.checadorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.zallalio.checadorts.activities.AboutActivity;
import com.zallalio.checadorts.activities.ChangeConnectionActivity;
import com.zallalio.checadorts.activities.MenuActivity;
import com.zallalio.checadorts.application.BaseApp;
import com.zallalio.checadorts.application.SPClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest extends ServerTestCase {

    @Test
    public void settingsDownloadConnectionAndReachSqlServer() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.layoutSettingsServer).performClick();
        assertEquals(ChangeConnectionActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // The success text means connection data was downloaded from the API and the server
        // answered.
        assertEquals("Datos de conexión guardados. El servidor responde.", configureServer(standIns.apiBaseUrl()));

        // Person 1001 is bound to the ?; a total_usuarios of 1 and the expected name show the
        // procedure ran on the server's data.
        PreparedStatement sp = new BaseApp(menu).execute_SP("EXECUTE Trae_Datos_Persona_Android ?");
        sp.setInt(1, 1001);
        ResultSet row = sp.executeQuery();
        assertTrue(row.next());
        assertEquals(1, row.getInt("total_usuarios"));
        assertEquals("María Fernanda López Ruiz", row.getString("nombre_persona"));
    }

    @Test
    public void refusedAddressesGiveMessages() {
        configureServer("");
        assertEquals("Escribe la dirección de la API del servidor", latestDialogText());
        configureServer("no es una dirección");
        assertEquals("La dirección no es válida: no es una dirección", latestDialogText());
        // A well-formed address nobody answers on; the message starts with the address and may
        // carry error detail after it.
        configureServer("http://127.0.0.1:1/");
        assertTrue(latestDialogText(), latestDialogText().startsWith("No se pudo conectar con http://127.0.0.1:1/"));
        // None of the refused addresses stored a server, so the key reads as an empty string.
        assertEquals("", new SPClass(RuntimeEnvironment.getApplication()).strGetSP("server"));
    }

    @Test
    public void aboutShowsInstalledAndLatestVersion() {
        // Only urlApi is set, which is enough for the about screen to ask the API for the latest
        // version.
        new SPClass(RuntimeEnvironment.getApplication()).strSetSP("urlApi", standIns.apiBaseUrl());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView latest = about.findViewById(R.id.txtLastVersion);
        // The latest-version text ends in "consultando..." until the reply arrives.
        waitFor(() -> !latest.getText().toString().endsWith("consultando..."));
        assertEquals("Versión instalada: 1.0", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals("Última versión: 1.1", latest.getText().toString());
    }
}
