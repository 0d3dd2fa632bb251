/*
 * Plain holder that Gson fills by field name from the JSON answer; the port arrives as text and
 * stays text.
 */
package com.zallalio.checadorts.models;

/**
 * Answer of the company's web API: the SQL Server connection data (GET ts) or the latest version
 * of the app (GET versions/ts_ayudasvisuales). Fields the answer lacks stay null.
 */
public class WResponse {
    public String server;
    public String port;
    public String database;
    public String user;
    public String password;
    public String version;
}
