/*
 * Static MySQL helpers over plain JDBC. A static initializer loads the driver class once. Each
 * method then opens its own connection from the given url, user and password, runs one query or
 * metadata lookup, and maps the result into TableItem and TableColumn lists or DbTable entries.
 * Connections are closed by try-with-resources. SQL errors are printed and rethrown as
 * RuntimeException, except in testConnection, which returns a status string. No method keeps a
 * connection between calls, and every call does network I/O, so DBEditDialog calls testConnection
 * off the main thread.
 */
package com.dorletec.mysql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DBUtil {

    private static String driverClass = "com.mysql.jdbc.Driver";

    private static String sqlserverdriverClass = "com.mysql.jdbc.Driver";
    String connString = "jdbc:jtds:sqlserver://hostname:port/databaseName;user=username;password=password";
    static {
        // A load failure is only printed, so it shows up later as an SQLException from
        // DriverManager when no registered driver accepts the URL.
        try {
            // 注册驱动
            Class.forName(driverClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取一个数据连接
    public static Connection getConnection(String url,String user,String password){
        // Any failure is wrapped in a RuntimeException. On success the caller owns the returned
        // connection and must close it.
        try {
            // 返回连接
            return DriverManager.getConnection(url, user, password);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }



    /**
     * Sends SET NAMES 'utf8' so the session character set is UTF-8 whatever characterEncoding the
     * URL asked for. An SQLException here is ignored, so the query that follows still runs.
     */
    private static void setConnectionUtf8(Connection connection) {
        try {
            Statement statement = connection.createStatement();
            statement.execute("SET NAMES 'utf8'");
            statement.close();
        } catch (SQLException e) {
        }
    }



    /**
     * offset is a 1-based page number, not a row offset. With limit 20 and offset 3, the SQL skips
     * (3-1)*20 = 40 rows and returns rows 41 to 60. An offset of 0 gives a negative OFFSET, which
     * MySQL rejects, and the method then throws a RuntimeException. Backticks in the table name
     * are doubled, so a`b becomes `a``b`.
     */
    public static List<TableItem> getTableItems(String url,String user,String password,String tableName,int limit,int offset) {
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            // Set "SET NAMES 'utf8'" for UTF-8 encoding
            setConnectionUtf8(connection);

            // Execute the SQL query with LIMIT and OFFSET; the table name is quoted as an identifier
            String sql = "SELECT * FROM `" + tableName.replace("`", "``") + "` LIMIT " + limit + " OFFSET " + (offset - 1) * limit;
            System.out.println("sql="+sql);
            Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(sql);

            // Get metadata
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();
            ArrayList<String> columnNames = new ArrayList<>();
            // JDBC column indexes start at 1. The names are read once and reused for every row, so
            // list index i-1 matches column i.
            for (int i = 1; i <= columnCount; i++) {
                columnNames.add(metaData.getColumnName(i));
            }
            // Extract row data
            List<TableItem> tableItems = new ArrayList<>();
            while (resultSet.next()) {
                TableItem item = new TableItem();
                List<TableColumn> items = new ArrayList<>();
                for (int i = 1; i <= columnCount; i++) {
                    TableColumn tableColumn = new TableColumn();
                    tableColumn.setColumnname(columnNames.get(i - 1));
                    // getString returns null for SQL NULL, so a column's content can be null.
                    tableColumn.setContent(resultSet.getString(i));
                    items.add(tableColumn);
                }
                item.setColumns(items);
                tableItems.add(item);
            }

            connection.close();
            return tableItems;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }catch (Exception e) {
            throw new RuntimeException(e);
        }

    }





    /**
     * Runs any query text as given and returns every row, in the same shape as getTableItems, plus
     * a table name. A statement that returns no result set, such as an UPDATE, makes executeQuery
     * throw, which ends in a RuntimeException. An empty result gives an empty list.
     */
    public static List<TableItem> selectSql(String url,String user,String password,String sql) {
        List<TableItem> tableItems = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            // Set "SET NAMES 'utf8'" for UTF-8 encoding
            setConnectionUtf8(connection);

            // Execute the SQL query
            Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(sql);

            // Get metadata
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();

            // Extracting table name
            String tableName = "";
            // The table name comes only from the first column. For a join, each row is tagged with
            // the first column's table, and for a computed column the driver may report an empty
            // name.
            if (columnCount > 0) {
                tableName = metaData.getTableName(1);
                System.out.println("tablename=="+tableName);
            }

            ArrayList<String> columnNames = new ArrayList<>();
            for (int i = 1; i <= columnCount; i++) {
                columnNames.add(metaData.getColumnName(i));
            }
            // Extract row data
            while (resultSet.next()) {
                TableItem item = new TableItem();
                List<TableColumn> items = new ArrayList<>();
                for (int i = 1; i <= columnCount; i++) {
                    TableColumn tableColumn = new TableColumn();
                    tableColumn.setColumnname(columnNames.get(i - 1));
                    tableColumn.setContent(resultSet.getString(i));
                    items.add(tableColumn);
                }
                item.setColumns(items);
                item.setTablename(tableName);
                tableItems.add(item);
            }

            connection.close();
            return tableItems;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }



    /**
     * Uses executeUpdate for INSERT, UPDATE, DELETE or DDL text and returns a message with the
     * affected row count. Statements such as CREATE TABLE report 0. No SET NAMES is sent here, so
     * only the URL's characterEncoding applies.
     */
    public static String updateSql(String url,String user,String password,String sql) {
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            System.out.println("sql="+sql);
            Statement statement = connection.createStatement();
            int rowsAffected = statement.executeUpdate(sql);

            System.out.println("rowsAffected row== " + rowsAffected);

            connection.close();
            return "执行成功!受影响的行数: "+rowsAffected;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }




    /**
     * tableName is passed as a JDBC name pattern, so '_' and '%' in it act as wildcards and can
     * match more tables. Each matching metadata row gives one TableColumn with its name and SQL
     * type name. An unknown table gives an empty list.
     */
    public static List<TableColumn> getTableColumns(String url,String user,String password,String tableName) {
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            setConnectionUtf8(connection);
            DatabaseMetaData metaData = connection.getMetaData();
            ResultSet resultSet = metaData.getColumns(null, null, tableName, null);
            List<TableColumn> allcolumns = new ArrayList<>();
            System.out.println("Columns in table " + tableName + ":");
            while (resultSet.next()) {
                TableColumn item = new TableColumn();
                String columnName = resultSet.getString("COLUMN_NAME");
                String columnType = resultSet.getString("TYPE_NAME");
                item.setColumnname(columnName);
                item.setDatatype(columnType);
                allcolumns.add(item);
            }
            connection.close();
            return allcolumns;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }





    // Method to get all table names in the database
    public static List<DbTable> getTables(String url,String user,String password) {
        // The "%" pattern matches every name, and the type filter "TABLE" leaves out views and
        // system tables. Only the name is filled into each DbTable.
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            List<DbTable> allTables = new ArrayList<>();
            setConnectionUtf8(connection);
            DatabaseMetaData metaData = connection.getMetaData();
            ResultSet resultSet = metaData.getTables(null, null, "%", new String[]{"TABLE"});

            while (resultSet.next()) {
                String tableName = resultSet.getString("TABLE_NAME");
                System.out.println("Table Name: " + tableName);
                DbTable dbTable = new DbTable();
                dbTable.setTablename(tableName);
                allTables.add(dbTable);
            }

            resultSet.close();
            connection.close();
            return allTables;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }






    /**
     * Only opens and closes a connection. It returns "1" on success, or the exception's message on
     * failure, which can be null. Because every Exception is caught, this method never throws.
     */
    public static String testConnection(String url,String user,String password) {
        try {
            Connection connection = DriverManager.getConnection(url, user, password);
            connection.close();
            return "1";
        } catch (Exception e) {
            System.out.println("e=="+e.getMessage());
            e.printStackTrace();
            return e.getMessage();
        }
    }

}
