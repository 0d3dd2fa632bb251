/*
 * Defines a Realm-persisted record that pairs a usuario and user_id with six String fields:
 * nombre, imagen64, nombre_puesto, nombre_departamento, siguiente_movimiento and fecha_registro.
 * Values pass through getters and setters unchanged, with no checks on format, length or null, so
 * callers must enforce any required text shape before setting.
 */
package com.zallalio.checadorts.models;

import io.realm.RealmObject;

public class UserData extends RealmObject {
    private int usuario;
    private String nombre;
    private String imagen64;
    private String nombre_puesto;
    private String nombre_departamento;
    private String siguiente_movimiento;
    /**
     * fecha_registro is kept as a String, so Realm neither parses nor sorts it as a date, and any
     * ordering follows string comparison.
     */
    private String fecha_registro;
    private int user_id;

    /**
     * Realm requires this constructor to read stored rows; String fields start as null and the
     * ints as 0.
     */
    public UserData() {
    }

    public UserData(int usuario, String nombre, String imagen64, String nombre_puesto, String nombre_departamento, String siguiente_movimiento, String fecha_registro, int user_id) {
        this.usuario = usuario;
        this.nombre = nombre;
        this.imagen64 = imagen64;
        this.nombre_puesto = nombre_puesto;
        this.nombre_departamento = nombre_departamento;
        this.siguiente_movimiento = siguiente_movimiento;
        this.fecha_registro = fecha_registro;
        this.user_id = user_id;
    }

    public int getUsuario() {
        return usuario;
    }

    public void setUsuario(int usuario) {
        this.usuario = usuario;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getImagen64() {
        return imagen64;
    }

    public void setImagen64(String imagen64) {
        this.imagen64 = imagen64;
    }

    public String getNombre_puesto() {
        return nombre_puesto;
    }

    public void setNombre_puesto(String nombre_puesto) {
        this.nombre_puesto = nombre_puesto;
    }

    public String getNombre_departamento() {
        return nombre_departamento;
    }

    public void setNombre_departamento(String nombre_departamento) {
        this.nombre_departamento = nombre_departamento;
    }

    public String getSiguiente_movimiento() {
        return siguiente_movimiento;
    }

    /**
     * Calling this or any other setter on an object already managed by Realm must happen inside a
     * write transaction.
     */
    public void setSiguiente_movimiento(String siguiente_movimiento) {
        this.siguiente_movimiento = siguiente_movimiento;
    }

    public String getFecha_registro() {
        return fecha_registro;
    }

    public void setFecha_registro(String fecha_registro) {
        this.fecha_registro = fecha_registro;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
}
