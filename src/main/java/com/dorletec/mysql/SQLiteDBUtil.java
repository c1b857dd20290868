/*
 * Reads and writes the app's local SQLite database through the shared PracticeDbHelper instance,
 * and returns rows as TableItem lists of TableColumn name and value pairs. Callers pass raw SQL
 * text or names that are joined straight into it. Each cursor is closed in a finally block,
 * including when the read throws.
 */
package com.dorletec.mysql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SQLiteDBUtil {
    public static List<DbTable> getTables(Context dbContext){

        List<DbTable> dbTableList = new ArrayList<>();

        SQLiteDatabase db = PracticeDbHelper.getInstance(dbContext).getReadableDatabase();
        Cursor cursor = null;
        try {
            // sqlite_master lists schema objects; filtering on type and on the sqlite_ prefix
            // leaves out indexes, views and internal tables, and the rows come back sorted by
            // name.
            String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' ORDER BY name";
            cursor =  db.rawQuery(sql,null);
            while (cursor != null && cursor.moveToNext()) {
                DbTable table = new DbTable();
                table.setTablename(cursor.getString(0));
            dbTableList.add(table);
        }
        }finally {
            if (cursor != null) cursor.close();
        }
        return dbTableList;
    }

    public static List<TableItem> getTableItems(Context dbContext,String tablename,int pagesize,int pagenum){
        // Page numbers start at 1: pagesize 50 with pagenum 3 gives LIMIT 50 OFFSET 100, and
        // pagenum 1 gives OFFSET 0.
        String sql = "SELECT * FROM "+tablename+" LIMIT "+pagesize+" OFFSET "+(pagenum-1)*pagesize;
        return selectSql(dbContext,sql);
    }
    public static List<TableItem> selectSql(Context dbContext,String sql){
        List<TableItem> list = new ArrayList<>();
        SQLiteDatabase db = PracticeDbHelper.getInstance(dbContext).getReadableDatabase();
        Cursor cursor = null;
        try {
             cursor = db.rawQuery(sql,null);
             if (cursor == null) return  list;
            // The names are read once before the loop and matched to the values by column index.
            String[] columnNames = cursor.getColumnNames();
            while (cursor.moveToNext()){
                TableItem tableItem = new TableItem();
                List<TableColumn> columns = new ArrayList<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    TableColumn column = new TableColumn();
                    column.setColumnname(columnNames[i]);
                    // SQL NULL stays a Java null, so it can be told apart from an empty string. A
                    // blob, which getString can't read, shows as its bytes' text.
                    if (cursor.getType(i) == Cursor.FIELD_TYPE_NULL) column.setContent(null);
                    else if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) column.setContent(new String(cursor.getBlob(i)));
                    else  column.setContent(cursor.getString(i));
                    columns.add(column);
                }
                tableItem.setColumns(columns);
                list.add(tableItem);
            }
        }finally {
             if (cursor != null) cursor.close();
        }

        return  list;
    }
    /**
     * Returns either the fixed success message or the exception's message; the caller gets text
     * rather than a flag and can tell success only by comparing against that string.
     */
    public static String updateSql(Context dbContext,String sql){
        String res = "执行成功!";
        SQLiteDatabase db = PracticeDbHelper.getInstance(dbContext).getWritableDatabase();
        try {
            db.execSQL(sql);
        }catch (Exception e){
            res  = e.getMessage();
        }
        return res;
    }
    public static List<TableColumn> getTableColumns(Context dbContext,String table){
        List<TableColumn> columns = new ArrayList<>();
        SQLiteDatabase db = PracticeDbHelper.getInstance(dbContext).getReadableDatabase();
        Cursor cursor = null;
        try {
             cursor = db.rawQuery("PRAGMA table_info("+table+")",null);
            if (cursor == null) return  columns;
            while (cursor.moveToNext()){
                TableColumn column = new TableColumn();
                column.setColumnname(cursor.getString(cursor.getColumnIndex("name")));
                column.setDatatype(cursor.getString(cursor.getColumnIndex("type")));
                column.setContent(null);
                columns.add(column);
            }
        }finally {
            if (cursor != null) cursor.close();
        }
        return columns;
    }
}
