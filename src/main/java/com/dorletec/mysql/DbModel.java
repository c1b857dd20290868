/*
 * Holds one saved database connection as plain string fields behind getters and setters. No method
 * here checks or derives a value, so url is kept alongside ip, port and dbname and is never
 * rebuilt from them. MainActivity reads dbname, databasetype, user, password and url from it to
 * start the SQL screen.
 */
package com.dorletec.mysql;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

/**
 * One saved connection. Stored by Realm and Serializable, so it travels as the "DbModel" extra.
 */
public class DbModel extends RealmObject implements Serializable {

    /**
     * Realm primary key, so each stored connection needs its own id.
     */
    @PrimaryKey
    int id;

    String dbname;
    String ip;
    /**
     * Port is kept as text and is never parsed or range-checked in this class.
     */
    String port;
    String user;
    String password;
    String autoReconnect;
    String characterEncoding;
    String url;
    String databasetype;

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public DbModel() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDbname() {
        return dbname;
    }

    public void setDbname(String dbname) {
        this.dbname = dbname;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(String autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDatabasetype() {
        return databasetype;
    }

    public void setDatabasetype(String databasetype) {
        this.databasetype = databasetype;
    }
}
