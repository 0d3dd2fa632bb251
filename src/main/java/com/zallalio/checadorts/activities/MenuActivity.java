/*
 * Main menu of the attendance kiosk, which also makes sure a fingerprint reader is usable. On
 * creation it restores the last reader name from preferences and launches GetReaderActivity. The
 * returned name is stored back, resolved through Globals and probed by CheckDevice, either at once
 * when USB permission is already held or later from mUsbReceiver after the permission prompt. A
 * missing result, an empty name or a reader error sends the user to the no-hardware screen. Menu
 * entries hand navigation to FunctionsApp and BaseApp, and enrollment is gated on a supervisor
 * session.
 */
package com.zallalio.checadorts.activities;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbException;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbHost;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zallalio.checadorts.R;
import com.zallalio.checadorts.application.BaseApp;
import com.zallalio.checadorts.application.FunctionsApp;
import com.zallalio.checadorts.application.Globals;
import com.zallalio.checadorts.application.SPClass;

public class MenuActivity extends AppCompatActivity {

    BaseApp baseApp = new BaseApp(this);
    /**
     * Built with this activity as its context; FunctionsApp casts that context back to Activity
     * for every navigation it performs.
     */
    FunctionsApp functionapp = new FunctionsApp(this);
    SPClass spClass = new SPClass(this);

    LinearLayout layoutGoAssistanceSystem;
    LinearLayout layoutSettingsHadware;
    LinearLayout layoutEnrollment;
    LinearLayout layoutSettingsServer;
    LinearLayout layoutAbout;
    LinearLayout layoutExit;

    Button btnLogin;

    Reader mReader;
    BottomSheetDialog menuBottomSheet;
    ProgressDialog barLoading;
    private String deviceName = "";

    /**
     * Request code for GetReaderActivity; the reader is only checked when this code comes back,
     * although the name is saved for any result that carries data.
     */
    private final int GENERAL_ACTIVITY_RESULT = 1;
    /**
     * Action fired by the USB permission PendingIntent; the same string filters mUsbReceiver, so
     * the two must match.
     */
    private static final String ACTION_USB_PERMISSION = "com.digitalpersona.uareu.dpfpddusbhost.USB_PERMISSION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        getSupportActionBar().hide();


        layoutGoAssistanceSystem = findViewById(R.id.layoutGoAssistanceSystem);
        layoutSettingsHadware = findViewById(R.id.layoutSettingsHadware);
        layoutEnrollment = findViewById(R.id.layoutEnrollment);
        layoutSettingsServer = findViewById(R.id.layoutSettingsServer);
        layoutAbout = findViewById(R.id.layoutAbout);
        layoutExit = findViewById(R.id.layoutExit);

        layoutGoAssistanceSystem.setOnClickListener(v -> functionapp.goAssistenceSystemActiviy());
        layoutSettingsHadware.setOnClickListener(v -> launchGetReader());
        // Enrollment opens directly only while a supervisor session is verified; otherwise the
        // login bottom sheet is shown.
        layoutEnrollment.setOnClickListener(v -> {
            if (baseApp.returnSessionSupervisorVerify()){
                functionapp.goAddEnrollmentActivity();
            }else{
                showMenuBottomLoginSupervisor();
            }
        });
        layoutSettingsServer.setOnClickListener(v -> baseApp.goChangeConnection());
        layoutAbout.setOnClickListener(v -> baseApp.goAboutActivity());
        layoutExit.setOnClickListener(v -> exitApp());


