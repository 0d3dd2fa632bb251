/*
 * Lists the fingerprint readers connected right now, one button each. Tapping a button returns
 * that reader's name under "device_name" with RESULT_OK and closes the screen. The caller passes
 * the current reader name under the same key, and it is used only in the heading.
 */
package com.zallalio.checadorts.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.zallalio.checadorts.R;
import com.zallalio.checadorts.application.Globals;

/**
 * Reader picker. The chosen reader's name goes back as "device_name"; backing out returns no
 * data.
 */
public class GetReaderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_reader);

        TextView txtViewText = findViewById(R.id.txtViewText);
        LinearLayout layoutReaders = findViewById(R.id.layoutReaders);
        String deviceName = getIntent().getStringExtra("device_name");

        try {
            // The collection is looked up again here, so readers plugged in since the last screen
            // appear.
            ReaderCollection readers = Globals.getInstance().getReaders(getApplicationContext());
            txtViewText.setText(readers.isEmpty()
                    ? "No se encontró ningún lector de huellas."
                    : "Selecciona el lector de huellas. Actual: " + (deviceName == null || deviceName.isEmpty() ? "Ninguno" : deviceName));
            for (Reader reader : readers) {
                // Each listener captures its own name, so every button returns the reader it
                // shows.
                String name = reader.GetDescription().name;
                Button btnReader = new Button(this);
                btnReader.setText(name);
                btnReader.setOnClickListener(v -> {
                    Intent i = new Intent();
                    i.putExtra("device_name", name);
                    setResult(RESULT_OK, i);
                    finish();
                });
                layoutReaders.addView(btnReader);
            }
        } catch (UareUException e) {
            txtViewText.setText("Error al buscar lectores: " + e.getMessage());
        }
    }
}
