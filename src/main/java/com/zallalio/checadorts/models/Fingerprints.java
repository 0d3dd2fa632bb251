/*
 * Defines a Realm-persisted record holding an int usuario, a byte array plantilla64, an
 * upload_server flag, an int dedo and an int user_id, all read and written only through plain
 * getters and setters. No field is a primary key, so Realm stores duplicate records side by side.
 */
package com.zallalio.checadorts.models;

import io.realm.RealmObject;

public class Fingerprints extends RealmObject {
    private int usuario;
    private byte[] plantilla64;
    private boolean upload_server;
    private int dedo;
    private int user_id;

    /**
     * Realm needs this no-argument constructor to build instances when reading; fields then start
     * at 0, false and null.
     */
    public Fingerprints() {
    }

    public Fingerprints(int usuario, byte[] plantilla64, boolean upload_server, int dedo, int user_id) {
        this.usuario = usuario;
        this.plantilla64 = plantilla64;
        this.upload_server = upload_server;
        this.dedo = dedo;
        this.user_id = user_id;
    }

    public int getUsuario() {
        return usuario;
    }

    public void setUsuario(int usuario) {
        this.usuario = usuario;
    }

    public byte[] getPlantilla64() {
        return plantilla64;
    }

    public void setPlantilla64(byte[] plantilla64) {
        this.plantilla64 = plantilla64;
    }

    public boolean isUpload_server() {
        return upload_server;
    }

    public void setUpload_server(boolean upload_server) {
        this.upload_server = upload_server;
    }

    public int getDedo() {
        return dedo;
    }

    public void setDedo(int dedo) {
        this.dedo = dedo;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
}
