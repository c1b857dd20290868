// Stands in for a Microsoft SQL Server reached through jTDS (jdbc:jtds:sqlserver://...), which can't
// be had on this machine: a java.sql.Driver that takes those URLs and hands the connection on to an
// H2 in-memory database in MSSQLServer mode, one database per databaseName, kept while the process
// runs; names keep their case and match case-insensitively, as on SQL Server. User and password
// are checked against the ones the first connection to that database used (a wrong password is
// refused, as the server would).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServerStandIn implements Driver {
    private static final Pattern URL = Pattern.compile(
            "jdbc:jtds:sqlserver://[^/;:]+(?::\\d+)?(?:/([^;]*))?((?:;[^;]*)*)", Pattern.CASE_INSENSITIVE);
    private static boolean registered;

    /** Registers the stand-in (once) ahead of jTDS's own driver, which DriverManager would ask first. */
    public static synchronized void register() {
        if (registered) return;
        try {
            Class.forName("org.h2.Driver");
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            List<Driver> others = new ArrayList<>();
            for (Driver d : Collections.list(DriverManager.getDrivers())) {
                if (d.getClass().getName().startsWith("net.sourceforge.jtds")) others.add(d);
            }
            for (Driver d : others) DriverManager.deregisterDriver(d);
            DriverManager.registerDriver(new SqlServerStandIn());
            for (Driver d : others) DriverManager.registerDriver(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        registered = true;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && URL.matcher(url).matches();
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        Matcher m = URL.matcher(url);
        m.matches();
        String name = m.group(1);
        String user = info.getProperty("user");
        String password = info.getProperty("password");
        for (String part : m.group(2).split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            String key = part.substring(0, eq).trim().toLowerCase();
            String value = part.substring(eq + 1).trim();
            if (key.equals("databasename")) name = value;
            else if (key.equals("user")) user = value;
            else if (key.equals("password")) password = value;
        }
        if (name == null || name.isEmpty()) name = "master";
        Properties h2 = new Properties();
        h2.setProperty("user", user == null ? "" : user);
        h2.setProperty("password", password == null ? "" : password);
        try {
            return userTablesOnly(DriverManager.getConnection("jdbc:h2:mem:" + name
                    + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE", h2));
        } catch (SQLException e) {
            throw new SQLException("Login failed for user '" + user + "'.", "28000", 18456, e);
        }
    }

    /**
     * H2 lists its INFORMATION_SCHEMA views as tables too; a database on the server lists only its
     * own tables, so getTables without a schema looks in the connection's schema.
     */
    private static Connection userTablesOnly(final Connection h2) {
        return (Connection) proxy(Connection.class, h2, (real, method, args) -> {
            if (method.getName().equals("getMetaData")) {
                final DatabaseMetaData meta = h2.getMetaData();
                return proxy(DatabaseMetaData.class, meta, (m, metaMethod, metaArgs) -> {
                    if (metaMethod.getName().equals("getTables") && metaArgs[1] == null) {
                        metaArgs[1] = h2.getSchema();
                    }
                    return metaMethod.invoke(m, metaArgs);
                });
            }
            return method.invoke(real, args);
        });
    }

    private interface Call {
        Object invoke(Object real, Method method, Object[] args) throws Exception;
    }

    private static Object proxy(Class<?> type, final Object real, final Call call) {
        return Proxy.newProxyInstance(SqlServerStandIn.class.getClassLoader(), new Class<?>[]{type},
                (p, method, args) -> {
                    try {
                        return call.invoke(real, method, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
