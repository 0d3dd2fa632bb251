/*
 * Keypad for a person's number of up to four digits. OK looks the person up with a stored
 * procedure, stores their data and fingerprint templates in Realm, and opens the identification
 * screen with the number and the next movement. The Realm instance opened in onCreate is reused
 * for every lookup on this screen. A missing connection, an unknown number or any error shows a
 * dialog and the screen stays.
 */
package com.zallalio.checadorts.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zallalio.checadorts.R;
import com.zallalio.checadorts.application.BaseApp;
import com.zallalio.checadorts.application.FunctionsApp;
import com.zallalio.checadorts.application.SPClass;
import com.zallalio.checadorts.models.Fingerprints;
import com.zallalio.checadorts.models.UserData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import io.realm.Realm;

/**
 * Attendance: the person types their number; their data and fingerprint templates are downloaded
 * into Realm and the identification screen opens for them.
 */
public class MainAttendanceActivity extends AppCompatActivity {

    BaseApp baseApp = new BaseApp(this);
    SPClass spClass = new SPClass(this);

    TextView txtViewUser;
    String strUser = "";
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_attendance);

        // Realm.init and the default configuration must come before getDefaultInstance, or the
        // instance would not open checadorts.realm.
        baseApp.setUpRealmConfig();
        realm = Realm.getDefaultInstance();

        txtViewUser = findViewById(R.id.txtViewUser);
        int[] ids = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        for (int n = 0; n < ids.length; n++) {
            // A separate copy of n for each iteration, because the lambda can capture only an
            // effectively final value; so btn3 writes 3.
            int number = n;
            findViewById(ids[n]).setOnClickListener(v -> writeNumber(number));
        }
        // Removes the last digit; on an empty number it stays empty instead of calling substring
        // with -1.
        findViewById(R.id.btnDelete).setOnClickListener(v -> setUser(strUser.isEmpty() ? "" : strUser.substring(0, strUser.length() - 1)));
        findViewById(R.id.btnOk).setOnClickListener(v -> validateUser());
    }

    public void writeNumber(int number) {
        // The limit keeps numbers to four digits, at most 9999, so Integer.valueOf below cannot
        // overflow.
        if (strUser.length() == 4) {
            baseApp.showToast("El usuario no puede tener más de 4 carácteres");
        } else {
            setUser(strUser + number);
        }
    }

    private void setUser(String user) {
        strUser = user;
        txtViewUser.setText(strUser);
    }

    public void validateUser() {
        if (strUser.isEmpty()) {
            baseApp.showAlertDialog("warning", "Algo incorrecto", "Tu usuario no puede estar vacio", true);
            YoYo.with(Techniques.Shake).duration(1000).repeat(0).playOn(txtViewUser);
            return;
        }
        PreparedStatement loComando = baseApp.execute_SP("EXECUTE Trae_Datos_Persona_Android ?");
        if (loComando == null) {
            baseApp.showAlertDialog("error", "Error al cargar", "No hay conexión al Servidor, reconfigura los datos de conexión e inténtalo de nuevo.", true);
            return;
        }
        try {
            loComando.setInt(1, Integer.valueOf(strUser));
            ResultSet Datos = loComando.executeQuery();
            // No row and a total_usuarios of 0 both mean the number is unknown or disabled; the
            // keypad is cleared for the next person.
            if (!Datos.next() || Datos.getInt("total_usuarios") == 0) {
                baseApp.showAlertDialog("error", "Ocurrió un error", "El usuario ingresado no existe o está inhabilitado", true);
                setUser("");
                return;
            }
            int usuario = Datos.getInt("usuario");
            String nextMovimient = Datos.getString("siguiente_movimiento");
            UserData userData = new UserData(usuario,
                    textOf(Datos.getString("nombre_persona")),
                    textOf(Datos.getString("foto_base64")),
                    textOf(Datos.getString("nombre_puesto")),
                    textOf(Datos.getString("nombre_departamento")),
                    nextMovimient,
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
                    spClass.intGetSP("user"));
            // Runs before the screen opens so the identification screen finds the templates in
            // Realm; if it throws, the catch below shows the error and nothing opens.
            loadFingerprints(userData);
            setUser("");
            new FunctionsApp(this).goIdentificationActivity(usuario, nextMovimient);
        } catch (Exception e) {
            baseApp.showAlertDialog("error", "Error", "Error al revisar los datos de la persona, " + e, true);
        }
    }

    /**
     * Saves the person's data and replaces their local templates with those on the server.
     */
    private void loadFingerprints(UserData userData) throws Exception {
        PreparedStatement loComando = baseApp.execute_SP("EXECUTE ERP_CIE.dbo.Consulta_Huellas_Persona_Android ?");
        if (loComando == null) {
            throw new IllegalStateException("Error al Crear SP Consulta_Huellas_Persona_Android");
        }
        loComando.setInt(1, userData.getUsuario());
        ResultSet Datos = loComando.executeQuery();
        // Saving the person and replacing the templates happen in one transaction, so a failure
        // part way through cancels all of it and the old templates stay.
        realm.beginTransaction();
        try {
            realm.copyToRealm(userData);
            // The person's old templates are deleted first, so a template removed on the server
            // does not linger and repeated lookups do not pile up copies.
            realm.where(Fingerprints.class).equalTo("usuario", userData.getUsuario()).findAll().deleteAllFromRealm();
            while (Datos.next()) {
                // Each downloaded row becomes one template with its usuario, plantilla and dedo,
                // carrying the user_id from userData.
                realm.copyToRealm(new Fingerprints(Datos.getInt("usuario"), Datos.getBytes("plantilla"), true, Datos.getInt("dedo"), userData.getUser_id()));
            }
            realm.commitTransaction();
        } catch (Exception e) {
            realm.cancelTransaction();
            throw e;
        }
    }

    /**
     * Turns SQL NULL columns into "" so UserData never receives null text.
     */
    private static String textOf(String value) {
        return value == null ? "" : value;
    }
}