        deviceName = spClass.strGetSP("usbDeviceReader");
        barLoading = new ProgressDialog(this);
        // The picker opens on every creation, and the hardware settings entry runs the same flow
        // again.
        launchGetReader();
    }

    /**
     * Passes the current reader name to the picker; its result arrives in onActivityResult under
     * GENERAL_ACTIVITY_RESULT.
     */
    public void launchGetReader() {
        Intent i = new Intent(this, GetReaderActivity.class);
        i.putExtra("device_name", this.deviceName);
        startActivityForResult(i, GENERAL_ACTIVITY_RESULT);
    }

    /**
     * finishAffinity closes this activity and those below it in the task that share its affinity.
     */
    public void exitApp() {
        finishAffinity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without data is treated as no reader found, whatever the request code.
        if (data == null) {
            displayReaderNotFound();
            return;
        }
        Globals.ClearLastBitmap();
        // The name is persisted before the request code is checked, so even an empty name
        // overwrites the stored one that goIdentificationActivity later reads.
        deviceName = (String) data.getExtras().get("device_name");
        spClass.strSetSP("usbDeviceReader", deviceName);

        if (requestCode == GENERAL_ACTIVITY_RESULT) {

            if (deviceName != null && !deviceName.isEmpty()) {
                baseApp.showToast("Device: " + deviceName);
                // Any UareUException or DPFPDDUsbException raised while resolving the reader or
                // requesting permission leads to the not-found screen.
                try {
                    Context applContext = getApplicationContext();
                    mReader = Globals.getInstance().getReader(deviceName, applContext);

                    PendingIntent mPermissionIntent;
                    mPermissionIntent = PendingIntent.getBroadcast(applContext, 0, new Intent(ACTION_USB_PERMISSION), 0);

                    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                    // The receiver is registered on the application context each time a reader is
                    // chosen, and onDestroy removes it.
                    applContext.registerReceiver(mUsbReceiver, filter);

                    // A true return lets the reader be checked at once; otherwise CheckDevice runs
                    // only if mUsbReceiver later receives a granted permission.
                    if (DPFPDDUsbHost.DPFPDDUsbCheckAndRequestPermissions(applContext, mPermissionIntent, deviceName)) {
                        CheckDevice();
                    }

                } catch (UareUException | DPFPDDUsbException e1) {
                    displayReaderNotFound();
                }
            } else {
                displayReaderNotFound();
            }
        }

    }

    // Checks the reader once the user has granted USB permission for it.
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A denied permission or a missing device extra ends here quietly, without the
                    // not-found screen.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null)
                            CheckDevice();
                    }
                }
            }
        }
    };

    /**
     * Probes the reader by opening it exclusively and reading its capabilities, then closes it so
     * other screens can open it. On failure it still tries to close, ignoring a second error, then
     * shows the not-found screen. mReader must already be set.
     */
    protected void CheckDevice() {
        try {
            mReader.Open(Reader.Priority.EXCLUSIVE);
            mReader.GetCapabilities();

            mReader.Close();
        } catch (UareUException e1) {
            try {
                mReader.Close();
            } catch (UareUException e2) { }
            displayReaderNotFound();
        }
    }

    @Override
    protected void onDestroy() {
        // mUsbReceiver was registered on the application context once a reader was chosen.
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, for example when no reader name came back, so that case is ignored.
            getApplicationContext().unregisterReceiver(mUsbReceiver);
        } catch (IllegalArgumentException e) { }
        super.onDestroy();
    }

    public void displayReaderNotFound() {
        functionapp.goNotHadwareActivity();
    }

    /**
     * The login button is looked up from the sheet's own views after the sheet is shown; pressing
     * it dismisses the sheet before opening the login screen.
     */
    public void showMenuBottomLoginSupervisor(){
        menuBottomSheet = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        menuBottomSheet.setContentView(R.layout.bottom_sheet_login_supervisor);
        menuBottomSheet.show();

        btnLogin = menuBottomSheet.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(v -> {
            closeMenuBottom();
            baseApp.goLoginActivity();

        });
    }

    public void closeMenuBottom(){
        try {
            // Does nothing when no sheet was created; a dismissal error is reported as a toast
            // instead of being thrown.
            if (menuBottomSheet != null) {
                menuBottomSheet.dismiss();
            }
        } catch (Exception ex) {
            baseApp.showToast("Ocurrió un error inesperado, " + ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both flags are one-shot messages set outside this activity, and each is cleared here so
        // that it shows only once.
        if (spClass.boolGetSP("notPermissionsSupervisor")){
            new AlertDialog.Builder(this)
                    .setTitle("Falta de permisos")
                    .setMessage("No cuentas con los permisos necesario para Registrar Huellas, solícitalo con un superior de ser necesario.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", (dialog, id) -> {
                        // The dialog is not cancelable, so Ok is the only way to close it and
                        // clear the flag.
                        spClass.boolSetSP("notPermissionsSupervisor", false);
                    })
                    .show();
        }

        if (spClass.boolGetSP("showAlertAuthSuccess")){
            baseApp.showAlert("Autenticado", "Ya puedes usar la función  de Registrar Huellas");
            // Cleared right after showing, without waiting for the alert to be dismissed.
            spClass.boolSetSP("showAlertAuthSuccess", false);
        }
    }
}
