/*
 * Shows the installed version from the package manager. When a server address is saved, it also
 * asks the web API for the latest version and shows the answer when it arrives. The request runs
 * in the background. Both callbacks run on the main thread because getTSApi sets the callback
 * executor, so they can set the text view directly.
 */
package com.zallalio.checadorts.activities;

import android.os.Bundle;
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
 * The app's version and the latest one published on the company's web API.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView txtVersion = findViewById(R.id.txtVersion);
        TextView txtLastVersion = findViewById(R.id.txtLastVersion);
        // Any failure reading the package info leaves the version as unknown instead of closing
        // the screen.
        try {
            txtVersion.setText("Versión instalada: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            txtVersion.setText("Versión instalada: desconocida");
        }

        // SPClass returns "" for a missing key, so an address that was never saved takes the early
        // return and no request is made.
        String urlApi = new SPClass(this).strGetSP("urlApi");
        if (urlApi.isEmpty()) {
            txtLastVersion.setText("Última versión: configura primero la dirección del servidor");
            return;
        }
        txtLastVersion.setText("Última versión: consultando...");
        new BaseApp(this).getTSApi(urlApi).getLastVersion().enqueue(new Callback<WResponse>() {
            @Override
            public void onResponse(Call<WResponse> call, Response<WResponse> response) {
                // Only a body that carries a version counts as an answer; an error status gives a
                // null body and falls to the second text.
                txtLastVersion.setText(response.body() != null && response.body().version != null
                        ? "Última versión: " + response.body().version
                        : "Última versión: el servidor no la informó");
            }

            @Override
            public void onFailure(Call<WResponse> call, Throwable t) {
                txtLastVersion.setText("Última versión: no se pudo consultar el servidor");
            }
        });
    }
}
