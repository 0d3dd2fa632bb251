/*
 * Its button starts the menu and finishes this screen in the same step, so going back from the
 * menu does not land here again, and the menu can repeat its own reader check.
 */
package com.zallalio.checadorts.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zallalio.checadorts.R;
import com.zallalio.checadorts.application.FunctionsApp;

/**
 * Shown when no fingerprint reader is found or it can't be opened. Its button goes back to the
 * menu, which looks for the reader again.
 */
public class NotHadwareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_hadware);

        findViewById(R.id.btnGoMenu).setOnClickListener(v -> {
            new FunctionsApp(this).goMenuActivity();
            finish();
        });
    }
}
