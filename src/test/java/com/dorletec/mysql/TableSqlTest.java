package com.dorletec.mysql;

import static com.dorletec.mysql.AppUi.clickMenu;
import static com.dorletec.mysql.AppUi.idle;
import static com.dorletec.mysql.AppUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.WebApiStandIn;

/**
 * Opening a table (practice SQLite and MariaDB), its cells and row menu, the SQL templates,
 * running SQL (free on the practice tables, behind login and expiry on a server) and export.
 */
@RunWith(RobolectricTestRunner.class)
public class TableSqlTest {

    /**
     * These names serve twice: root uses them to create the database and the user, and every test
     * connects with them through URL.
     */
    private static final String DB = "backend_tables";
    private static final String USER = "tables_user";
    private static final String PASS = "Tables#Pass1";
    /** The URL BossDialog builds for these fields. */
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/" + DB
            + "?useUnicode=true&useSSL=true&verifyServerCertificate=false&enabledTLSProtocols=TLSv1.2,TLSv1.3"
            + "&autoReconnect=false&characterEncoding=utf8";

    /**
     * Runs once before all tests. The IF NOT EXISTS clauses let repeated runs against the same
     * server succeed.
     */
    @BeforeClass
    public static void createDatabaseAndUser() throws Exception {
        WebApiStandIn.start();
        // Loads the com.mysql.jdbc.Driver class so that DriverManager can resolve jdbc:mysql URLs.
        Class.forName("com.mysql.jdbc.Driver");
        // Connects as root with no database in the URL, because the test database may not exist
        // yet.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "root", "");
             Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS " + DB + " CHARACTER SET utf8mb4");
            s.execute("CREATE USER IF NOT EXISTS '" + USER + "'@'%' IDENTIFIED BY '" + PASS + "'");
            // The grant covers every table of DB, so the user can drop and recreate items in
            // resetTable.
            s.execute("GRANT ALL ON " + DB + ".* TO '" + USER + "'@'%'");
        }
    }

    /** A fresh table items(id, name, note): three rows, one note NULL, one name with a quote. */
    @Before
    public void resetTable() throws Exception {
        // Connects as the test user, through the same URL the activities receive as an extra.
        try (Connection c = DriverManager.getConnection(URL, USER, PASS); Statement s = c.createStatement()) {
            // Dropping and recreating gives each test exactly ids 1 to 3, whatever an earlier test
            // updated, such as the O'Neil rename.
            s.execute("DROP TABLE IF EXISTS items");
            // utf8mb4 is needed to store the Chinese names.
            s.execute("CREATE TABLE items (id INT PRIMARY KEY, name VARCHAR(50), note VARCHAR(200)) CHARACTER SET utf8mb4");
            try (PreparedStatement p = c.prepareStatement("INSERT INTO items VALUES (?, ?, ?)")) {
                // Two rows carry edge cases: row 2 has a null note, and row 3's name holds a
                // single quote, which generated SQL must double.
                Object[][] rows = {{1, "苹果", "red, round"}, {2, "香蕉", null}, {3, "O'Brien", "quote"}};
                for (Object[] r : rows) {
                    p.setInt(1, (Integer) r[0]);
                    p.setString(2, (String) r[1]);
                    // When r[2] is null, setString stores SQL NULL. The list then shows it as
                    // NULL, and each export format writes it in its own way.
                    p.setString(3, (String) r[2]);
                    p.executeUpdate();
                }
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private static ListView rows(Activity a) {
        return a.findViewById(R.id.mListView);
    }

    private static int rowCount(Activity a) {
        ListView lv = rows(a);
        // Returns -1 when the list has no adapter or is not visible, for example GONE after a
        // non-SELECT. A wait such as rowCount == 3 therefore cannot pass on a stale hidden list.
        return lv.getAdapter() == null || lv.getVisibility() != View.VISIBLE ? -1 : lv.getAdapter().getCount();
    }

    /** The text cell of column col in row pos as the list shows it (cells and dividers alternate). */
    private static TextView cell(Activity a, int pos, int col) {
        ListView lv = rows(a);
        // Builds the row through the adapter with no recycled view, so the result does not depend
        // on which rows are laid out.
        View row = lv.getAdapter().getView(pos, null, lv);
        // Cells and dividers alternate, so column col is child 2 * col. For example, column 1
        // (name) is child 2.
        return (TextView) ((LinearLayout) row.findViewById(R.id.rowLayout)).getChildAt(2 * col);
    }

    private static String header(Activity a) {
        LinearLayout title = a.findViewById(R.id.titleLayout);
        StringBuilder sb = new StringBuilder();
        // The header alternates in the same way, so i steps by 2. Each title cell keeps its text
        // in tv_data.
        for (int i = 0; i < title.getChildCount(); i += 2) {
            sb.append(((TextView) title.getChildAt(i).findViewById(R.id.tv_data)).getText()).append(' ');
        }
        // The trailing space is trimmed, giving for example "id name note".
        return sb.toString().trim();
    }

    /**
     * Holds the count summary after a SELECT, the success message after other statements, or the
     * error text.
     */
    private static String result(Activity a) {
        return ((TextView) a.findViewById(R.id.textViewQueryResult)).getText().toString();
    }

    private static EditText editor(Activity a) {
        return a.findViewById(R.id.editTextQuery);
    }

    /** Types sql into the editor, taps 执行 and waits for the loading dialog to close. */
    private static void run(Activity a, String sql) throws InterruptedException {
        editor(a).setText(sql);
        // Clearing the dialog and toast records first means getLatestAlertDialog and the latest
        // toast, read afterwards, come only from this run.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        clickMenu(a, R.id.action_run);
        // Polls until no loading dialog is showing.
        waitFor("SQL to finish", () -> !loading());
    }

    /** Whether the LoadingDialog (the one with tv_loading) is showing. */
    private static boolean loading() {
        // Counts only dialogs that are still showing and contain tv_loading, out of every dialog
        // shown so far.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.tv_loading) != null) return true;
        }
        return false;
    }

    /** Long-presses a cell of row pos and picks the row menu's entry which (0 INSERT, 1 UPDATE, 2 DELETE). */
    private static String rowMenu(Activity a, int pos, int which) {
        // Long-presses the name cell (column 1). The assert checks that the cell handled the
        // press.
        assertTrue(cell(a, pos, 1).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The title check proves the latest dialog is the row menu and not some earlier dialog.
        assertEquals("编辑该行", shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(which);
        // The menu only writes the generated statement into the editor; nothing runs, so the text
        // is read back from there.
        return editor(a).getText().toString();
    }

    /** Long-presses row pos outside its cells and picks the context menu's entry which (0 INSERT, 1 UPDATE, 2 DELETE). */
    private static String contextMenu(Activity a, int pos, int which) {
        ShadowAlertDialog.reset();
        // getChildAt indexes visible children. It matches adapter position pos only while the list
        // shows its first rows, as it does here with three rows.
        assertTrue(rows(a).getChildAt(pos).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        return editor(a).getText().toString();
    }

    private static <T extends Activity> T open(Class<T> cls, String... extras) throws InterruptedException {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls);
        // Extras come as key and value pairs in order. An odd count would index past the end of
        // the array.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static TableActivity openMariaDbTable() throws InterruptedException {
        TableActivity a = open(TableActivity.class, "tablename", "items", "url", URL, "user", USER,
                "password", PASS, "sqltype", "mysql");
        // Waits until all three seeded rows are shown.
        waitFor("first page", () -> rowCount(a) == 3);
        return a;
    }

    private static void login(Context c, long expiryOffsetMillis) {
        UserData u = new UserData(c);
        // The expiry is local time plus the offset in yyyy-MM-dd HH:mm:ss. Tests pass one day, 24
        // * 3600 * 1000 ms.
        u.saveDate("isLogin", "1");
        u.saveDate("expire", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() + expiryOffsetMillis)));
    }

    /**
     * Reads the latest alert dialog, so callers reset ShadowAlertDialog before the action that
     * should raise the prompt.
     */
    private static void assertLoginPrompt() {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("login prompt", prompt);
        assertEquals("请先登陆", shadowOf(prompt).getMessage().toString());
    }

    /**
     * where is pasted into the SQL as it stands, so callers double their quotes, as in "name =
     * 'O''Neil'".
     */
    private static int mariaDbCount(String where) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, USER, PASS); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM items WHERE " + where)) {
            // COUNT(*) always yields one row, so next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    private static SQLiteDatabase practiceDb() {
        // Uses the PracticeDbHelper instance from getInstance, on which the tests read, change and
        // restore practice data.
        return PracticeDbHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private static String practiceValue(String sql) {
        try (Cursor c = practiceDb().rawQuery(sql, null)) {
            // Returns column 0 of the first row, so callers pass queries that yield at least one
            // row.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    // ---------------------------------------------------------------- practice database (SQLite)

    /** 本地练习库 -> students from the connection list; a cell's full value with 复制; the row menu. */
    @Test
    public void practiceTableOpensFromTheConnectionList() throws Exception {
        // The controller is kept so MainActivity can be paused, stopped and destroyed before
        // TableActivity is built.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        idle();
        ListView connections = main.findViewById(R.id.menuListView);
        // Item 0 of the connection list is the practice database.
        assertEquals("本地练习库", ((DbModel) connections.getAdapter().getItem(0)).getDbname());
        shadowOf(connections).performItemClick(0);
        ListView tables = main.findViewById(R.id.dataListView);
        // Waits for at least three tables. The loop below then finds students by name rather than
        // by position.
        waitFor("practice tables", () -> tables.getAdapter() != null && tables.getAdapter().getCount() >= 3);
        int students = -1;
        for (int i = 0; i < tables.getAdapter().getCount(); i++) {
            if ("students".equals(((DbTable) tables.getAdapter().getItem(i)).getTablename())) students = i;
        }
        shadowOf(tables).performItemClick(students);
        // Under Robolectric the click only records the Intent. The test reads it and builds
        // TableActivity from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TableActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("students", intent.getStringExtra("tablename"));
        assertEquals("sqlite", intent.getStringExtra("sqltype"));
        mainController.pause().stop().destroy();

        TableActivity a = Robolectric.buildActivity(TableActivity.class, intent).setup().get();
        int total = Integer.parseInt(practiceValue("SELECT COUNT(*) FROM students"));
        // The first page holds at most 50 rows: 120 students show 50, and 12 show 12.
        waitFor("first page", () -> rowCount(a) == Math.min(total, 50));
        assertEquals("SELECT * FROM students LIMIT 50 OFFSET 0", editor(a).getText().toString());
        assertEquals("id name age major", header(a));
        // The result text starts with the table's total, not the page size.
        assertTrue(result(a), result(a).startsWith("共查询到：" + total + "条"));

        String name = practiceValue("SELECT name FROM students LIMIT 1");
        TextView nameCell = cell(a, 0, 1);
        assertEquals(name, nameCell.getText().toString());
        // Tapping a cell opens a support AlertDialog holding the full value. Its neutral button
        // copies that value to the clipboard.
        nameCell.performClick();
        android.support.v7.app.AlertDialog full = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(name, ((TextView) full.findViewById(android.R.id.message)).getText().toString());
        full.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(name, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        // SQLite rows carry no table name, so the row menu writes the placeholder 表名.
        String id = practiceValue("SELECT id FROM students LIMIT 1");
        // Only the prefix is checked, because the age and major values depend on the practice
        // data.
        assertTrue(rowMenu(a, 0, 0).startsWith("INSERT INTO 表名 (id,name,age,major) VALUES ('" + id + "','" + name + "',"));
        String update = rowMenu(a, 0, 1);
        assertTrue(update, update.startsWith("UPDATE 表名 SET id='" + id + "',name='" + name + "',age='"));
        assertTrue(update, update.endsWith("' WHERE id='" + id + "'"));
        assertEquals("DELETE FROM 表名 WHERE id='" + id + "'", rowMenu(a, 0, 2));
    }

    /** Templates of menu_table, then 执行 on the practice table: free, no login needed. */
    @Test
    public void practiceTableTemplatesAndFreeRuns() throws Exception {
        // A practice table needs only the sqlite URL and sqltype, with no user or password.
        TableActivity a = open(TableActivity.class, "tablename", "courses", "url", "sqlite://practice", "sqltype", "sqlite");
        waitFor("first page", () -> rowCount(a) > 0);

        // Each template fills the editor with the table name and the placeholders 字段1 and 值,
        // without running anything.
        clickMenu(a, R.id.action_select);
        assertEquals("SELECT * FROM courses WHERE 字段1 = '值'", editor(a).getText().toString());
        clickMenu(a, R.id.action_insert);
        assertTrue(editor(a).getText().toString().startsWith("INSERT INTO courses ("));
        clickMenu(a, R.id.action_update);
        assertTrue(editor(a).getText().toString().startsWith("UPDATE courses SET"));
        clickMenu(a, R.id.action_delete);
        assertEquals("DELETE FROM courses WHERE 字段1 = '值'", editor(a).getText().toString());

        run(a, "SELECT name, credit FROM courses WHERE credit = 4 ORDER BY id");
        // The expected count comes from the same practice database the activity queries.
        int fours = Integer.parseInt(practiceValue("SELECT COUNT(*) FROM courses WHERE credit = 4"));
        assertEquals(fours, rowCount(a));
        assertEquals("name credit", header(a));
        // A blob value shows as its text, the other rows as well.
        run(a, "SELECT name, CAST(name AS BLOB) AS raw FROM courses WHERE credit = 4 ORDER BY id");
        assertEquals(fours, rowCount(a));
        assertEquals(cell(a, 0, 0).getText().toString(), cell(a, 0, 1).getText().toString());

        // Saves the credit value, because @Before only resets the server table. Without the
        // finally block, later tests would see credit 7 in the practice data.
        String credit = practiceValue("SELECT credit FROM courses WHERE id = 3");
        try {
            run(a, "UPDATE courses SET credit = 7 WHERE id = 3");
            assertEquals("执行成功!", result(a));
            // After a non-SELECT the list is hidden, and the result shows only the success text.
            assertEquals(View.GONE, rows(a).getVisibility());
            assertEquals("7", practiceValue("SELECT credit FROM courses WHERE id = 3"));
        } finally {
            practiceDb().execSQL("UPDATE courses SET credit = ? WHERE id = 3", new Object[]{credit});
        }

        // A failing statement that is no SELECT: its error becomes the result text.
        run(a, "UPDATE no_such_table SET x = 1");
        assertTrue(result(a), result(a).contains("no such table"));
        // A failing SELECT: a 提示 dialog; 关闭 puts the error in the result text.
        run(a, "SELECT * FROM no_such_table");
        // A failing SELECT opens a dialog titled 提示, unlike the failing UPDATE above, whose error
        // goes straight into the result text.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(error).getTitle().toString());
        assertTrue(shadowOf(error).getMessage().toString().contains("no such table"));
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(result(a).contains("no such table"));
    }

    // ---------------------------------------------------------------- MariaDB

    /** A MariaDB table opens free of charge; NULL shows as NULL; 执行 there needs a login. */
    @Test
    public void mariaDbTableOpensAndItsRunNeedsLogin() throws Exception {
        TableActivity a = openMariaDbTable();
        assertEquals("id name note", header(a));
        assertEquals("苹果", cell(a, 0, 1).getText().toString());
        // A NULL value shows as the text NULL in the cell. Its full-value dialog shows (空)
        // instead.
        assertEquals("NULL", cell(a, 1, 2).getText().toString());
        cell(a, 1, 2).performClick();
        android.support.v7.app.AlertDialog full = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("(空)", ((TextView) full.findViewById(android.R.id.message)).getText().toString());

        // MariaDB names the table, and quotes in values are doubled.
        assertEquals("DELETE FROM items WHERE id='3'", rowMenu(a, 2, 2));
        assertEquals("UPDATE items SET id='3',name='O''Brien',note='quote' WHERE id='3'", rowMenu(a, 2, 1));
        // A NULL cell is written as NULL, by the row menu and by the list's context menu alike.
        assertEquals("UPDATE items SET id='2',name='香蕉',note=NULL WHERE id='2'", rowMenu(a, 1, 1));
        assertEquals("INSERT INTO items (id,name,note) VALUES ('2','香蕉',NULL);", contextMenu(a, 1, 0));
        assertEquals("UPDATE items SET id='3',name='O''Brien',note='quote' WHERE id='3'", contextMenu(a, 2, 1));
        assertEquals("DELETE FROM items WHERE id='3'", contextMenu(a, 2, 2));

        // The run helper is not used because it waits for a loading dialog. The reset makes sure
        // assertLoginPrompt sees this press's prompt.
        ShadowAlertDialog.reset();
        editor(a).setText("DELETE FROM items");
        clickMenu(a, R.id.action_run);
        assertLoginPrompt();
        // A count still at 3 proves the DELETE was not executed.
        assertEquals(3, mariaDbCount("1=1"));
    }

    /** SqlActivity on MariaDB: the login prompt without login; with login and expiry SELECT, UPDATE and a bad statement. */
    @Test
    public void sqlEditorRunsOnMariaDbOnlyWhenLoggedIn() throws Exception {
        // SqlActivity takes a database extra instead of a tablename.
        SqlActivity a = open(SqlActivity.class, "database", DB, "sqltype", "mysql", "url", URL,
                "user", USER, "password", PASS);
        ShadowAlertDialog.reset();
        editor(a).setText("DELETE FROM items");
        clickMenu(a, R.id.action_run);
        assertLoginPrompt();
        assertEquals(3, mariaDbCount("1=1"));

        // Every template of menu_sql fills the editor (each one also places the cursor).
        int[] templates = {R.id.action_select, R.id.action_insert, R.id.action_update, R.id.action_delete,
                R.id.action_alter, R.id.action_drop, R.id.action_create};
        for (int id : templates) {
            // Clearing the editor first makes the contains check prove the template wrote the
            // text.
            editor(a).setText("");
            clickMenu(a, id);
            assertTrue(editor(a).getText().toString().contains("表名"));
        }

        // Logs in with an expiry one day ahead, so the runs below execute.
        login(a, 24L * 3600 * 1000);
        run(a, "SELECT id, name, note FROM items ORDER BY id");
        waitFor("rows", () -> rowCount(a) == 3);
        assertEquals("id name note", header(a));
        // Three rows found, all three shown.
        assertEquals("共查询到：3条 当前显示前3条", result(a));
        assertEquals("O'Brien", cell(a, 2, 1).getText().toString());
        // Also checks that export from SqlActivity writes the same .sql text as from
        // TableActivity.
        assertEquals(EXPORTED_SQL, new String(Files.readAllBytes(export(a, 2, ".sql").toPath()), StandardCharsets.UTF_8));
        // SqlActivity's context menu writes its INSERT with no space before the column list, while
        // the row menu does (below).
        assertEquals("INSERT INTO items(id,name,note) VALUES ('3','O''Brien','quote');", contextMenu(a, 2, 0));
        assertEquals("UPDATE items SET id='2',name='香蕉',note=NULL WHERE id='2'", contextMenu(a, 1, 1));
        assertEquals("INSERT INTO items (id,name,note) VALUES ('2','香蕉',NULL);", rowMenu(a, 1, 0));

        // The row menu's UPDATE is valid SQL that runs as it stands.
        String update = rowMenu(a, 2, 1).replace("name='O''Brien'", "name='O''Neil'");
        // The row menu doubles the quote, so the statement reaches the server as valid SQL and
        // changes exactly one row.
        run(a, update);
        assertEquals("执行成功!受影响的行数: 1", result(a));
        assertEquals(1, mariaDbCount("name = 'O''Neil'"));

        // id < 3 matches ids 1 and 2, hence 2 affected rows.
        run(a, "UPDATE items SET note = 'x' WHERE id < 3");
        assertEquals("执行成功!受影响的行数: 2", result(a));

        // A row of no table gets the placeholder 表名, not the database's name.
        run(a, "SELECT 2 AS n, 3 AS m");
        waitFor("row", () -> rowCount(a) == 1);
        // The row's first column, n, serves as the WHERE key.
        assertEquals("DELETE FROM 表名 WHERE n='2'", rowMenu(a, 0, 2));

        // Without external storage the .xls export says 出错了, and the app stays up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        // The positive button is pressed without choosing a format, so the dialog's preselected
        // format is used.
        clickMenu(a, R.id.action_daochu);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("出错了", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The misspelled keyword draws a server syntax error. Its dialog title 执行失败 differs from
        // the practice table's 提示.
        run(a, "SELEC * FROM items");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("执行失败", shadowOf(error).getTitle().toString());
        String message = shadowOf(error).getMessage().toString();
        assertTrue(message, message.contains("SQL syntax"));
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Closing the dialog copies the exact error message into the result text and hides the
        // list.
        assertEquals(message, result(a));
        assertEquals(View.GONE, rows(a).getVisibility());

        // Failed statements leave no connection open on the server.
        run(a, "SELECT * FROM no_such_table");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Only this checking connection should be listed for USER. A count of 1 means the failed
        // runs left no connection open.
        try (Connection c = DriverManager.getConnection(URL, USER, PASS); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = '" + USER + "'")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    // ---------------------------------------------------------------- export

    private static File export(Activity a, int format, String ext) throws InterruptedException {
        // Exports land in the activity's external files directory, whose path the toast names.
        File dir = a.getExternalFilesDir("");
        ShadowToast.reset();
        clickMenu(a, R.id.action_daochu);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // The title carries the current row count, so this helper expects the three items rows to
        // be shown.
        assertEquals("当前数据一共3条，数量大于1w条可能会卡死哟", shadowOf(choose).getTitle().toString());
        // Callers use index 0 for .xls, 1 for .txt and 2 for .sql.
        shadowOf(choose).clickOnItem(format);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until any toast appears, then checks its text.
        waitFor("export", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("已导出至:" + dir.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        File[] files = dir.listFiles((d, n) -> n.endsWith(ext));
        // Exactly one file with the extension is expected, so each test exports each format once.
        assertEquals(1, files.length);
        return files[0];
    }

    /** The .sql export of items: quotes doubled, NULL unquoted. */
    private static final String EXPORTED_SQL = "INSERT INTO items(id,name,note) VALUES ('1','苹果','red, round');\r\n"
            + "INSERT INTO items(id,name,note) VALUES ('2','香蕉',NULL);\r\n"
            + "INSERT INTO items(id,name,note) VALUES ('3','O''Brien','quote');\r\n";

    /** The rows shown from MariaDB exported as .xls, .txt and .sql, read back. */
    @Test
    public void exportsShownRowsInThreeFormats() throws Exception {
        TableActivity a = openMariaDbTable();

        Workbook book = Workbook.getWorkbook(export(a, 0, ".xls"));
        Sheet sheet = book.getSheet(0);
        // Four rows: one header row plus the three data rows. getCell takes column first, then
        // row.
        assertEquals(4, sheet.getRows());
        assertEquals("note", sheet.getCell(2, 0).getContents());
        assertEquals("苹果", sheet.getCell(1, 1).getContents());
        // The NULL note of row 2 becomes an empty cell in the .xls file.
        assertEquals("", sheet.getCell(2, 2).getContents());
        assertEquals("O'Brien", sheet.getCell(1, 3).getContents());
        book.close();

        String txt = new String(Files.readAllBytes(export(a, 1, ".txt").toPath()), StandardCharsets.UTF_8);
        // Fields are separated by spaces, with a trailing space and CRLF after each line. NULL is
        // written as lowercase null.
        assertEquals("id name note \r\n1 苹果 red, round \r\n2 香蕉 null \r\n3 O'Brien quote \r\n", txt);

        String sql = new String(Files.readAllBytes(export(a, 2, ".sql").toPath()), StandardCharsets.UTF_8);
        assertEquals(EXPORTED_SQL, sql);

        // Without external storage each format says 出错了, and the app stays up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        // Covers all three formats with storage unavailable, each expected to answer 出错了 by toast.
        for (int format = 0; format < 3; format++) {
            ShadowToast.reset();
            clickMenu(a, R.id.action_daochu);
            AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(choose).clickOnItem(format);
            choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("出错了", ShadowToast.getTextOfLatestToast());
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // After a statement that is no SELECT nothing is shown, so there is nothing to export.
        login(a, 24L * 3600 * 1000);
        // id = 0 matches no row, but the statement is still a non-SELECT, so the shown rows are
        // cleared.
        run(a, "UPDATE items SET note = note WHERE id = 0");
        clickMenu(a, R.id.action_daochu);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With no rows shown, export stops at a toast and writes no file.
        assertEquals("当前没有数据", ShadowToast.getTextOfLatestToast());
    }
}
