package com.dorletec.mysql;

import java.util.List;

/**
 * Oracle connections (jdbc:oracle:thin:@host:port:SID). The JDBC work is DBUtil's; this class only makes
 * sure the Oracle driver is loaded first.
 */
public class OracleDBUtil {

    private static String driverClass = "oracle.jdbc.OracleDriver";

    static {
        try {
            // 注册驱动
            Class.forName(driverClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String testConnection(String url, String user, String password) {
        return DBUtil.testConnection(url, user, password);
    }

    public static List<DbTable> getTables(String url, String user, String password) {
        return DBUtil.getTables(url, user, password);
    }

    public static List<TableItem> selectSql(String url, String user, String password, String sql) {
        return DBUtil.selectSql(url, user, password, sql);
    }

    public static String updateSql(String url, String user, String password, String sql) {
        return DBUtil.updateSql(url, user, password, sql);
    }
}
