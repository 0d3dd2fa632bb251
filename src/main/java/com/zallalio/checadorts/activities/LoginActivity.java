/*
 * Checks the typed supervisor number and password with a stored procedure on the SQL Server, and
 * records the outcome in shared-preference flags that the menu reads afterwards. On success with
 * permission, it saves the session and the supervisor number. On success without permission, it
 * only sets a flag. Either way the screen closes. Wrong data, no connection or any error keeps the
 * screen open with a dialog.
 */
package com.zallalio.checadorts.activities;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.zallalio.checadorts.R;
import com.zallalio.checadorts.application.BaseApp;
import com.zallalio.checadorts.application.SPClass;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Supervisor login. The server checks number and password; a supervisor with permission gets the
 * session needed to enroll fingerprints. The menu shows the outcome when this screen closes.
 */
public class LoginActivity extends AppCompatActivity {

    BaseApp baseApp = new BaseApp(this);
    SPClass spClass = new SPClass(this);

    EditText edtUser, edtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        edtUser = findViewById(R.id.edtUser);
        edtPassword = findViewById(R.id.edtPassword);
        findViewById(R.id.btnLogin).setOnClickListener(v -> validateSupervisor());
    }

    public void validateSupervisor() {
        String user = edtUser.getText().toString().trim();
        // The password is not trimmed, so spaces typed in it are sent as they are.
        String password = edtPassword.getText().toString();
        if (user.isEmpty() || password.isEmpty()) {
            baseApp.showAlertDialog("warning", "Algo incorrecto", "Escribe tu usuario y contraseña", true);
            return;
        }
        PreparedStatement loComando = baseApp.execute_SP("EXECUTE ERP_CIE.dbo.Valida_Supervisor_Android ?, ?");
        if (loComando == null) {
            baseApp.showAlertDialog("error", "Error al cargar", "No hay conexión al Servidor, reconfigura los datos de conexión e inténtalo de nuevo.", true);
            return;
        }
        try {
            // A number containing anything but digits, or too large for an int, makes parseInt
            // throw, which the catch below reports as a validation error.
            loComando.setInt(1, Integer.parseInt(user));
            loComando.setString(2, password);
            ResultSet Datos = loComando.executeQuery();
            // An empty result set is treated like an exito other than 1: both show the wrong-data
            // dialog.
            if (Datos.next() && Datos.getInt("exito") == 1) {
                if (Datos.getInt("permiso") == 1) {
                    spClass.boolSetSP("sessionSupervisor", true);
                    // The attendance screen reads this number back and stores it with every
                    // person's data it downloads; without a login it reads 0.
                    spClass.intSetSP("user", Integer.parseInt(user));
                    spClass.boolSetSP("showAlertAuthSuccess", true);
                } else {
                    spClass.boolSetSP("notPermissionsSupervisor", true);
                }
                finish();
            } else {
                baseApp.showAlertDialog("error", "Datos incorrectos", "El usuario o la contraseña no son correctos", true);
            }
        } catch (Exception e) {
            baseApp.showAlertDialog("error", "Error", "Error al validar el supervisor, " + e, true);
        }
    }
}
