/*
 * Each instance keeps its own SQL Server connection. verifyServerConnection opens it on first
 * need, and execute_SP reuses it until it is closed or a statement fails to prepare. Dialogs,
 * toasts and activity starts use the context passed in, so they must be called after that activity
 * has a window. getTSApi builds a new Retrofit client on every call. Screens create their own
 * instances, so a connection opened by one screen is not shared with another.
 */
package com.zallalio.checadorts.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zallalio.checadorts.activities.AboutActivity;
import com.zallalio.checadorts.activities.ChangeConnectionActivity;
import com.zallalio.checadorts.activities.LoginActivity;
import com.zallalio.checadorts.api.TSApi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Helpers shared by the screens: messages, local database, server access, the supervisor session
 * and the screens opened from the menu. Created with new and passed the calling activity.
 */
public class BaseApp {

    private final Context context;
    private final SPClass spClass;
    /**
     * Null until first needed, and reset to null when preparing a statement fails, so the next
     * call reconnects.
     */
    private Connection connection;

    public BaseApp(Context context) {
        this.context = context;
        // SPClass only keeps the context and opens preferences on use, so building it before the
        // activity is attached does not touch the context yet.
        this.spClass = new SPClass(context);
    }

    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public void showLog(String message) {
        Log.d("ChecadorTS", message);
    }

    public void showAlert(String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .show();
    }

    /**
     * type "warning" or "error" (any case) shows the alert icon, anything else the info icon.
     */
    public void showAlertDialog(String type, String title, String message, boolean cancelable) {
        boolean alert = type.equalsIgnoreCase("warning") || type.equalsIgnoreCase("error");
        new AlertDialog.Builder(context)
                .setIcon(alert ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton("Ok", null)
                .show();
    }

    public Bitmap getBitmapBase64(String base64) {
        // The basic decoder throws IllegalArgumentException on text that is not plain base64, and
        // decodeByteArray returns null when the bytes are not an image.
        byte[] bytes = Base64.getDecoder().decode(base64);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public void setUpRealmConfig() {
        // Realm.init must run before any Realm use; calling this again sets an equal default
        // configuration.
        Realm.init(context);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name("checadorts.realm")
                .schemaVersion(1)
                .migration(new RealmMigrations(context))
                .build();
        Realm.setDefaultConfiguration(config);
    }

    public boolean isOnline(Context context) {
        // Uses the context given as argument, not the one this instance holds.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean verifyServerConnection() {
        try {
            // Reconnects only when there is no connection yet or it has been closed; otherwise the
            // existing one is reused.
            if (connection == null || connection.isClosed()) {
                connection = new ConnectionClass(context).ConnectionMDS();
            }
            // ConnectionMDS returns null when no server is saved or the server does not answer,
            // which gives false here.
            return connection != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The statement for one stored procedure on the server, or null when there is no connection.
     */
    public PreparedStatement execute_SP(String sql) {
        try {
            if (!verifyServerConnection()) {
                return null;
            }
            return connection.prepareStatement(sql);
        } catch (Exception e) {
            showLog("Error al crear " + sql + ": " + e);
            // Dropping the connection makes the next call open a fresh one instead of reusing the
            // one that just failed.
            connection = null;
            return null;
        }
    }

    /**
     * Retrofit client on the web API at that address, answering on the main thread. A malformed
     * address throws IllegalArgumentException.
     */
    public TSApi getTSApi(String url) {
        return new Retrofit.Builder()
                .baseUrl(url.endsWith("/") ? url : url + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .build()
                .create(TSApi.class);
    }

    public boolean returnSessionSupervisorVerify() {
        // False when no supervisor has logged in, since missing keys read as false.
        return spClass.boolGetSP("sessionSupervisor");
    }

    public void goLoginActivity() {
        goActivity(LoginActivity.class);
    }

    public void goChangeConnection() {
        goActivity(ChangeConnectionActivity.class);
    }

    public void goAboutActivity() {
        goActivity(AboutActivity.class);
    }

    private void goActivity(Class<? extends Activity> activity) {
        Intent intent = new Intent(context, activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }
}
