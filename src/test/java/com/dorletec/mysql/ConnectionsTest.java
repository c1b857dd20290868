/*
 * Each test begins with an empty Realm connection store and a freshly set-up MainActivity. The
 * MariaDB and PostgreSQL databases are built once for the class, while the SQL Server tables are
 * rebuilt before every test. Helpers fill the connection dialog by view id and click its buttons.
 * They then poll the main looper with AppUi.waitFor, because connecting, testing and listing
 * tables finish in background work that posts back. Results are read from the menu and data
 * ListView adapters, from the latest dialog or toast Robolectric recorded, and from RealmHelper's
 * stored DbModel list. The last two tests call RealmHelper directly, with no database traffic.
 */
package com.dorletec.mysql;

import static com.dorletec.mysql.AppUi.click;
import static com.dorletec.mysql.AppUi.idle;
import static com.dorletec.mysql.AppUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SqlServerStandIn;

/**
 * Adding, testing, editing, deleting and opening connections through the dialogs and the 数据库
 * page, against MariaDB, PostgreSQL and the SQL Server stand-in; then the Realm rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    /**
     * Credentials of the MariaDB user created in createDatabases and used by every MySQL
     * connection test.
     */
    private static final String MY_USER = "dlt_conn_user", MY_PASS = "Pw-conn1";
    /**
     * jTDS URL prefix with the database name appended. The SQL Server tests expect the stored URL
     * to equal exactly this prefix plus the name, with no extra parameters.
     */
    private static final String MS_URL = "jdbc:jtds:sqlserver://127.0.0.1:1433;databaseName=";

    /**
     * Rebuilt in startApp and, in one test, again mid-test to restart the app; stopApp tears down
     * whichever controller is current.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** A MariaDB user with a password and two databases it owns; a PostgreSQL table in test. */
    @BeforeClass
    public static void createDatabases() throws Exception {
        // Loads both JDBC drivers so DriverManager can resolve the mysql and postgresql URLs
        // below.
        Class.forName("com.mysql.jdbc.Driver");
        Class.forName("org.postgresql.Driver");
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "root", "");
             Statement s = c.createStatement()) {
            // Dropped and recreated so each run starts from empty databases. dlt_conn2 exists for
            // the edit test, which renames a connection to it and waits for its table dlt_other.
            for (String db : new String[]{"dlt_conn", "dlt_conn2"}) {
                s.execute("DROP DATABASE IF EXISTS " + db);
                s.execute("CREATE DATABASE " + db);
            }
            s.execute("CREATE TABLE dlt_conn.dlt_items (id INT PRIMARY KEY, name VARCHAR(20))");
            s.execute("CREATE TABLE dlt_conn2.dlt_other (id INT)");
            // Dropped first because CREATE USER fails when the user survives from an earlier run;
            // it is then granted exactly the two test databases.
            s.execute("DROP USER IF EXISTS '" + MY_USER + "'@'%'");
            s.execute("CREATE USER '" + MY_USER + "'@'%' IDENTIFIED BY '" + MY_PASS + "'");
            s.execute("GRANT ALL ON dlt_conn.* TO '" + MY_USER + "'@'%'");
            s.execute("GRANT ALL ON dlt_conn2.* TO '" + MY_USER + "'@'%'");
        }
        // The PostgreSQL table lives in the existing test database, whose tables the postgresql
        // test waits for.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "x");
             Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS dlt_pg_items");
            s.execute("CREATE TABLE dlt_pg_items (id INT PRIMARY KEY, name TEXT)");
        }
    }

    @Before
    public void startApp() throws Exception {
        // Runs before every test, ahead of the jTDS connections that follow.
        SqlServerStandIn.register();
        // Each SQL Server database gets a table named after it, so the edit test can tell dlt_ms
        // from dlt_ms2 by the table it waits for.
        for (String db : new String[]{"dlt_ms", "dlt_ms2"}) {
            try (Connection c = DriverManager.getConnection(MS_URL + db, "sa", "Ms-pass1");
                 Statement s = c.createStatement()) {
                s.execute("DROP TABLE IF EXISTS " + db + "_items");
                s.execute("CREATE TABLE " + db + "_items (id INT PRIMARY KEY, name NVARCHAR(20))");
            }
        }
        // Clears saved connections before the activity starts, so the menu list shows only the
        // built-in 本地练习库 row. The RealmHelper-only tests also rely on this empty start, e.g.
        // getMaxId returning 1.
        RealmHelper.getInstance().deleteAllDbModel();
        // setup() runs create, start and resume; idle() then drains what they posted to the main
        // looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Unregisters MainActivity's receivers from the process-wide LocalBroadcastManager. */
    @After
    public void stopApp() {
        // JUnit runs this after failing tests too, so a broken test leaves no receivers registered
        // for the next one.
        controller.pause().stop().destroy();
    }

    /**
     * Hands a RoboMenuItem straight to onOptionsItemSelected, so no menu needs inflating. The
     * dialog returned is whatever Robolectric recorded last.
     */
    private Dialog openFromMenu(int menuId) {
        activity.onOptionsItemSelected(new RoboMenuItem(menuId));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void fill(Dialog d, String... values) {
        // Values must come as name, host, port, user, password; fewer than five values throws
        // ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.et_name, R.id.et_ip, R.id.et_port, R.id.et_user, R.id.et_password};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) d.findViewById(ids[i])).setText(values[i]);
        }
    }

    private ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    private List<String> connections() {
        List<String> names = new ArrayList<>();
        ListAdapter a = list(R.id.menuListView).getAdapter();
        // Row 0 is the built-in 本地练习库 entry, so an empty store yields a one-element list.
        for (int i = 0; i < a.getCount(); i++) names.add(((DbModel) a.getItem(i)).getDbname());
        return names;
    }

    private List<String> tables() {
        List<String> names = new ArrayList<>();
        ListAdapter a = list(R.id.dataListView).getAdapter();
        // A data list with no adapter yet counts as having no tables.
        for (int i = 0; a != null && i < a.getCount(); i++) names.add(((DbTable) a.getItem(i)).getTablename());
        return names;
    }

    private void waitForTables(final String table) throws InterruptedException {
        waitFor("table " + table, () -> tables().contains(table));
    }

    /**
     * Returns null when no alert exists or the latest one was dismissed, so waits keep polling
     * until a fresh message shows.
     */
    private static String latestMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Fills the dialog, 测试 (success dialog), then 连接 (saved, listed and its tables shown). */
    private void testAndSave(Dialog d, String table, String... values) throws InterruptedException {
        fill(d, values);
        click(d, R.id.btn_test);
        waitFor("测试连接成功", () -> "测试连接成功！".equals(latestMessage()));
        // Dismisses the success alert before 连接 is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(d, R.id.btn_connect);
        // Saving finishes in the background, so the toast is polled rather than asserted right
        // after the click.
        waitFor("新建成功", () -> ShadowToast.showedToast("新建成功！"));
        // The add dialog closes itself once the connection is saved.
        assertTrue(!d.isShowing());
        waitForTables(table);
        // The new connection is listed after the built-in one, under its database name, values[0].
        assertEquals(Arrays.asList("本地练习库", values[0]), connections());
    }

    /** Adds dlt_conn through 连接, first clicking each of the given controls (charset, reconnect). */
    private void addMysql(int... clicked) throws InterruptedException {
        Dialog d = openFromMenu(R.id.menu_mysql);
        fill(d, "dlt_conn", "127.0.0.1", "3306", MY_USER, MY_PASS);
        // Each listed id is clicked once, e.g. rb_gbk and cb_autoconnect, which the edit test
        // later expects to find checked.
        for (int id : clicked) click(d, id);
        // Unlike testAndSave, there is no 测试 step and no toast wait: the tables appearing is the
        // sign the save finished.
        click(d, R.id.btn_connect);
        waitForTables("dlt_items");
    }

    /** Long-presses a connection row and picks the context menu entry with that title. */
    private void longPressAndPick(int row, String title) {
        ListView menu = list(R.id.menuListView);
        // Kept so the assertion proves the long-press opened a new context menu, rather than
        // matching an older dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        menu.showContextMenuForChild(menu.getChildAt(row));
        idle();
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(before, contextMenu);
        ListView items = contextMenu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by their shown title, not by position.
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(items).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the context menu");
    }

    @Test
    public void mysqlConnectionIsTestedSavedAndListedWithItsTables() throws Exception {
        testAndSave(openFromMenu(R.id.menu_mysql), "dlt_items", "dlt_conn", "127.0.0.1", "3306", MY_USER, MY_PASS);
        DbModel saved = RealmHelper.getInstance().getDbModelList().get(0);
        // The MySQL URL holds the database name followed by query parameters that include
        // useSSL=true; the edit test checks the full string.
        assertEquals("mysql", saved.getDatabasetype());
        assertTrue(saved.getUrl(), saved.getUrl().startsWith("jdbc:mysql://127.0.0.1:3306/dlt_conn?"));
        assertTrue(saved.getUrl(), saved.getUrl().contains("useSSL=true"));
    }

    @Test
    public void postgresqlConnectionIsTestedSavedAndListedWithItsTables() throws Exception {
        testAndSave(openFromMenu(R.id.menu_postgresql), "dlt_pg_items", "test", "127.0.0.1", "5432", "postgres", "any");
        assertEquals("postgresql", RealmHelper.getInstance().getDbModelList().get(0).getDatabasetype());
    }

    @Test
    public void sqlServerConnectionIsTestedSavedAndListedWithItsTables() throws Exception {
        testAndSave(openFromMenu(R.id.menu_sqlserver), "dlt_ms_items", "dlt_ms", "127.0.0.1", "1433", "sa", "Ms-pass1");
        assertEquals(MS_URL + "dlt_ms", RealmHelper.getInstance().getDbModelList().get(0).getUrl());
    }

    @Test
    public void wrongPasswordFailsAndSavesNothing() throws Exception {
        Dialog d = openFromMenu(R.id.menu_mysql);
        fill(d, "dlt_conn", "127.0.0.1", "3306", MY_USER, "wrong");
        click(d, R.id.btn_connect);
        // The failure text begins with 错误代码： followed by the driver's message, here MariaDB's
        // Access denied.
        waitFor("连接失败", () -> latestMessage() != null && latestMessage().startsWith("错误代码："));
        assertEquals("连接失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(latestMessage(), latestMessage().contains("Access denied"));
        // A failed connect leaves the add dialog open for correction.
        assertTrue(d.isShowing());
        // Nothing was listed or stored.
        assertEquals(Arrays.asList("本地练习库"), connections());
        assertEquals(0, RealmHelper.getInstance().getDbModelList().size());

        // The SQL Server failure shows in the same kind of alert, with the server's Login failed
        // text.
        Dialog ms = openFromMenu(R.id.menu_sqlserver);
        fill(ms, "dlt_ms", "127.0.0.1", "1433", "sa", "wrong");
        click(ms, R.id.btn_connect);
        waitFor("SQL Server 连接失败", () -> latestMessage() != null && latestMessage().contains("Login failed"));
        assertEquals(0, RealmHelper.getInstance().getDbModelList().size());
    }

    @Test
    public void anEmptyFieldIsNamedInAToast() {
        Dialog d = openFromMenu(R.id.menu_mysql);
        // With every field empty, the toast names the first field checked, the database name.
        click(d, R.id.btn_connect);
        assertEquals("数据库名不能为空", ShadowToast.getTextOfLatestToast());
        // Only the password is empty here, and 测试 checks it the same way 连接 does.
        fill(d, "dlt_conn", "127.0.0.1", "3306", MY_USER, "");
        click(d, R.id.btn_test);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        Dialog pg = openFromMenu(R.id.menu_postgresql);
        // Empty port in the PostgreSQL dialog. Validation stops before any network work, so the
        // toast is asserted without waiting.
        fill(pg, "test", "127.0.0.1", "", "postgres", "x");
        click(pg, R.id.btn_connect);
        assertEquals("端口不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, RealmHelper.getInstance().getDbModelList().size());
    }

    @Test
    public void mysqlConnectionIsEditedInPlaceKeepingItsCharsetAndReconnect() throws Exception {
        // The gbk charset and reconnect are chosen at creation, so the edit dialog can be checked
        // for keeping them.
        addMysql(R.id.rb_gbk, R.id.cb_autoconnect);
        // Row 1 is the new connection; row 0 is the built-in one.
        longPressAndPick(1, "编辑");
        Dialog edit = ShadowDialog.getLatestDialog();
        // A MySQL connection opens DBEditDialog, prefilled with the saved password and options.
        assertTrue(edit instanceof DBEditDialog);
        assertEquals(MY_PASS, ((EditText) edit.findViewById(R.id.et_password)).getText().toString());
        assertTrue(((CompoundButton) edit.findViewById(R.id.rb_gbk)).isChecked());
        assertTrue(((CompoundButton) edit.findViewById(R.id.cb_autoconnect)).isChecked());
        ((EditText) edit.findViewById(R.id.et_name)).setText("dlt_conn2");
        click(edit, R.id.btn_connect);
        waitForTables("dlt_other");
        assertEquals(Arrays.asList("本地练习库", "dlt_conn2"), connections());
        List<DbModel> stored = RealmHelper.getInstance().getDbModelList();
        // Editing replaces the stored entry instead of adding one. The rebuilt URL appends
        // autoReconnect and characterEncoding after the TLS parameters, and both options are also
        // kept as separate fields.
        assertEquals(1, stored.size());
        assertEquals("jdbc:mysql://127.0.0.1:3306/dlt_conn2?useSSL=true&verifyServerCertificate=false"
                + "&enabledTLSProtocols=TLSv1.2,TLSv1.3&autoReconnect=true&characterEncoding=gbk",
                stored.get(0).getUrl());
        assertEquals("gbk", stored.get(0).getCharacterEncoding());
        assertEquals("true", stored.get(0).getAutoReconnect());
    }

    @Test
    public void sqlServerConnectionIsEditedInPlace() throws Exception {
        Dialog d = openFromMenu(R.id.menu_sqlserver);
        fill(d, "dlt_ms", "127.0.0.1", "1433", "sa", "Ms-pass1");
        click(d, R.id.btn_connect);
        waitForTables("dlt_ms_items");
        longPressAndPick(1, "编辑");
        Dialog edit = ShadowDialog.getLatestDialog();
        // SQL Server connections open their own edit dialog class.
        assertTrue(edit instanceof SQLServerDBEditDialog);
        ((EditText) edit.findViewById(R.id.et_name)).setText("dlt_ms2");
        click(edit, R.id.btn_connect);
        waitForTables("dlt_ms2_items");
        assertEquals(Arrays.asList("本地练习库", "dlt_ms2"), connections());
        // The edited URL still has no parameters after the new database name.
        assertEquals(MS_URL + "dlt_ms2", RealmHelper.getInstance().getDbModelList().get(0).getUrl());
    }

    @Test
    public void connectionIsDeletedButNotThePracticeDatabase() throws Exception {
        addMysql();
        // Long-pressing row 0, the practice database, opens no context menu: the latest dialog is
        // still the one from before.
        Dialog before = ShadowDialog.getLatestDialog();
        ListView menu = list(R.id.menuListView);
        menu.showContextMenuForChild(menu.getChildAt(0));
        idle();
        assertSame(before, ShadowDialog.getLatestDialog());

        // Deleting the added connection also empties the data list, which was showing its tables.
        longPressAndPick(1, "删除");
        assertEquals(Arrays.asList("本地练习库"), connections());
        assertEquals(0, tables().size());
        assertEquals(0, RealmHelper.getInstance().getDbModelList().size());
    }

    @Test
    public void passwordPromptOpensTablesOnlyForTheRightPassword() throws Exception {
        addMysql();
        // Choosing rb_need in settings makes opening a saved connection ask for its password.
        Dialog settings = openFromMenu(R.id.menu_setting);
        click(settings, R.id.rb_need);
        click(settings, R.id.btn_connect);
        // Row 0 opens with no prompt and fills the data list with the practice tables, which are
        // kept to compare against after the wrong password.
        shadowOf(list(R.id.menuListView)).performItemClick(0);
        waitFor("practice tables", () -> !tables().isEmpty() && !tables().contains("dlt_items"));
        List<String> practice = tables();

        for (String typed : new String[]{"wrong", MY_PASS}) {
            shadowOf(list(R.id.menuListView)).performItemClick(1);
            idle();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            // The prompt's view is a LinearLayout whose second child is the password field.
            LinearLayout form = (LinearLayout) shadowOf(prompt).getView();
            ((EditText) form.getChildAt(1)).setText(typed);
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // A wrong password leaves the practice tables in place, and tapping one still opens
            // the editor with sqltype sqlite.
            if (typed.equals("wrong")) {
                assertEquals("密码跟新建连接时输入的密码不匹配！", ShadowToast.getTextOfLatestToast());
                assertEquals(practice, tables());
                shadowOf(list(R.id.dataListView)).performItemClick(0);
                assertEquals("sqlite", shadowOf(activity).getNextStartedActivity().getStringExtra("sqltype"));
            }
        }
        // The loop's second pass enters the right password, which loads dlt_items.
        waitForTables("dlt_items");
    }

    @Test
    public void savedConnectionsAreListedWhenTheAppStartsAgainAndAFailedOpenEmptiesTheTables() throws Exception {
        addMysql();
        DbModel stale = RealmHelper.getInstance().getDbModelList().get(0);
        // getMaxId is one above the highest stored id, so the copy is stored as a second entry
        // instead of clashing with the first.
        stale.setId(RealmHelper.getInstance().getMaxId());
        stale.setDbname("dlt_stale");
        // The changed password makes opening this entry fail with Access denied.
        stale.setPassword("changed since");
        RealmHelper.getInstance().insertDbModel(stale);
        // Tearing down and rebuilding the activity shows both stored entries are read back at
        // startup, in stored order.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        assertEquals(Arrays.asList("本地练习库", "dlt_conn", "dlt_stale"), connections());
        // No connection is opened at startup.
        assertEquals(0, tables().size());
        shadowOf(list(R.id.menuListView)).performItemClick(1);
        waitForTables("dlt_items");

        shadowOf(list(R.id.menuListView)).performItemClick(2);
        // The data list is emptied at the click, before the failing connection attempt ends.
        assertEquals(0, list(R.id.dataListView).getCount());
        waitFor("连接失败", () -> latestMessage() != null && latestMessage().contains("Access denied"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Dismissing the failure alert keeps the data list empty instead of restoring the earlier
        // tables.
        assertEquals(0, tables().size());
        assertEquals(0, list(R.id.dataListView).getCount());
    }

    /**
     * A DbModel with only an id and a name, which is enough for the RealmHelper checks.
     */
    private static DbModel model(int id, String name) {
        DbModel m = new DbModel();
        m.setId(id);
        m.setDbname(name);
        return m;
    }

    @Test
    public void primaryKeyIsUniqueUpdateReplacesAndListsAreCopies() {
        RealmHelper realm = RealmHelper.getInstance();
        realm.insertDbModel(model(1, "a"));
        // A second insert with an existing id throws. updateDbModel instead overwrites id 1 and
        // adds id 2 as new.
        assertThrows(RuntimeException.class, () -> realm.insertDbModel(model(1, "b")));
        realm.updateDbModel(model(1, "c"));
        realm.updateDbModel(model(2, "d"));
        List<DbModel> list = realm.getDbModelList();
        assertEquals(2, list.size());
        assertEquals("c", list.get(0).getDbname());
        // Changing a returned object does not change what the store returns next, so
        // getDbModelList hands out copies.
        list.get(0).setDbname("changed");
        assertEquals("c", realm.getDbModelList().get(0).getDbname());
    }

    @Test
    public void maxIdIsOneAboveTheHighestStoredId() {
        RealmHelper realm = RealmHelper.getInstance();
        // An empty store gives 1. After ids 1, 7 and 4 the highest is 7, giving 8. Deleting 7
        // leaves 4 as the highest, giving 5, and deleting the absent 7 again throws nothing.
        assertEquals(1, realm.getMaxId());
        for (int id : new int[]{1, 7, 4}) realm.insertDbModel(model(id, "m" + id));
        assertEquals(8, realm.getMaxId());
        realm.deleteDbModel(7);
        realm.deleteDbModel(7);
        assertEquals(5, realm.getMaxId());
    }
}
