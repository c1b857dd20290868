package com.dorletec.mysql;

/**
 * One cell of a result row: its column name, its text (null for SQL NULL) and, from table
 * metadata, the column's type.
 */
public class TableColumn {

    String columnname;
    String content;
    String datatype;

    public String getColumnname() {
        return columnname;
    }

    public void setColumnname(String columnname) {
        this.columnname = columnname;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }
}
