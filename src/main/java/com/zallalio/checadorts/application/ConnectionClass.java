/*
 * Builds a jTDS URL from the server, port and database saved in the preferences, and opens it with
 * the saved user and password. A new connection is opened on every call; BaseApp keeps the one it
 * gets.
 */
package com.zallalio.checadorts.application;

import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * jTDS connection to the company's SQL Server, with the connection data that the server settings
 * screen saved in the shared preferences.
 */
public class ConnectionClass {

    private final SPClass spClass;

    public ConnectionClass(Context context) {
        spClass = new SPClass(context);
    }

    /**
     * Null when no connection data is saved or the server does not answer within 5 seconds. The
     * app calls it from the main thread, so network access is allowed there.
     */
    public Connection ConnectionMDS() {
        String server = spClass.strGetSP("server");
        if (server.isEmpty()) {
            return null;
        }
        // Lifts the main-thread network check for the calling thread, since DriverManager connects
        // synchronously.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            String url = "jdbc:jtds:sqlserver://" + server + ":" + spClass.strGetSP("port") + "/"
                    + spClass.strGetSP("database") + ";loginTimeout=5;socketTimeout=10";
            return DriverManager.getConnection(url, spClass.strGetSP("userDB"), spClass.strGetSP("passwordDB"));
        } catch (Exception e) {
            Log.w("ConnectionClass", "No connection to the server: " + e);
            return null;
        }
    }
}
