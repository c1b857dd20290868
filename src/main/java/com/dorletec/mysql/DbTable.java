package com.dorletec.mysql;

/**
 * One table name of a connected database.
 */
public class DbTable {

    String tablename;

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }
}
