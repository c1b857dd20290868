package com.dorletec.mysql;

import java.util.List;

/**
 * One result row: the table it came from (when the driver tells) and its cells in column order.
 */
public class TableItem {

    public String tablename;
    List<TableColumn> columns;

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    public List<TableColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<TableColumn> columns) {
        this.columns = columns;
    }
}
