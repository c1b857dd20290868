/*
 * Runs SQL typed by the user against the one connection described by the launching intent, shows
 * the result, and offers statement templates, row-based statement builders, file export and paid
 * AI helpers. The run menu action calls runSql, which calls the utility matching sqltype on a
 * background Bolts task and then, on the UI thread, fills a header row and a paged list, or shows
 * the update message or an error dialog. TableItemList is the shared state: each SELECT replaces
 * it, and the exporters and both long-press menus read rows from it and write generated statements
 * back into the query box. Running SQL and the AI features can require a stored login flag and an
 * unexpired membership; otherwise a WeChat login prompt or a payment dialog opens, and order and
 * payment results return through mHandler as numbered messages.
 */
package com.dorletec.mysql;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class SqlActivity extends AppCompatActivity {

    /**
     * Connection settings copied from the intent extras in onCreate; url, user and password are
     * passed to the server database utilities on each run, while database only feeds the action
     * bar title.
     */
    String database;
    String user;
    String password;
    String url;
    LoadingDialog loadingDialog;
    TextView textViewQueryResult;
    EditText editTextQuery;
    //数据库类型
     String sqltype;
    ResultSet resultSet;
    /**
     * Message from the last non-SELECT statement, written on the background thread in runSql and
     * read on the UI thread when the result code is "2".
     */
    String updateSqlresult = "";
    private final String LANGUAGE_CN = "zh-CN";
    /**
     * Full result of the last SELECT. runSql clears it and then reassigns it to the list the
     * utility returns, and the exporters, the context menu and showRowEditMenu all index into it.
     */
    List<TableItem> TableItemList = new ArrayList<>();
     ListView tableListView;
    /**
     * Header row of column names, rebuilt above the list for every SELECT result.
     */
    private LinearLayout mTitleLayout;

    List<TableColumn> TableColumnList = new ArrayList<>();
    private int page = 1;
    private int pageNum = 50;
    private int columnNum = 20;
    TableDetailAdapter tableDetailAdapter;
    /**
     * Row picked in onCreateContextMenu and read by onContextItemSelected when a menu item is
     * chosen.
     */
    TableItem selectTableItem;
    private static final String TAG = "SqlActivity";
    private FrameLayout web_view_container;

    /**
     * Reads the connection extras before building views, because sqltype, url, user and password
     * must be set before any run, and the title shows "Use " followed by the database name.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sql);
        database = getIntent().getStringExtra("database");
        sqltype = getIntent().getStringExtra("sqltype");
        user = getIntent().getStringExtra("user");
        password = getIntent().getStringExtra("password");
        url = getIntent().getStringExtra("url");
        getSupportActionBar().setTitle("Use " + database);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sql, menu);
        return true;
    }

    /**
     * Home closes the screen, template items only rewrite the query box, and export and run do the
     * real work; ids handled by none of the branches go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_ai) {
            showAI();
            return true;
        } else if (item.getItemId() == R.id.action_insert) {
            // Each template action replaces the whole query box text and moves the cursor to a
            // fixed offset within that template; the offset is tied to the exact string, and
            // setSelection throws if it exceeds the text length, so changing a template means
            // rechecking its number.
            editTextQuery.setText("INSERT INTO 表名 (字段1, '字段2', '字段3') VALUES (值1, '值2', '值3')");
            editTextQuery.setSelection(58);
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            editTextQuery.setText("DELETE FROM 表名 WHERE 字段1 = '值'");
            editTextQuery.setSelection(30);
            return true;
        } else if (item.getItemId() == R.id.action_select) {
            editTextQuery.setText("SELECT * FROM 表名 WHERE 字段1 = '值'");
            editTextQuery.setSelection(32);
            return true;
        } else if (item.getItemId() == R.id.action_update) {
            editTextQuery.setText("UPDATE 表名 SET 字段1 = '值' WHERE 字段1 = '值'");
            editTextQuery.setSelection(39);
            return true;
        } else if (item.getItemId() == R.id.action_alter) {
            editTextQuery.setText("alter table 表名 rename 新表名");
            editTextQuery.setSelection(25);
            return true;
        } else if (item.getItemId() == R.id.action_drop) {
            editTextQuery.setText("drop table if exists 表名");
            editTextQuery.setSelection(23);
            return true;
        } else if (item.getItemId() == R.id.action_create) {
            editTextQuery.setText("CREATE TABLE 表名 (id INT,name VARCHAR(50),age INT);");
            editTextQuery.setSelection(50);
            return true;
        } else if (item.getItemId() == R.id.action_daochu) {
            // count is the size of the whole last result, not only the displayed page, and each
            // exporter below writes all of TableItemList.
            int count = TableItemList.size();
            final CharSequence[] items = {"Excel数据表(*.xls)", "文本文件(*.txt)", "SQL脚本(*.sql)"};
            // 设置默认选项(默认第一个选中此时传参0,不选中传-1)
            final int checkedItem = 0;
            // checkedItem 0 preselects the first format and the list has no click listener of its
            // own, so the choice is read only when the confirm button fires.
            new AlertDialog.Builder(this).setTitle("当前数据一共" + count + "条，数量大于1w条可能会卡死哟")
                    .setSingleChoiceItems(items, checkedItem, null)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 判断选中的第几个选项
                    //getCheckedItemPosition()表示获取ListView列表中的所有选项（条目），然后返回选中的是哪项
                    //click_Item表示将该返回值存储在click_Item中
                    int click_Item = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    if (click_Item != ListView.INVALID_POSITION) { //防止未选中项时点击确定按钮
                        if (click_Item == 0) {
                            //excel
                            if (TableItemList.size() > 0) {
                                try {
                                    // Files go to the app-specific external files root;
                                    // getExternalFilesDir can return null when external storage is
                                    // unavailable, and the surrounding catch turns that into the
                                    // generic error toast.
                                    String appPath = getExternalFilesDir("").getAbsolutePath();//在sd卡创建目录
                                    File path = new File(appPath);
                                    if (!path.exists()) {
                                        path.mkdirs();
                                    }
                                    //表头
                                    int length = TableItemList.get(0).getColumns().size();
                                    // Column names come only from the first row, so the header
                                    // assumes every row shares that row's column order and count;
                                    // columns id and name give title = {id, name}.
                                    String[] title = new String[length];
                                    for (int i = 0; i < length; i++) {
                                        title[i] = TableItemList.get(0).getColumns().get(i).getColumnname();
                                    }
                                    // The name is the current millisecond clock value plus the
                                    // extension, so each export creates a new file instead of
                                    // overwriting an earlier one.
                                    String filetileName = "/" + System.currentTimeMillis() + ".xls";
                                    final String resultPath = path.getAbsolutePath() + filetileName;
                                    System.out.println("resultPath=" + resultPath);
                                    loadingDialog.setLoadingText("导出中...");
                                    loadingDialog.show();
                                    // ExcelUtil writes off the UI thread; the callable returns "1"
                                    // on success or the exception message, and the continuation on
                                    // Task.UI_THREAD_EXECUTOR hides the loading dialog and
                                    // reports. The text and SQL exporters below use the same
                                    // "1"-or-message convention.
                                    Task.callInBackground(new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            try {
                                                ExcelUtil.initExcel(resultPath, title);
                                                ExcelUtil.writeObjListToExcel(TableItemList, resultPath);
                                                return "1";
                                            } catch (Exception ex) {
                                                return ex.getMessage();
                                            }
                                        }
                                    }).continueWith(new Continuation<String, Object>() {
                                        @Override
                                        public Object then(Task<String> task) throws Exception {
                                            loadingDialog.dismissLoadingDialog();
                                            // An exception whose message is null or empty yields
                                            // an empty result, so in that case no toast appears at
                                            // all; the success toast names the folder rather than
                                            // the file.
                                            if (task != null && !TextUtils.isEmpty(task.getResult())) {
                                                if (task.getResult().equals("1")) {
                                                    Toast.makeText(SqlActivity.this, "已导出至:" + getExternalFilesDir("").getAbsolutePath(), Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(SqlActivity.this, "错误:" + task.getResult(), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            return null;
                                        }
                                    }, Task.UI_THREAD_EXECUTOR);
                                } catch (Exception ee) {
                                    System.out.println("ee=" + ee.getMessage());
                                    Toast.makeText(SqlActivity.this, "出错了", Toast.LENGTH_LONG).show();
                                    ee.printStackTrace();
                                }
                            } else {
                                Toast.makeText(SqlActivity.this, "当前没有数据", Toast.LENGTH_LONG).show();
                            }
                        }
                        if (click_Item == 1) {
                            //输出到文本文件txt
                            if (TableItemList.size() > 0) {
                                try {
                                    String appPath = getExternalFilesDir("").getAbsolutePath();//在sd卡创建目录
                                    File path = new File(appPath);
                                    if (!path.exists()) {
                                        path.mkdirs();
                                    }

                                    // Text layout: each name or value is followed by one space and
                                    // each line ends with CRLF, so columns id,name and one row
                                    // 1,Tom produce "id name \r\n1 Tom \r\n". Rows whose column
                                    // count differs from the first row are written as they are.
                                    int columnCount = TableItemList.get(0).getColumns().size();
                                    StringBuilder sb = new StringBuilder();
                                    for (int i = 0; i < columnCount; i++) {
                                        sb.append(TableItemList.get(0).getColumns().get(i).getColumnname() + " ");
                                    }
                                    sb.append("\r\n");
                                    //循环每一行数据
                                    for (int ii = 0; ii < TableItemList.size(); ii++) {
                                        //表格中每一列
                                        int colu = TableItemList.get(ii).getColumns().size();
                                        for (int iii = 0; iii < colu; iii++) {
                                            sb.append(TableItemList.get(ii).getColumns().get(iii).getContent() + " ");
                                        }
                                        sb.append("\r\n");
                                    }

                                    String filetileName = "/" + System.currentTimeMillis() + ".txt";
                                    final String resultPath = path.getAbsolutePath() + filetileName;
                                    System.out.println("resultPath=" + resultPath);
                                    // A leftover file with the same name is emptied by delete and
                                    // recreate; otherwise RandomAccessFile creates the file inside
                                    // the background task.
                                    File file = new File(resultPath);
                                    if (file.exists()) {
                                        file.delete();
                                        file.createNewFile();
                                    }

                                    loadingDialog.setLoadingText("导出中...");
                                    loadingDialog.show();
                                    Task.callInBackground(new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            // "rwd" mode opens for reading and writing and sends
                                            // each content write synchronously to storage; seeking
                                            // to file.length() appends, which for a fresh file is
                                            // offset 0. getBytes uses the platform default
                                            // charset, UTF-8 on Android.
                                            try (RandomAccessFile raFile = new RandomAccessFile(file, "rwd")) {
                                                raFile.seek(file.length());
                                                raFile.write(sb.toString().getBytes());
                                                return "1";
                                            } catch (Exception ex) {
                                                return ex.getMessage();
                                            }
                                        }
                                    }).continueWith(new Continuation<String, Object>() {
                                        @Override
                                        public Object then(Task<String> task) throws Exception {
                                            loadingDialog.dismissLoadingDialog();
                                            if (task != null && !TextUtils.isEmpty(task.getResult())) {
                                                if (task.getResult().equals("1")) {
                                                    Toast.makeText(SqlActivity.this, "已导出至:" + getExternalFilesDir("").getAbsolutePath(), Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(SqlActivity.this, "错误:" + task.getResult(), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            return null;
                                        }
                                    }, Task.UI_THREAD_EXECUTOR);
                                } catch (Exception ee) {
                                    System.out.println("ee=" + ee.getMessage());
                                    Toast.makeText(SqlActivity.this, "出错了", Toast.LENGTH_LONG).show();
                                    ee.printStackTrace();
                                }
                            } else {
                                Toast.makeText(SqlActivity.this, "当前没有数据", Toast.LENGTH_LONG).show();
                            }
                        }
                        if (click_Item == 2) {
                            //输出到SQL文件
                            if (TableItemList.size() > 0) {
                                try {
                                    String appPath = getExternalFilesDir("").getAbsolutePath();//在sd卡创建目录
                                    File path = new File(appPath);
                                    if (!path.exists()) {
                                        path.mkdirs();
                                    }

                                    // Generated INSERTs use the first row's table name, or the
                                    // placeholder 表名 when the result carries none, in which case
                                    // the script must be edited before it can run.
                                    String tablename = TableItemList.get(0).getTablename();
                                    if (TextUtils.isEmpty(tablename)) {
                                        tablename = "表名";
                                    }

                                    // columnsb joins the first row's column names with commas and
                                    // no trailing comma, such as "id,name", and is reused
                                    // unchanged for every row.
                                    int columnCount = TableItemList.get(0).getColumns().size();
                                    StringBuilder sb = new StringBuilder();
                                    StringBuilder columnsb = new StringBuilder();
                                    for (int i = 0; i < columnCount; i++) {
                                        if (i == columnCount - 1) {
                                            columnsb.append(TableItemList.get(0).getColumns().get(i).getColumnname());
                                        } else {
                                            columnsb.append(TableItemList.get(0).getColumns().get(i).getColumnname() + ",");
                                        }
                                    }
                                    //循环每一行数据
                                    for (int ii = 0; ii < TableItemList.size(); ii++) {
                                        // Each row becomes one statement whose values pass through
                                        // TableActivity.sqlLiteral, so table users with a row of 3
                                        // and Tom gives INSERT INTO users(id,name) VALUES (…,…);
                                        // with each value in sqlLiteral's form, followed by CRLF.
                                        sb.append("INSERT INTO " + tablename + "(" + columnsb.toString() + ") VALUES (");
                                        int co = TableItemList.get(ii).getColumns().size();
                                        StringBuilder sbc = new StringBuilder();
                                        for (int iii = 0; iii < co; iii++) {
                                            if (iii == co - 1) {
                                                sbc.append(TableActivity.sqlLiteral(TableItemList.get(ii).getColumns().get(iii).getContent()));
                                            } else {
                                                sbc.append(TableActivity.sqlLiteral(TableItemList.get(ii).getColumns().get(iii).getContent()) + ",");
                                            }
                                        }
                                        sb.append(sbc);
                                        sb.append(");");
                                        sb.append("\r\n");
                                    }

                                    String filetileName = "/" + System.currentTimeMillis() + ".sql";
                                    final String resultPath = path.getAbsolutePath() + filetileName;
                                    System.out.println("resultPath=" + resultPath);
                                    File file = new File(resultPath);
                                    if (file.exists()) {
                                        file.delete();
                                        file.createNewFile();
                                    }

                                    loadingDialog.setLoadingText("导出中...");
                                    loadingDialog.show();
                                    Task.callInBackground(new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            try (RandomAccessFile raFile = new RandomAccessFile(file, "rwd")) {
                                                raFile.seek(file.length());
                                                raFile.write(sb.toString().getBytes());
                                                return "1";
                                            } catch (Exception ex) {
                                                return ex.getMessage();
                                            }
                                        }
                                    }).continueWith(new Continuation<String, Object>() {
                                        @Override
                                        public Object then(Task<String> task) throws Exception {
                                            loadingDialog.dismissLoadingDialog();
                                            if (task != null && !TextUtils.isEmpty(task.getResult())) {
                                                if (task.getResult().equals("1")) {
                                                    Toast.makeText(SqlActivity.this, "已导出至:" + getExternalFilesDir("").getAbsolutePath(), Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(SqlActivity.this, "错误:" + task.getResult(), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            return null;
                                        }
                                    }, Task.UI_THREAD_EXECUTOR);
                                } catch (Exception ee) {
                                    System.out.println("ee=" + ee.getMessage());
                                    Toast.makeText(SqlActivity.this, "出错了", Toast.LENGTH_LONG).show();
                                    ee.printStackTrace();
                                }
                            } else {
                                Toast.makeText(SqlActivity.this, "当前没有数据", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
            return true;
        } else if (item.getItemId() == R.id.action_run) {//点击执行
            // Running is gated by stored flags. isneedlogin defaults to "1", and then a stored
            // isLogin of "1" and Utils.isNotExpired are both required; a logged-in but expired
            // user gets the payment dialog, and a logged-out user gets the WeChat login prompt.
            if (new UserData(SqlActivity.this).getDate("isneedlogin", "1").equals("1")) {
                if (new UserData(SqlActivity.this).getDate("isLogin", "0").equals("1")) {
                    if (Utils.isNotExpired(SqlActivity.this)) {
                        final String sql = editTextQuery.getText().toString();
                        if (!TextUtils.isEmpty(sql)) {
                            runSql(sql);
                        } else {
                            Toast.makeText(SqlActivity.this, "请输入SQL语句", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        payforever();
                    }
                } else {
                    LoginWX();
                }
            } else {
                // With isneedlogin stored as anything other than "1", the SQL runs with no login
                // or membership check.
                final String sql = editTextQuery.getText().toString();
                if (!TextUtils.isEmpty(sql)) {
                    runSql(sql);
                } else {
                    Toast.makeText(SqlActivity.this, "请输入SQL语句", Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Converts dp to pixels, rounding by adding 0.5 before truncating: 30 dp at density 2.0 gives
     * 60.5, so 60 px; 1 dp at density 1.5 gives 2.0, so 2 px.
     */
    private int dipToPx(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    /**
     * Runs one statement in the background and renders the outcome on the UI thread. The
     * callable's string links the two: "1" for a SELECT whose rows are now in TableItemList, "2"
     * for any other statement whose message is in updateSqlresult, and anything else is an
     * exception message.
     */
    private void runSql(final String sql) {
        loadingDialog.setLoadingText("执行中...");
        loadingDialog.show();
        // Clearing first means a failed query leaves no stale rows behind for the exporters and
        // row menus to act on.
        TableItemList.clear();
        Task.callInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    // Statements are classified by prefix only: "  SELECT * FROM t" takes the
                    // select path after lowercasing and trimming, while a statement that starts
                    // with WITH or with a comment goes through updateSql.
                    if (sql.toLowerCase().trim().startsWith("select")) {
                        if ("sqlite".equals(sqltype)) {
                            // The field is reassigned to the returned list rather than filled, so
                            // the adapter and menus see the new list object. If sqltype matches
                            // none of the five names, nothing is assigned and the cleared list
                            // reports zero rows.
                            TableItemList = SQLiteDBUtil.selectSql(SqlActivity.this, sql);
                        } else if (sqltype.equals("mysql")) {
                            TableItemList = DBUtil.selectSql(url, user, password, sql);
                        } else if (sqltype.equals("sqlserver")) {
                            TableItemList = SqlserverDBUtil.selectSql(url, user, password, sql);
                        } else if (sqltype.equals("oracle")) {
                            TableItemList = OracleDBUtil.selectSql(url, user, password, sql);
                        } else if (sqltype.equals("postgresql")) {
                            TableItemList = PostgreSQLDBUtil.selectSql(url, user, password, sql);
                        }
                        return "1";
                    } else {
                        if ("sqlite".equals(sqltype)) {
                            updateSqlresult = SQLiteDBUtil.updateSql(SqlActivity.this, sql);
                        } else if (sqltype.equals("mysql")) {
                            updateSqlresult = DBUtil.updateSql(url, user, password, sql);
                        } else if (sqltype.equals("sqlserver")) {
                            updateSqlresult = SqlserverDBUtil.updateSql(url, user, password, sql);
                        } else if (sqltype.equals("oracle")) {
                            updateSqlresult = OracleDBUtil.updateSql(url, user, password, sql);
                        } else if (sqltype.equals("postgresql")) {
                            updateSqlresult = PostgreSQLDBUtil.updateSql(url, user, password, sql);
                        }
                        return "2";
                    }
                } catch (Exception ex) {
                    return ex.getMessage();
                }
            }
        }).continueWith(new Continuation<String, Object>() {
            @Override
            public Object then(Task<String> task) throws Exception {
                // The loading dialog is dismissed before any branch, so it closes on success and
                // on failure alike.
                loadingDialog.dismissLoadingDialog();
                final String message = task.getResult();
                if (task != null && !TextUtils.isEmpty(message)) {
                    // Every non-empty outcome, failed statements included, is saved as a history
                    // entry that holds the connection url, the SQL text and the current time.
                    History history = new History();
                    history.setTitle(url);
                    history.setMoreUrl(sql);
                    history.setTime(System.currentTimeMillis());
                    RealmHelper.getInstance().insertHistory(history);
                    if (message.equals("1")) {
                        mTitleLayout.setVisibility(View.VISIBLE);
                        tableListView.setVisibility(View.VISIBLE);
                        //查询成功
                        if (TableItemList.size() > 0) {
                            //集合为查询出来的数据
                            List<TableItem> firstInitDataList = new ArrayList<>();
                            // Only the first pagenum rows (stored setting, default 50) go to the
                            // adapter: 120 rows with the default show 50, and 30 rows show all 30.
                            // Because firstInitDataList is a prefix of TableItemList, a list
                            // position also indexes TableItemList, which the long-press handlers
                            // rely on.
                            int min = Math.min(TableItemList.size(), new UserData(SqlActivity.this).getInt("pagenum", 50));
                            //首先显示前pagenum条
                            for (int i = 0; i < min; i++) {
                                firstInitDataList.add(TableItemList.get(i));
                            }
                            // The header is rebuilt from the first displayed row: one head_item
                            // cell per column, each followed by a 1 dp by 30 dp grey divider, so n
                            // columns add 2n children.
                            mTitleLayout.removeAllViews();
                            for (int c = 0; c < firstInitDataList.get(0).getColumns().size(); c++) {
                                View v = View.inflate(SqlActivity.this, R.layout.head_item, null);
                                ((TextView) v.findViewById(R.id.tv_data)).setText(firstInitDataList.get(0).getColumns().get(c).getColumnname());
                                View view = new View(SqlActivity.this);
                                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(dipToPx(SqlActivity.this, 1f),
                                        dipToPx(SqlActivity.this, 30f));
                                view.setBackgroundColor(Color.parseColor("#cccccc"));
                                view.setLayoutParams(viewParams);
                                mTitleLayout.addView(v);
                                mTitleLayout.addView(view);
                            }
                            // With 120 rows and a page of 50 this reads 共查询到：120条 当前显示前50条.
                            textViewQueryResult.setText("共查询到：" + TableItemList.size() + "条 当前显示前" + firstInitDataList.size() + "条");
                            System.out.println("TableItemList size=" + TableItemList.size());

                            // Both this adapter's row long-press listener and the activity context
                            // menu act on rows; the listener opens showRowEditMenu with the
                            // adapter's row index.
                            tableDetailAdapter = new TableDetailAdapter(firstInitDataList, SqlActivity.this);
                            tableDetailAdapter.setOnRowLongClickListener(new TableDetailAdapter.OnRowLongClickListener() {
                                @Override
                                public void onRowLongClick(int rowIndex) {
                                    showRowEditMenu(rowIndex);
                                }
                            });
                            tableListView.setAdapter(tableDetailAdapter);
                        } else {
                            // An empty result still installs an adapter over the empty list, so
                            // the rows of the previous result disappear from the list view.
                            textViewQueryResult.setText("共查询到：" + TableItemList.size() + "条");
                            tableDetailAdapter = new TableDetailAdapter(TableItemList, SqlActivity.this);
                            tableDetailAdapter.setOnRowLongClickListener(new TableDetailAdapter.OnRowLongClickListener() {
                                @Override
                                public void onRowLongClick(int rowIndex) {
                                    showRowEditMenu(rowIndex);
                                }
                            });
                            tableListView.setAdapter(tableDetailAdapter);
                        }
                    } else if (message.equals("2")) {
                        // Non-SELECT statements show only the utility's message text, and the
                        // header and table are hidden.
                        textViewQueryResult.setVisibility(View.VISIBLE);
                        textViewQueryResult.setText(updateSqlresult);
                        mTitleLayout.setVisibility(View.GONE);
                        tableListView.setVisibility(View.GONE);
                    } else {
                        // Any other code is an error message. The table is hidden, and a dialog
                        // lets the user close it, which copies the message into the result view,
                        // or send it for AI analysis.
                        textViewQueryResult.setVisibility(View.VISIBLE);
                        mTitleLayout.setVisibility(View.GONE);
                        tableListView.setVisibility(View.GONE);
                        new AlertDialog.Builder(SqlActivity.this).setTitle("执行失败").setMessage(task.getResult()).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                textViewQueryResult.setText(message);
                                dialog.dismiss();
                            }
                        }).setPositiveButton("AI检测错误", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // AI analysis checks isLogin and Utils.isNotExpired whatever
                                // isneedlogin holds, falling back to payment or login the same way
                                // the run action does.
                                if (new UserData(SqlActivity.this).getDate("isLogin", "0").equals("1")) {
                                    if (Utils.isNotExpired(SqlActivity.this)) {
                                        if (!TextUtils.isEmpty(message)) {
                                            loadingDialog.setLoadingText("检测中...");
                                            loadingDialog.show();
                                            Task.callInBackground(new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    try {
                                                        // The error message and the SQL are URL-encoded as
                                                        // UTF-8 and sent with the app version, the stored
                                                        // openId (default "0") and sqltype; the response
                                                        // text or the exception message becomes the task
                                                        // result.
                                                        return HttpToolkit.getResult("http://server.example/nfc/mysql/aimysqldetect.php?version=" + Utils.getAppVersion(SqlActivity.this) + "&openid=" + new UserData(SqlActivity.this).getDate("openId", "0") + "&hint=" + URLEncoder.encode(message, "UTF-8") + "&sql=" + URLEncoder.encode(sql, "UTF-8") + "&sqltype=" + sqltype);
                                                    } catch (Exception ex) {
                                                        return ex.getMessage();
                                                    }
                                                }
                                            }).continueWith(new Continuation<String, Object>() {
                                                @Override
                                                public Object then(Task<String> task) throws Exception {
                                                    loadingDialog.dismissLoadingDialog();
                                                    if (task != null && !TextUtils.isEmpty(task.getResult())) {
                                                        // Concatenating the Spanned from Html.fromHtml with
                                                        // a String keeps only its plain text, so tags in the
                                                        // reply are stripped and their styling is lost.
                                                        textViewQueryResult.setText("AI给出修改建议：\n" + Html.fromHtml(task.getResult()));
                                                    }
                                                    return null;
                                                }
                                            }, Task.UI_THREAD_EXECUTOR);
                                        } else {
                                            Toast.makeText(SqlActivity.this, "没有提示", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        payforever();
                                    }
                                } else {
                                    LoginWX();
                                }
                            }
                        }).create().show();
                    }
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Must run before any menu or context action, since those use loadingDialog, editTextQuery and
     * the list views assigned here.
     */
    private void initView() {
        loadingDialog = new LoadingDialog(this);
        web_view_container = findViewById(R.id.web_view_container);
        editTextQuery = findViewById(R.id.editTextQuery);
        tableListView = findViewById(R.id.mListView);
        mTitleLayout = findViewById(R.id.titleLayout);
        textViewQueryResult = findViewById(R.id.textViewQueryResult);
        textViewQueryResult.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Registering the list lets a long press open the context menu built in
        // onCreateContextMenu, alongside the adapter's own row long-click listener.
        registerForContextMenu(tableListView);
    }

    /**
     * Builds the menu only when a result exists. The item ids 0, 1 and 2 are the cases
     * onContextItemSelected switches on, and selectTableItem carries the pressed row to it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (TableItemList != null && TableItemList.size() > 0) {
            // info.position is the list position; since the adapter shows a prefix of
            // TableItemList, it indexes the same row here.
            selectTableItem = TableItemList.get(info.position);
            System.out.println("AdapterContextMenuInfo info.position=" + info.position);
            System.out.println("selectTableItem tablename=" + selectTableItem.tablename);
            System.out.println("selectTableItem tablename getColumns=" + selectTableItem.getColumns().toString());
            menu.add(0, 0, 0, "INSERT INTO");
            menu.add(0, 1, 0, "UPDATE");
            menu.add(0, 2, 0, "DELETE");
        }
    }

    // 长按某一行后弹出编辑菜单，根据该行数据生成 INSERT / UPDATE / DELETE 语句；
    // UPDATE / DELETE 以该行第一列作为 WHERE 条件
    private void showRowEditMenu(int rowIndex) {
        // Out-of-range indexes are ignored, for example an index kept from before a new query
        // returned fewer rows.
        if (TableItemList == null || rowIndex < 0 || rowIndex >= TableItemList.size()) return;
        final TableItem row = TableItemList.get(rowIndex);

        String tb = row.getTablename();
        if (TextUtils.isEmpty(tb)) {
            tb = "表名";
        }
        final String table = tb;

        CharSequence[] items = new CharSequence[]{"插入 (INSERT)", "修改 (UPDATE)", "删除 (DELETE)"};

        new android.app.AlertDialog.Builder(SqlActivity.this)
                .setTitle("编辑该行")
                .setItems(items, (dialog, which) -> {
                    // which is the tapped item's index in items: 0 builds INSERT, 1 builds UPDATE,
                    // anything else builds DELETE. Each branch only writes SQL into the query box,
                    // and nothing runs until the user runs it.
                    if (which == 0) {
                        // INSERT
                        StringBuilder cols = new StringBuilder();
                        StringBuilder vals = new StringBuilder();
                        // Columns and values are joined in step, with a comma before every entry
                        // after the first, so row id=3,name=Tom in table users gives INSERT INTO
                        // users (id,name) VALUES (…,…); with values in sqlLiteral's form.
                        for (int k = 0; k < row.getColumns().size(); k++) {
                            if (k > 0) { cols.append(","); vals.append(","); }
                            String col = row.getColumns().get(k).getColumnname();
                            String val = row.getColumns().get(k).getContent();
                            cols.append(col);
                            // 简单转义单引号
                            vals.append(TableActivity.sqlLiteral(val));
                        }
                        String sql = "INSERT INTO " + table + " (" + cols + ") VALUES (" + vals + ");";
                        editTextQuery.setText(sql);
                    } else if (which == 1) {
                        // UPDATE — 使用第1列作为定位字段
                        StringBuilder sets = new StringBuilder();
                        // SET lists every column, the first one included, as col=literal.
                        for (int k = 0; k < row.getColumns().size(); k++) {
                            if (k > 0) sets.append(",");
                            String col = row.getColumns().get(k).getColumnname();
                            String val = row.getColumns().get(k).getContent();
                            sets.append(col).append("=").append(TableActivity.sqlLiteral(val));
                        }
                        // WHERE 使用第一列
                        String pkCol = row.getColumns().get(0).getColumnname();
                        String pkVal = row.getColumns().get(0).getContent();
                        // The WHERE clause matches on the first column's name and shown value, so
                        // for id=3,name=Tom it reads WHERE id= followed by sqlLiteral's form of 3;
                        // if that column is not unique, running the statement affects every
                        // matching row.
                        String sql = "UPDATE " + table + " SET " + sets + " WHERE " + pkCol + "=" +
                                TableActivity.sqlLiteral(pkVal);
                        editTextQuery.setText(sql);
                    } else {
                        // DELETE — 同样使用第一列定位
                        String pkCol = row.getColumns().get(0).getColumnname();
                        String pkVal = row.getColumns().get(0).getContent();
                        // DELETE uses the same first-column locator, so every row sharing that
                        // first-column value is removed when the statement is run.
                        String sql = "DELETE FROM " + table + " WHERE " + pkCol + "=" +
                                TableActivity.sqlLiteral(pkVal);
                        editTextQuery.setText(sql);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Produces the same three statements as showRowEditMenu for selectTableItem, with small
     * differences in the text: no space before the INSERT column list, and no trailing semicolon
     * on UPDATE or DELETE. It returns true for every item, including ids the switch does not
     * handle.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String tablename = selectTableItem.getTablename();
        if (TextUtils.isEmpty(tablename)) {
            tablename = "表名";
        }
        switch (item.getItemId()) {
            case 0:
                if (selectTableItem != null) {
                    StringBuilder sb = new StringBuilder();
                    StringBuilder columnsb = new StringBuilder();
                    for (int i = 0; i < selectTableItem.getColumns().size(); i++) {
                        if (i == selectTableItem.getColumns().size() - 1) {
                            columnsb.append(selectTableItem.getColumns().get(i).getColumnname());
                        } else {
                            columnsb.append(selectTableItem.getColumns().get(i).getColumnname() + ",");
                        }
                    }
                    StringBuilder sbc = new StringBuilder();
                    for (int iii = 0; iii < selectTableItem.getColumns().size(); iii++) {
                        if (iii == selectTableItem.getColumns().size() - 1) {
                            sbc.append(TableActivity.sqlLiteral(selectTableItem.getColumns().get(iii).getContent()));
                        } else {
                            sbc.append(TableActivity.sqlLiteral(selectTableItem.getColumns().get(iii).getContent()) + ",");
                        }
                    }
                    // For columns id,name this yields INSERT INTO t(id,name) VALUES (…,…); with
                    // values from sqlLiteral and no line break.
                    sb.append("INSERT INTO " + tablename + "(" + columnsb.toString() + ") VALUES (");
                    sb.append(sbc);
                    sb.append(");");
                    editTextQuery.setText(sb.toString());
                }
                break;

            case 1:
                if (selectTableItem != null) {
                    StringBuilder sb = new StringBuilder();
                    StringBuilder columnsb = new StringBuilder();
                    for (int i = 0; i < selectTableItem.getColumns().size(); i++) {
                        if (i == selectTableItem.getColumns().size() - 1) {
                            columnsb.append(selectTableItem.getColumns().get(i).getColumnname() + "=" + TableActivity.sqlLiteral(selectTableItem.getColumns().get(i).getContent()));
                        } else {
                            columnsb.append(selectTableItem.getColumns().get(i).getColumnname() + "=" + TableActivity.sqlLiteral(selectTableItem.getColumns().get(i).getContent()) + ",");
                        }
                    }
                    // For columns id,name the result is UPDATE t SET id=…,name=… WHERE id=…, again
                    // using the first column as the locator.
                    sb.append("UPDATE " + tablename + " SET " + columnsb.toString() + " WHERE " + selectTableItem.getColumns().get(0).getColumnname() + "=" + TableActivity.sqlLiteral(selectTableItem.getColumns().get(0).getContent()));
                    editTextQuery.setText(sb.toString());
                }
                break;

            case 2:
                if (selectTableItem != null) {
                    String sb = "DELETE FROM " + tablename + " WHERE " + selectTableItem.getColumns().get(0).getColumnname() + "=" + TableActivity.sqlLiteral(selectTableItem.getColumns().get(0).getContent());
                    editTextQuery.setText(sb + "");
                }
                break;

            default:
                break;
        }
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Opens a bottom dialog where the user types a request and receives the server's answer. The
     * run, copy, clear and cancel ids passed to AIBottomDialog are the views that reach the click
     * listener below.
     */
    private void showAI() {
        View contentDetails = getLayoutInflater().inflate(R.layout.dialog_ai, null);
        // This local editTextQuery is the dialog's own input and shadows the activity field, so
        // tv_run and tv_clear work only on the dialog text, never on the main query box.
        final EditText editTextQuery = contentDetails.findViewById(R.id.editTextQuery);
        final EditText editAnswer = contentDetails.findViewById(R.id.editAnswer);
        final AIBottomDialog dialog = new AIBottomDialog(this, contentDetails, new int[]{R.id.tv_run, R.id.tv_copy, R.id.tv_clear, R.id.tv_cancel});
        dialog.setOnBottomItemClickListener(new AIBottomDialog.OnBottomItemClickListener() { // 底部弹窗子项被点击事件监听

            @Override
            public void onBottomItemClick(AIBottomDialog dialog, View v) {
                if (v.getId() == R.id.tv_run) {
                    // Same gate as the AI error check: login flag first, then membership, with the
                    // login prompt or the payment dialog as fallbacks.
                    if (new UserData(SqlActivity.this).getDate("isLogin", "0").equals("1")) {
                        if (Utils.isNotExpired(SqlActivity.this)) {
                            final String sql = editTextQuery.getText().toString();
                            if (!TextUtils.isEmpty(sql)) {
                                loadingDialog.setLoadingText("请求中...");
                                loadingDialog.show();
                                Task.callInBackground(new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        try {
                                            // Only the request text is URL-encoded; the version,
                                            // the stored openId (default "0") and sqltype are
                                            // appended as they are.
                                            return HttpToolkit.getResult("http://server.example/nfc/mysql/aimysql.php?version=" + Utils.getAppVersion(SqlActivity.this) + "&openid=" + new UserData(SqlActivity.this).getDate("openId", "0") + "&hint=" + URLEncoder.encode(sql, "UTF-8") + "&sqltype=" + sqltype);
                                        } catch (Exception ex) {
                                            return ex.getMessage();
                                        }
                                    }
                                }).continueWith(new Continuation<String, Object>() {
                                    @Override
                                    public Object then(Task<String> task) throws Exception {
                                        loadingDialog.dismissLoadingDialog();
                                        if (task != null && !TextUtils.isEmpty(task.getResult())) {
                                            // Here the Spanned is set directly, so formatting from
                                            // the HTML reply is kept; an empty reply leaves the
                                            // previous answer in place.
                                            editAnswer.setText(Html.fromHtml(task.getResult()));
                                            return null;
                                        }
                                        return null;
                                    }
                                }, Task.UI_THREAD_EXECUTOR);
                            } else {
                                Toast.makeText(SqlActivity.this, "请输入需求", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            payforever();
                        }
                    } else {
                        LoginWX();
                    }
                } else if (v.getId() == R.id.tv_copy) {
                    // Copies the answer's plain text as a text clip; an empty answer only gives a
                    // toast.
                    if (!TextUtils.isEmpty(editAnswer.getText().toString())) {
                        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData myclip = ClipData.newPlainText("text",
                                editAnswer.getText().toString());
                        cmb.setPrimaryClip(myclip);
                        Toast.makeText(SqlActivity.this, "结果已复制", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(SqlActivity.this, "没有发现内容", Toast.LENGTH_LONG).show();
                    }
                } else if (v.getId() == R.id.tv_clear) {
                    editTextQuery.setText("");
                } else if (v.getId() == R.id.tv_cancel) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // bottmShow is AIBottomDialog's own display method; the two settings above let the user
        // close the dialog by back or by touching outside, without the cancel item.
        dialog.bottmShow();
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the user to log in and, on confirm, sends a WeChat auth request through the app-wide
     * IWXAPI from AppApplication; any exception while doing so only produces a toast.
     */
    private void LoginWX() {

        new AlertDialog.Builder(SqlActivity.this).setTitle("温馨提示").setMessage("请先登陆").setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton("微信登陆", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (AppApplication.getIWXAPI().isWXAppInstalled()) {
                        SendAuth.Req req = new SendAuth.Req();
                        // Requests the user-info scope, and state is a fixed string sent with the
                        // request.
                        req.scope = "snsapi_userinfo";
                        req.state = "none";
                        AppApplication.getIWXAPI().sendReq(req);
                    } else {
                        Toast.makeText(SqlActivity.this, "未安装微信", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                    Toast.makeText(SqlActivity.this, "启动微信失败", Toast.LENGTH_SHORT).show();
                }
            }
        }).create().show();
    }

    /*
                * 支付方式:
                * 0      (微信支付 默认支付)
                * 1 ---- alibaba pay
                * */
    private int payType = 0;
    /**
     * payType (0 WeChat, 1 Alipay) and vipType (1, 12 or 99 from the radio buttons) are read when
     * confirm is pressed and by the order threads, so they must hold the dialog's latest choice.
     */
    private int vipType = 1;

    /**
     * Shows the membership purchase dialog. The plan and payment method are chosen in place, and
     * confirm starts a worker thread that fetches an order into json and signals mHandler with 4
     * (WeChat order), 6 (Alipay order) or 5 (empty reply); the handler continues the payment from
     * there.
     */
    private void payforever() {
        /*
        * restore the basic para
        * */
        payType = 0;
        vipType = 1;

        final View contentView = getLayoutInflater().inflate(R.layout.dialog_pay_type, null);
        final ImageView mIvWeichatSelect = ((ImageView) contentView.findViewById(R.id.iv_buy_weichat_select));
        final ImageView mIvAliSelect = ((ImageView) contentView.findViewById(R.id.iv_buy_alipay_select));

        RadioGroup group = contentView.findViewById(R.id.rggroup);
        final TextView txtmoney = contentView.findViewById(R.id.txtmoney);

        final TextView txtnick = contentView.findViewById(R.id.txtnick);
        ImageView iv_course_image = contentView.findViewById(R.id.iv_course_image);

        // Shows the stored nickName and expire values, each defaulting to an empty string.
        txtnick.setText(new UserData(SqlActivity.this).getDate("nickName", "") + " 到期时间:" + new UserData(SqlActivity.this).getDate("expire", ""));
        TextView txtdescription = contentView.findViewById(R.id.txtdescription);//description
        final TextView txtmoney2 = contentView.findViewById(R.id.txtmoney2);// 中划线原价
        // setFlags replaces all paint flags, so antialiasing is set together with strike-through
        // to keep the list price drawn smoothly.
        txtmoney2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        // Each radio button sets vipType and shows its stored price (money1, money12 or money99,
        // each with a built-in default) beside a fixed list price; the reset to vipType 1 above
        // matches the money1 price displayed first below.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb1:
                        vipType = 1;
                        txtmoney.setText(new UserData(SqlActivity.this).getDate("money1", "5.00"));
                        txtmoney2.setText("原价¥:10.00");
                        break;
                    case R.id.rb2:
                        vipType = 12;
                        txtmoney.setText(new UserData(SqlActivity.this).getDate("money12", "30.00"));
                        txtmoney2.setText("原价¥:60.00");
                        break;
                    case R.id.rb3:
                        vipType = 99;
                        txtmoney.setText(new UserData(SqlActivity.this).getDate("money99", "100.00"));
                        txtmoney2.setText("原价¥:100.00");
                        break;
                }
            }
        });

        txtdescription.setText("您的支持是对我们最大的鼓励！为了APP持续更新维护与AI智能功能改进欢迎投食！如遇充值遇到问题欢迎截图发邮箱留言support@mail.example");

        //回显vip价格
        txtmoney.setText(new UserData(SqlActivity.this).getDate("money1", "5.00"));

        //点击事件设置
        final AIBottomDialog dialog = new AIBottomDialog(SqlActivity.this, contentView, new int[]{R.id.ll_pay_weichat, R.id.ll_pay_ali, R.id.tv_confirm, R.id.tv_cancel});
        // Handles clicks on the four ids given to AIBottomDialog: the two method rows only toggle
        // payType and its icons, confirm starts the order, and cancel closes the dialog.
        dialog.setOnBottomItemClickListener(new AIBottomDialog.OnBottomItemClickListener() { // 底部弹窗子项被点击事件监听
            @Override
            public void onBottomItemClick(AIBottomDialog dialog, View v) {
                switch (v.getId()) {
                    case R.id.ll_pay_weichat:// 微信 支付
                        // Icons are swapped only when the method actually changes, so repeated
                        // taps on the chosen method do nothing.
                        if (0 != payType) {
                            mIvWeichatSelect.setImageDrawable(getResources().getDrawable(R.mipmap.paytype_select));
                            mIvAliSelect.setImageDrawable(getResources().getDrawable(R.mipmap.paytype_unselect));
                            payType = 0;
                        }
                        break;
                    case R.id.ll_pay_ali:// 支付宝 支付
                        if (1 != payType) {
                            mIvWeichatSelect.setImageDrawable(getResources().getDrawable(R.mipmap.paytype_unselect));
                            mIvAliSelect.setImageDrawable(getResources().getDrawable(R.mipmap.paytype_select));
                            payType = 1;
                        }
                        break;
                    case R.id.tv_confirm:// 确认支付
                        // The dialog is closed before the order request, so order progress and
                        // results appear only as toasts.
                        dialog.cancel();
                        if (payType == 0) {
                            /*
                            *************微信支付 获取订单***************
                            * */
                            if (AppApplication.getIWXAPI().isWXAppInstalled()) {
                                Toast.makeText(SqlActivity.this, "获取订单中...", Toast.LENGTH_SHORT).show();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Order parameters are vipType, the app version and the
                                        // stored openId (default empty). If the request throws,
                                        // json keeps its earlier value, and that value decides the
                                        // next message.
                                        String myurl = "http://server.example/nfc/mysql/getOrder.php?type=" + vipType + "&version=" + Utils.getAppVersion(SqlActivity.this) + "&openid=" + new UserData(SqlActivity.this).getDate("openId", "");
                                        try {
                                            json = HttpToolkit.getResult(myurl);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        System.out.println("order info=" + json);
                                        // Any non-empty reply counts as an order here; whether it
                                        // parses is checked only in case 4 of mHandler.
                                        if (!TextUtils.isEmpty(json)) {
                                            mHandler.sendEmptyMessage(4);
                                        } else {
                                            mHandler.sendEmptyMessage(5);
                                        }
                                    }
                                }).start();
                            } else {
                                Toast.makeText(SqlActivity.this, "未安装微信!", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            /*
                            *************支付宝pay***************
                            * */
                            if (CheckApkExist.checkAliPayInstalled(SqlActivity.this)) {
                                Toast.makeText(SqlActivity.this, "获取订单中...", Toast.LENGTH_SHORT).show();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String myurl = "http://server.example/nfc/mysql/alipay/test/alipayOrder.php?type=" + vipType + "&openid=" + new UserData(SqlActivity.this).getDate("openId", "") + "&version=" + Utils.getAppVersion(SqlActivity.this);
                                        try {
                                            json = HttpToolkit.getResult(myurl);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        System.out.println("order info=" + json);
                                        if (!TextUtils.isEmpty(json)) {
                                            // For Alipay the reply itself is the order string that
                                            // case 6 passes to payV2.
                                            mHandler.sendEmptyMessage(6);
                                        } else {
                                            mHandler.sendEmptyMessage(5);
                                        }
                                    }
                                }).start();
                            } else {
                                Toast.makeText(SqlActivity.this, "未安装支付宝!", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case R.id.tv_cancel:// 取消支付
                        Toast.makeText(SqlActivity.this, "取消支付!", Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                        break;
                }
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.bottmShow();
    }

    /**
     * Named values for payType; payforever compares against the literals 0 and 1 directly, which
     * equal these.
     */
    private static final int PAY_TYPE_WECHAT = 0;
    private static final int PAY_TYPE_ALIBABA = 1;
    /**
     * Order reply shared between the worker threads that write it and the handler cases 4 and 6
     * that read it.
     */
    String json = "";

    /*
    * 支付、登陆结果处理
    * what==6 支付宝支付, what==4 微信支付
    * */
    Handler mHandler = new Handler() {
        // mHandler is created with the activity object on the main thread, so handleMessage runs
        // there and may touch views. Codes: 4 and 6 start WeChat and Alipay payment from json, 7
        // carries the Alipay result map, 12 marks success and refreshes the profile, 71 carries
        // the profile reply, and 5, 8 and 9 only show toasts.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Expects a Bundle whose "result" is a JSON string. Only status "200" counts as
                // success, and any parse error or missing key gives the same failure toast.
                case 71:
                    Bundle data= msg.getData();
                    try {
                        System.out.println("reee="+data.getString("result"));
                        JSONObject res=new JSONObject(data.getString("result"));
                        if(res.optString("status").equals("200")){
                            JSONObject jobj=res.optJSONObject("data");
                            String nickname=jobj.getString("nickName");
                            String avatarurl=jobj.getString("avatarUrl");
                            String openid=jobj.getString("openId");
                            String vip=jobj.getString("vip");
                            String expire=jobj.getString("expire");
                            // Storing isLogin "1" with the new expire value is what the run and AI
                            // gates check on their next use.
                            new UserData(SqlActivity.this).saveDate("nickName", nickname);
                            new UserData(SqlActivity.this).saveDate("avatarUrl", avatarurl);
                            new UserData(SqlActivity.this).saveDate("openId", openid);
                            new UserData(SqlActivity.this).saveDate("vip", vip);
                            new UserData(SqlActivity.this).saveDate("isLogin", "1");
                            new UserData(SqlActivity.this).saveDate("expire", expire);
                            if(vip.equals("1")){
                                Toast.makeText(SqlActivity.this,"欢迎尊敬的VIP会员用户",Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(SqlActivity.this,"登陆失败",Toast.LENGTH_SHORT).show();
                        }
                    }catch(Exception e){
                        Toast.makeText(SqlActivity.this,"登陆失败",Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Alipay's payV2 blocks until the payment flow returns, so it runs on its own
                // thread, and true asks it to show its loading UI; the result map comes back to
                // this handler as what 7.
                case 6: {
                    showToast("前往支付...");
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(SqlActivity.this);
                            Map<String, String> result = alipay.payV2(json, true);
                            System.out.println("orderInfo=" + result.toString());
                            Message msg = new Message();
                            msg.what = 7;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };

                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                    break;
                }
                // PayResult wraps the returned map; only resultStatus decides the outcome, and
                // resultInfo is just logged.
                case 7: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();

                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    System.out.println("order resultInfo=" + resultInfo);
                    // Success is passed on as message 12 instead of being handled here, so the
                    // membership update lives in one place.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        mHandler.sendEmptyMessage(12);
                    } else {
                        showToast("支付失败，请重试");
                    }
                    break;
                }
                /*
                * 微信支付
                * */
                case 4: {
                    // Builds a WeChat PayReq from the order JSON. All seven keys must be present,
                    // since getString throws on a missing one and the catch then reports an order
                    // error.
                    try {

                        JSONObject obj = new JSONObject(json);

                        PayReq request = new PayReq();
                        request.appId = obj.getString("appid");
                        request.partnerId = obj.getString("partnerid");
                        request.prepayId = obj.getString("prepayid");
                        request.nonceStr = obj.getString("noncestr");
                        request.timeStamp = obj.getString("timestamp");
                        request.packageValue = obj.getString("package");
                        request.sign = obj.getString("sign");
                        request.extData = "appbtdownload";
                        showToast("前往支付...");
                        AppApplication.getIWXAPI().sendReq(request);//发送支付请求
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast("获取订单出错3...");
                    }
                    break;
                }
                // Sent by either order thread when the server reply is empty.
                case 5:
                    showToast("获取订单失败");
                    break;
                // Cases 9 and 8 only report the result of adding membership with a toast.
                case 9:
                    showToast("添加VIP成功");
                    break;
                case 8:
                    showToast("添加vip失败，联系客服");
                    break;
                // Marks vip "1" locally at once. Then, if an openId is stored, it asks the login
                // endpoint again with an empty code, passing this handler and code 71, the case
                // that parses a profile reply and overwrites the stored fields, expire included.
                case 12: //支付成功

                    try {
                        showToast("支付成功");
                        new UserData(SqlActivity.this).saveDate("vip","1");
                        Toast.makeText(SqlActivity.this,"支付成功!",Toast.LENGTH_LONG).show();

                        String openid= new UserData(SqlActivity.this).getDate("openId", "");
                        if(!TextUtils.isEmpty(openid)){
                            NetworkUtil.sendWxAPI(mHandler,"http://server.example/nfc/mysql/login.php?code=&version="+ Utils.getAppVersion(SqlActivity.this)+"&openId="+openid,71);
                        }

                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    break;
            }

        }
    };




}
