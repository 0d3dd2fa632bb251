/*
 * Lets the user type the web API address, fetches the SQL Server connection data from it, and
 * stores the address and the data in the shared preferences. ConnectionClass reads those
 * preferences whenever it opens a new connection. Nothing is saved until the API answers with a
 * server. After saving, a test connection reports whether the server answers. The callbacks run on
 * the main thread, so they update the views directly.
 */
package com.zallalio.checadorts.activities;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zallalio.checadorts.R;
import com.zallalio.checadorts.application.BaseApp;
import com.zallalio.checadorts.application.SPClass;
import com.zallalio.checadorts.models.WResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Server settings: downloads the SQL Server connection data from the company's web API at the
 * address the user gives, and saves both.
 */
public class ChangeConnectionActivity extends AppCompatActivity {

    /**
     * Both are built while the activity is constructed, before it has a usable context; SPClass
     * opens the preferences only on use, so the fields work once onCreate has run.
     */
    BaseApp baseApp = new BaseApp(this);
    SPClass spClass = new SPClass(this);

    EditText edtUrl;
    TextView txtViewText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_connection);

        edtUrl = findViewById(R.id.edtUrl);
        txtViewText = findViewById(R.id.txtViewText);
        // Prefills the address last saved, or leaves the field empty when none was saved.
        edtUrl.setText(spClass.strGetSP("urlApi"));
        findViewById(R.id.btnSave).setOnClickListener(v -> downloadConnectionData());
    }

    public void downloadConnectionData() {
        String url = edtUrl.getText().toString().trim();
        if (url.isEmpty()) {
            baseApp.showAlert("Algo incorrecto", "Escribe la dirección de la API del servidor");
            return;
        }
        try {
            txtViewText.setText("Descargando datos de conexión...");
            // getTSApi throws IllegalArgumentException for a malformed address before any request
            // is sent, and the catch below turns that into an alert.
            baseApp.getTSApi(url).getConnectionData().enqueue(new Callback<WResponse>() {
                @Override
                public void onResponse(Call<WResponse> call, Response<WResponse> response) {
                    WResponse data = response.body();
                    // A non-2xx status gives a null body, and a body without a server is treated
                    // the same way, so the data saved earlier stays untouched.
                    if (data == null || data.server == null) {
                        txtViewText.setText("");
                        baseApp.showAlert("Error", "La API no devolvió datos de conexión (" + response.code() + ")");
                        return;
                    }
                    // The address is saved only here, after a usable answer, so an address that
                    // does not answer never replaces one that does. A field missing from the
                    // answer is stored as null, which removes the key, so it later reads back as
                    // "".
                    spClass.strSetSP("urlApi", url);
                    spClass.strSetSP("server", data.server);
                    spClass.strSetSP("port", data.port);
                    spClass.strSetSP("database", data.database);
                    spClass.strSetSP("userDB", data.user);
                    spClass.strSetSP("passwordDB", data.password);
                    // A new BaseApp connects with the data just saved, not with a connection kept from before.
                    txtViewText.setText(new BaseApp(ChangeConnectionActivity.this).verifyServerConnection()
                            ? "Datos de conexión guardados. El servidor responde."
                            : "Datos de conexión guardados, pero el servidor no responde.");
                }

                @Override
                public void onFailure(Call<WResponse> call, Throwable t) {
                    txtViewText.setText("");
                    baseApp.showAlert("Error", "No se pudo conectar con " + url + ": " + t.getMessage());
                }
            });
        } catch (IllegalArgumentException e) {
            txtViewText.setText("");
            baseApp.showAlert("Error", "La dirección no es válida: " + url);
        }
    }
}
