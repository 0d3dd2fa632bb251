/*
 * Stores a Realm-persisted triple of ints, usuario, finger and user_id, with no primary key and no
 * link to the other models beyond matching field values.
 */
package com.zallalio.checadorts.models;

import io.realm.RealmObject;

public class Fingers extends RealmObject {
    private int usuario;
    private int finger;
    private int user_id;

    public Fingers() {
    }

    /**
     * Builds an unmanaged object, which is stored only once it is copied into a Realm.
     */
    public Fingers(int usuario, int finger, int user_id) {
        this.usuario = usuario;
        this.finger = finger;
        this.user_id = user_id;
    }

    public int getUsuario() {
        return usuario;
    }

    public void setUsuario(int usuario) {
        this.usuario = usuario;
    }

    public int getFinger() {
        return finger;
    }

    public void setFinger(int finger) {
        this.finger = finger;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
}
