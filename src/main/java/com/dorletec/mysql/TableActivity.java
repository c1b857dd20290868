/*
 * Shows one database table and runs user SQL against it through one of five backend helpers,
 * picked by the sqltype extra. onCreate builds a first-page query for runSql. runSql executes it
 * on a Bolts background task and then, on the UI thread, draws a column header and a capped row
 * list from TableItemList, or shows the statement's result text. Menu items write statement
 * templates, run the editor text, export the last result and open an AI helper, and long-pressing
 * a row writes INSERT/UPDATE/DELETE text for it. Remote runs and AI calls can require a stored
 * login and unexpired status, leading to WeChat login or a payment dialog whose results come back
 * through mHandler.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class TableActivity extends AppCompatActivity {
    private static final String TAG = "TableActivity";
    private final String LANGUAGE_CN = "zh-CN";
    /**
     * Filled from the launching intent in onCreate. url, user and password go to every remote
     * helper call, and url also becomes the title of each history entry.
     */
    String tablename, user, password, url, sqltype;
    LoadingDialog loadingDialog;
    private FrameLayout web_view_container;
    ListView tableListView;
    TextView textViewQueryResult;
    EditText editTextQuery;
    /**
     * Written by runSql's background task for non-SELECT statements and read by its UI-thread
     * continuation, which shows it when the task returns "2".
     */
    String updateSqlresult = "";
    /**
     * Holds the whole last query result. runSql clears it, and the background task then replaces
     * the reference with the helper's list, so export, the context menu and showRowEditMenu all
     * index this full list, not only the rows on screen.
     */
    List<TableItem> TableItemList = new ArrayList<>();
    List<TableColumn> TableColumnList = new ArrayList<>();
    private LinearLayout mTitleLayout;
    TableDetailAdapter tableDetailAdapter;
    private int page = 1;

    /**
     * Rows per page. onCreate loads it from the "pagenum" preference (default 50) and uses it only
     * for the first query, while runSql reads the preference again when capping the display.
     */
    private int pageNum = 50;
    /**
     * Row captured by onCreateContextMenu and read by onContextItemSelected, so it must be set
     * before a context item fires.
     */
    TableItem selectTableItem;
    /**
     * Order payload fetched on a worker thread in payforever and parsed by mHandler: case 4 reads
     * it as a JSON object for WeChat, and case 6 passes it as the order string to the Alipay SDK.
     * It is assigned before the message is sent, which orders the write before the read.
     */
    String json = "";
    /**
     * Selected payment channel, one of the two PAY_TYPE constants. payforever resets it to WeChat
     * each time the dialog opens.
     */
    private int payType = 0;
    private static final int PAY_TYPE_WECHAT = 0;
    private static final int PAY_TYPE_ALIBABA = 1;

    /**
     * Membership plan sent as the order "type": 1, 12 or 99. The plan radio buttons set it, and it
     * is reset to 1 whenever the dialog opens.
     */
    private int vipType = 1;

    /**
     * Converts dp to pixels, rounding by adding 0.5 before truncation. At density 1.5, 1 dp gives
     * 1.5+0.5=2 px; at density 2.0, 30 dp gives 60.5, truncated to 60.
     */
    private int dipToPx(Context context, float f) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (f * scale + 0.5f);
    }

    /**
     * Reads the connection extras, prepares the views and runs the first page. The row limit is
     * spelled per dialect: LIMIT/OFFSET for sqlite, mysql and postgresql, TOP for sqlserver and
     * ROWNUM for oracle. With pagenum 50 and table t, sqlserver gets "SELECT TOP 50 * FROM t". A
     * non-null sqltype matching none of the five runs nothing and leaves the editor empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);
        tablename = getIntent().getStringExtra("tablename");
        user = getIntent().getStringExtra("user");
        password = getIntent().getStringExtra("password");
        url = getIntent().getStringExtra("url");
        sqltype = getIntent().getStringExtra("sqltype");

        getSupportActionBar().setTitle(tablename);
        getSupportActionBar().setHomeButtonEnabled(true); // 使左上角图标是可点击的
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 给左上角图标的左边加上一个返回的图标
        // initView must run before the query below, since runSql uses loadingDialog and the list
        // and header views that initView assigns.
        initView();
        pageNum = new UserData(TableActivity.this).getInt("pagenum", 50);

        //查询前PageNum条
        if ("sqlite".equals(sqltype)) {
            // The query is also placed in the editor so the user can change it and run it again
            // with the run menu item.
            String sql = "SELECT * FROM " + tablename + " LIMIT " + pageNum + " OFFSET 0";
            editTextQuery.setText(sql);
            runSql(sql, sqltype);
        } else if (sqltype.equals("mysql")) {
            String sql = "SELECT * FROM " + tablename + " LIMIT " + pageNum + " OFFSET 0";
            editTextQuery.setText(sql);
            runSql(sql, sqltype);
        } else if (sqltype.equals("sqlserver")) {
            String sql = "SELECT TOP " + pageNum + " * FROM " + tablename;
            editTextQuery.setText(sql);
            runSql(sql, sqltype);
        } else if (sqltype.equals("postgresql")) {
            String sql = "SELECT * FROM " + tablename + " LIMIT " + pageNum + " OFFSET 0";
            editTextQuery.setText(sql);
            runSql(sql, sqltype);
        } else if (sqltype.equals("oracle")) {
            // ROWNUM is applied in the WHERE clause, so with pagenum 50 at most the first 50 rows
            // the scan returns are kept.
            String sql = "SELECT * FROM " + tablename + " WHERE ROWNUM <= " + pageNum;
            editTextQuery.setText(sql);
            runSql(sql, sqltype);
        }
    }

    /**
     * Inflates the table menu whose item ids onOptionsItemSelected handles; returning true lets
     * the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_table, menu);
        return true;
    }

    /**
     * Dispatches action bar items. Each handled id returns true, and unknown ids fall through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_ai) {
            showAI();
            return true;
        }

        // The template items only write text into the editor and move the cursor to its end;
        // nothing runs until the run item is chosen. The column names and values in the templates
        // are placeholders the user must replace.
        if (item.getItemId() == R.id.action_insert) {
            String sql = "INSERT INTO " + tablename + " (字段1, '字段2', '字段3') VALUES (值1, '值2', '值3')";
            editTextQuery.setText(sql);
            editTextQuery.setSelection(sql.length());
            return true;
        }
        if (item.getItemId() == R.id.action_delete) {
            String sql = "DELETE FROM " + tablename + " WHERE 字段1 = '值'";
            editTextQuery.setText(sql);
            editTextQuery.setSelection(sql.length());
            return true;
        }
        if (item.getItemId() == R.id.action_select) {
            String sql = "SELECT * FROM " + tablename + " WHERE 字段1 = '值'";
            editTextQuery.setText(sql);
            editTextQuery.setSelection(sql.length());
            return true;
        }
        if (item.getItemId() == R.id.action_update) {
            String sql = "UPDATE " + tablename + " SET 字段1 = '值' WHERE 字段1 = '值'";
            editTextQuery.setText(sql);
            editTextQuery.setSelection(sql.length());
            return true;
        }
        // Runs the editor text. sqlite runs with no checks. For other backends, when the
        // "isneedlogin" preference is "1" (its default), the user must be logged in ("isLogin" is
        // "1") and Utils.isNotExpired must pass; otherwise LoginWX or payforever opens instead of
        // running. Any other "isneedlogin" value runs directly.
        if (item.getItemId() == R.id.action_run) {
            String sql = editTextQuery.getText().toString();
            if (TextUtils.isEmpty(sql)) {
                Toast.makeText(this, "请输入SQL语句", Toast.LENGTH_LONG).show();
            } else {
                if ("sqlite".equals(sqltype)) {
                    runSql(sql, sqltype);
                } else {
                    if (new UserData(TableActivity.this).getDate("isneedlogin", "1").equals("1")) {
                        if (new UserData(TableActivity.this).getDate("isLogin", "0").equals("1")) {
                            if (Utils.isNotExpired(TableActivity.this)) {
                                runSql(sql, sqltype);
                            } else {
                                payforever();
                            }
                        } else {
                            LoginWX();
                        }
                    } else {
                        runSql(sql, sqltype);
                    }
                }
            }
            return true;
        }

        // Export uses the full TableItemList from the last SELECT, not just the displayed page,
        // and its size is shown in the dialog title.
        if (item.getItemId() == R.id.action_daochu) {
            //显示对话框选择导出类型
            int size=TableItemList.size();
            CharSequence[] items = {"Excel数据表(*.xls)", "文本文件(*.txt)", "SQL脚本(*.sql)"};
            // The single-choice list starts with index 0 checked and has no per-item listener. The
            // positive button reads the checked index: 0 is xls, 1 is txt, 2 is sql.
            new AlertDialog.Builder(this)
            .setTitle("当前数据一共"+size+"条，数量大于1w条可能会卡死哟")
            .setSingleChoiceItems(items, 0, null)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //得到列表视图选择的索引值   
                        int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        //Excel数据表
                        if (position != ListView.INVALID_POSITION) {
                            // Excel export: ExcelUtil writes all rows to a file named by the
                            // current milliseconds under the app's external files directory.
                            if (position == 0) {
                                if (TableItemList.size() > 0) {
                                    try {
                                        String path = getExternalFilesDir("").getAbsolutePath();
                                        File file = new File(path);
                                        if (!file.exists()) {
                                            file.mkdirs();
                                        }
                                        // The column count and header titles come from row 0 only,
                                        // while ExcelUtil is handed the whole list for the data
                                        // rows.
                                        int columnCount = TableItemList.get(0).getColumns().size();
                                        //设置excel第一行标题
                                        String[] title = new String[columnCount];
                                        for (int i = 0; i < columnCount; i++) {
                                            title[i] = TableItemList.get(0).getColumns().get(i).getColumnname();
                                        }
                                        //设置导出的excel文件名
                                        String sheetName = "/" + System.currentTimeMillis() + ".xls";
                                        // Millisecond names keep repeated exports from overwriting
                                        // each other unless two start within the same millisecond.
                                        final String resultPath = file.getAbsolutePath() + sheetName;
                                        System.out.println("resultPath=" + resultPath);
                                        loadingDialog.setLoadingText("导出中...");
                                        loadingDialog.show();
                                        // Both Excel calls run on a background thread. The task
                                        // returns "1" on success or the exception message, and the
                                        // UI-thread continuation turns that into a toast; a null
                                        // exception message leaves the continuation without a
                                        // toast.
                                        Task.callInBackground(new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                try {

                                                    //调用初始化excel方法，这里要注意本地存储权限是否开启
                                                    ExcelUtil.initExcel(resultPath, title);
                                                    ExcelUtil.writeObjListToExcel(TableItemList, resultPath);
                                                    return "1";
                                                } catch (Exception e) {
                                                    return e.getMessage();
                                                }
                                            }
                                        }).continueWith(new Continuation<String, Object>() {
                                            @Override
                                            public Object then(Task<String> task) throws Exception {
                                                loadingDialog.dismissLoadingDialog();
                                                if (task != null && !TextUtils.isEmpty(task.getResult())) {
                                                    if (task.getResult().equals("1")) {
                                                        Toast.makeText(TableActivity.this, "已导出至:" + getExternalFilesDir("").getAbsolutePath(), Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(TableActivity.this, "错误:" + task.getResult(), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                                return null;
                                            }
                                        }, Task.UI_THREAD_EXECUTOR);
                                    } catch (Exception e) {
                                        System.out.println("ee=" + e.getMessage());
                                        Toast.makeText(TableActivity.this, "出错了", Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(TableActivity.this, "当前没有数据", Toast.LENGTH_LONG).show();
                                }
                            }

                            // Text export builds the whole file in memory: the column names, then
                            // one line per row, with each value followed by a space and each line
                            // ended by CRLF. Columns id and name with one row 1, a give "id name
                            // \r\n1 a \r\n". A null cell is written as "null" by string
                            // concatenation.
                            if (position == 1) {
                                if (TableItemList.size() > 0) {
                                    try {
                                        String path = getExternalFilesDir("").getAbsolutePath();
                                        File file = new File(path);
                                        if (!file.exists()) {
                                            file.mkdirs();
                                        }
                                        int columnCount = TableItemList.get(0).getColumns().size();
                                        // The builder is filled on the UI thread before the task
                                        // starts; the background task only writes the finished
                                        // text.
                                        StringBuilder sb = new StringBuilder();
                                        for (int i = 0; i < columnCount; i++) {
                                            sb.append(TableItemList.get(0).getColumns().get(i).getColumnname() + " ");
                                        }
                                        sb.append("\r\n");
                                        for (int i = 0; i < TableItemList.size(); i++) {
                                            int columnCount1 = TableItemList.get(i).getColumns().size();
                                            for (int j = 0; j < columnCount1; j++) {
                                                sb.append(TableItemList.get(i).getColumns().get(j).getContent() + " ");
                                            }
                                            sb.append("\r\n");
                                        }
                                        //设置导出的路径
                                        String sheetName = "/" + System.currentTimeMillis() + ".txt";
                                        final String resultPath = file.getAbsolutePath() + sheetName;
                                        System.out.println("resultPath=" + resultPath);


                                        // The name is a millisecond count, so it rarely exists
                                        // already. If it does, it is deleted and recreated empty,
                                        // so the seek below lands at offset 0 and the write fills
                                        // a fresh file.
                                        final File txtFile = new File(resultPath);
                                        if (txtFile.exists()) {
                                            txtFile.delete();
                                            txtFile.createNewFile();
                                        }
                                        loadingDialog.setLoadingText("导出中...");
                                        loadingDialog.show();
                                        Task.callInBackground(new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                // "rwd" makes each content write reach storage
                                                // synchronously. Seeking to the file's length
                                                // appends, and getBytes uses the platform default
                                                // charset. The try-with-resources closes the file on
                                                // success or failure.
                                                try (RandomAccessFile raf = new RandomAccessFile(txtFile, "rwd")) {
                                                    //设置raf对象 初始化
                                                    raf.seek(txtFile.length());
                                                    //向文本文件追加内容
                                                    raf.write(sb.toString().getBytes());
                                                    return "1";
                                                } catch (Exception e) {
                                                    return e.getMessage();
                                                }
                                            }
                                        }).continueWith(new Continuation<String, Object>() {
                                            @Override
                                            public Object then(Task<String> task) throws Exception {
                                                loadingDialog.dismissLoadingDialog();
                                                // Same result convention as the Excel branch: "1"
                                                // shows the export folder, and any other non-empty
                                                // string is shown as an error.
                                                if (task != null && !TextUtils.isEmpty(task.getResult())) {
                                                    if (task.getResult().equals("1")) {
                                                        Toast.makeText(TableActivity.this, "已导出至:" + getExternalFilesDir("").getAbsolutePath(), Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(TableActivity.this, "错误:" + task.getResult(), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                                return null;
                                            }
                                        }, Task.UI_THREAD_EXECUTOR);
                                    } catch (Exception e) {
                                        System.out.println("ee=" + e.getMessage());
                                        Toast.makeText(TableActivity.this, "出错了", Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(TableActivity.this, "当前没有数据", Toast.LENGTH_LONG).show();
                                }
                            }

                            // SQL export writes one INSERT per row, using the first row's column
                            // list and sqlLiteral for every value. A row (1, O'Neil, null) under
                            // columns id,name,note in table t becomes INSERT INTO t(id,name,note)
                            // VALUES ('1','O''Neil',NULL); followed by CRLF.
                            if (position == 2) {
                                if (TableItemList.size() > 0) {
                                    try {
                                        String path = getExternalFilesDir("").getAbsolutePath();
                                        File file = new File(path);
                                        if (!file.exists()) {
                                            file.mkdirs();
                                        }
                                        // When the first row carries no table name, a placeholder
                                        // word is written instead, and the user must replace it
                                        // before running the script.
                                        String tableannme = TableItemList.get(0).getTablename();
                                        if (TextUtils.isEmpty(tableannme)) {
                                            tableannme = "表名";
                                        }
                                        int columnCount = TableItemList.get(0).getColumns().size();
                                        StringBuilder sb = new StringBuilder();
                                        StringBuilder filed = new StringBuilder();
                                        // Commas go only between names: the last index appends the
                                        // bare name, so columns a, b, c give "a,b,c".
                                        for (int i = 0; i < columnCount; i++) {
                                            if (i == columnCount - 1) {
                                                filed.append(TableItemList.get(0).getColumns().get(i).getColumnname());
                                            } else {
                                                filed.append(TableItemList.get(0).getColumns().get(i).getColumnname() + ",");
                                            }

                                        }
                                        for (int i = 0; i < TableItemList.size(); i++) {
                                            sb.append("INSERT INTO " + tableannme + "(" + filed.toString() + ") VALUES (");
                                            // Each row uses its own column count for its values,
                                            // while the column list uses the first row's count.
                                            int columnCount1 = TableItemList.get(i).getColumns().size();
                                            StringBuilder value = new StringBuilder();
                                            for (int j = 0; j < columnCount1; j++) {
                                                if (j == columnCount1 - 1) {
                                                    value.append(sqlLiteral(TableItemList.get(i).getColumns().get(j).getContent()));
                                                } else {
                                                    value.append(sqlLiteral(TableItemList.get(i).getColumns().get(j).getContent()) + ",");
                                                }

                                            }
                                            sb.append(value);
                                            sb.append(");");
                                            sb.append("\r\n");
                                        }
                                        //设置导出的路径
                                        String sheetName = "/" + System.currentTimeMillis() + ".sql";
                                        final String resultPath = file.getAbsolutePath() + sheetName;
                                        System.out.println("resultPath=" + resultPath);


                                        // Same handling of an existing file, and the same append
                                        // write, as the text export.
                                        final File txtFile = new File(resultPath);
                                        if (txtFile.exists()) {
                                            txtFile.delete();
                                            txtFile.createNewFile();
                                        }
                                        loadingDialog.setLoadingText("导出中...");
                                        loadingDialog.show();
                                        Task.callInBackground(new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                try (RandomAccessFile raf = new RandomAccessFile(txtFile, "rwd")) {
                                                    //设置raf对象 初始化
                                                    raf.seek(txtFile.length());
                                                    //向文本文件追加内容
                                                    raf.write(sb.toString().getBytes());
                                                    return "1";
                                                } catch (Exception e) {
                                                    return e.getMessage();
                                                }
                                            }
                                        }).continueWith(new Continuation<String, Object>() {
                                            @Override
                                            public Object then(Task<String> task) throws Exception {
                                                loadingDialog.dismissLoadingDialog();
                                                if (task != null && !TextUtils.isEmpty(task.getResult())) {
                                                    if (task.getResult().equals("1")) {
                                                        Toast.makeText(TableActivity.this, "已导出至:" + getExternalFilesDir("").getAbsolutePath(), Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(TableActivity.this, "错误:" + task.getResult(), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                                return null;
                                            }
                                        }, Task.UI_THREAD_EXECUTOR);
                                    } catch (Exception e) {
                                        System.out.println("ee=" + e.getMessage());
                                        Toast.makeText(TableActivity.this, "出错了", Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(TableActivity.this, "当前没有数据", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs one statement off the UI thread and renders its result. The background task returns "1"
     * after a SELECT, "2" after any other statement, or the exception message. The continuation
     * then records a history entry and shows the table, the update result text or an error dialog.
     * initView must have run first.
     */
    private void runSql(final String sql, final String sqltype) {
        loadingDialog.setLoadingText("执行中...");
        loadingDialog.show();
        // Cleared on the UI thread before the task starts, so a failed SELECT leaves the list
        // empty and export and the row menus see no stale rows.
        TableItemList.clear();
        Task.callInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    // Only statements whose lower-cased, trimmed text starts with "select" take
                    // the query path. "  Select * from t" does, while a statement starting with
                    // WITH, SHOW or a leading SQL comment goes through updateSql.
                    if (sql.toLowerCase().trim().startsWith("select")) {
                        //查询语句
                        if ("sqlite".equals(sqltype)) {
                            // The helper's returned list replaces the field reference rather than
                            // filling the list cleared above.
                            TableItemList = SQLiteDBUtil.selectSql(TableActivity.this, sql);
                        } else {
                            if (sqltype.equals("mysql")) {
                                TableItemList = DBUtil.selectSql(url, user, password, sql);
                            } else if (sqltype.equals("sqlserver")) {
                                TableItemList = SqlserverDBUtil.selectSql(url, user, password, sql);
                            } else if (sqltype.equals("oracle")) {
                                TableItemList = OracleDBUtil.selectSql(url, user, password, sql);
                            } else if (sqltype.equals("postgresql")) {
                                TableItemList = PostgreSQLDBUtil.selectSql(url, user, password, sql);
                            }
                        }
                        return "1";
                    } else {
                        // updateSql's string result is kept in the field rather than returned,
                        // since the task's return value carries the "1", "2" or error code.
                        if ("sqlite".equals(sqltype)) {
                            updateSqlresult = SQLiteDBUtil.updateSql(TableActivity.this, sql);
                        } else {

                            if (sqltype.equals("mysql")) {
                                updateSqlresult = DBUtil.updateSql(url, user, password, sql);
                            } else if (sqltype.equals("sqlserver")) {
                                updateSqlresult = SqlserverDBUtil.updateSql(url, user, password, sql);
                            } else if (sqltype.equals("oracle")) {
                                updateSqlresult = OracleDBUtil.updateSql(url, user, password, sql);
                            } else if (sqltype.equals("postgresql")) {
                                updateSqlresult = PostgreSQLDBUtil.updateSql(url, user, password, sql);
                            }
                        }
                        return "2";
                    }
                } catch (Exception e) {
                    // Any exception becomes the result string. A null message makes the
                    // continuation skip everything except dismissing the loading dialog.
                    return e.getMessage();
                }
            }
        }).continueWith(new Continuation<String, Object>() {
            @Override
            public Object then(Task<String> task) throws Exception {
                loadingDialog.dismissLoadingDialog();
                final String message = task.getResult();
                if (task != null && !TextUtils.isEmpty(message)) {
                    History history = new History();
                    history.setTitle(url);
                    history.setMoreUrl(sql);
                    history.setTime(System.currentTimeMillis());
                    // Every non-empty result is saved to history, error messages included, with
                    // the connection url as the title and the statement text.
                    RealmHelper.getInstance().insertHistory(history);
                    if (message.equals("1")) {
                        //显示表头与列表
                        mTitleLayout.setVisibility(View.VISIBLE);
                        tableListView.setVisibility(View.VISIBLE);
                        // The visible list is a prefix of TableItemList, capped by the "pagenum"
                        // preference read again here. 120 rows with pagenum 50 show 50, and the
                        // text reports 120 found and 50 shown. Because it is a prefix, a displayed
                        // row's position is also its index in the full list.
                        if (TableItemList.size() > 0) {
                            List<TableItem> tableItemListShow = new ArrayList<>();
                            int dataNum = Math.min(TableItemList.size(), (new UserData(TableActivity.this).getInt("pagenum", 50)));
                            //只取前pagenum条数据
                            for (int i = 0; i < dataNum; i++) {
                                tableItemListShow.add(TableItemList.get(i));
                            }
                            //取列名
                            mTitleLayout.removeAllViews();
                            for (int i = 0; i < tableItemListShow.get(0).getColumns().size(); i++) {
                                View view = View.inflate(TableActivity.this, R.layout.head_item, null);
                                TextView tv_data = (TextView) view.findViewById(R.id.tv_data);
                                tv_data.setText(tableItemListShow.get(0).getColumns().get(i).getColumnname());
                                View viewSplit = new View(TableActivity.this);
                                // Divider sizes are converted from dp so they scale with screen
                                // density; see dipToPx for the rounding.
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dipToPx(TableActivity.this, 1), dipToPx(TableActivity.this, 30));
                                viewSplit.setBackgroundColor(Color.parseColor("#cccccc"));
                                viewSplit.setLayoutParams(layoutParams);
                                mTitleLayout.addView(view);
                                mTitleLayout.addView(viewSplit);
                            }
                            // The count text reports the full result size alongside the number of
                            // rows actually shown.
                            textViewQueryResult.setText("共查询到：" + TableItemList.size() + "条 当前显示前" + tableItemListShow.size() + "条");
                            System.out.println("TableItemList size=" + TableItemList.size());
                            tableDetailAdapter = new TableDetailAdapter(tableItemListShow, TableActivity.this);
                            // Long-pressing a row passes its position to showRowEditMenu, which
                            // reads TableItemList. This works because shown positions equal
                            // full-list indices.
                            tableDetailAdapter.setOnRowLongClickListener(new TableDetailAdapter.OnRowLongClickListener() {
                                @Override
                                public void onRowLongClick(int position) {
                                    showRowEditMenu(position);
                                }
                            });
                            tableListView.setAdapter(tableDetailAdapter);
                        } else {
                            textViewQueryResult.setText("共查询到：" + TableItemList.size() + "条");
                            System.out.println("TableItemList size=" + TableItemList.size());
                            // With no rows, the adapter receives the empty TableItemList itself.
                            tableDetailAdapter = new TableDetailAdapter(TableItemList, TableActivity.this);
                            tableDetailAdapter.setOnRowLongClickListener(new TableDetailAdapter.OnRowLongClickListener() {
                                @Override
                                public void onRowLongClick(int position) {
                                    showRowEditMenu(position);
                                }
                            });
                            tableListView.setAdapter(tableDetailAdapter);
                        }
                    } else {
                        //增删改语句
                        if (message.equals("2")) {
                            // A successful non-SELECT statement hides the table and shows
                            // updateSqlresult as text.
                            textViewQueryResult.setVisibility(View.VISIBLE);
                            textViewQueryResult.setText(updateSqlresult);
                            mTitleLayout.setVisibility(View.GONE);
                            tableListView.setVisibility(View.GONE);
                        } else {
                            //显示查询结果框
                            textViewQueryResult.setVisibility(View.VISIBLE);
                            // On error the table is hidden and a dialog shows the message. Its
                            // close button copies the error into the result view. Its AI button
                            // sends the error text, the statement and sqltype to a remote
                            // detection service.
                            mTitleLayout.setVisibility(View.GONE);
                            tableListView.setVisibility(View.GONE);
                            //出错时可交给AI检测
                            new AlertDialog.Builder(TableActivity.this).
                                    setTitle("提示")
                                    .setMessage(message)
                                    .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            textViewQueryResult.setText(task.getResult());
                                        }
                                    })
                                    .setPositiveButton("AI检测错误", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The checks run in order: not logged in opens
                                            // LoginWX, logged in but expired opens payforever, and
                                            // only then is the request made. The "isneedlogin"
                                            // check used by the run item is not applied here.
                                            if (new UserData(TableActivity.this).getDate("isLogin", "0").equals("1")) {
                                                if (Utils.isNotExpired(TableActivity.this)) {
                                                    String hint = message;
                                                    if (!TextUtils.isEmpty(hint)) {
                                                        loadingDialog.setLoadingText("检测中...");
                                                        loadingDialog.show();
                                                        Task.callInBackground(new Callable<String>() {
                                                            @Override
                                                            public String call() throws Exception {
                                                                try {
                                                                    // hint and sql are URL-encoded as UTF-8, while
                                                                    // version, openid and sqltype are appended as they
                                                                    // are.
                                                                    String json = HttpToolkit.getResult("http://service.example/nfc/mysql/aimysqldetect.php?version=" + Utils.getAppVersion(TableActivity.this) + "&openid=" + new UserData(TableActivity.this).getDate("openId", "0") + "&hint=" + URLEncoder.encode(hint, "UTF-8") + "&sql=" + URLEncoder.encode(sql, "UTF-8") + "&sqltype=" + sqltype);
                                                                    return json;
                                                                } catch (Exception e) {
                                                                    return e.getMessage();
                                                                }
                                                            }
                                                        }).continueWith(new Continuation<String, Object>() {
                                                            @Override
                                                            public Object then(Task<String> task) throws Exception {
                                                                loadingDialog.dismissLoadingDialog();
                                                                // The reply is parsed as HTML and flattened to plain
                                                                // text before being shown under a prefix line.
                                                                if (task != null && !TextUtils.isEmpty(task.getResult())) {
                                                                    //显示内容
                                                                    textViewQueryResult.setText("AI给出修改建议：\n" + (Html.fromHtml(task.getResult()).toString()));
                                                                }
                                                                return null;
                                                            }
                                                        }, Task.UI_THREAD_EXECUTOR);
                                                    } else {
                                                        Toast.makeText(TableActivity.this, "没有提示", Toast.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    payforever();
                                                }
                                            } else {
                                                LoginWX();
                                            }

                                        }
                                    })
                                    .create().show();
                        }

                    }
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Looks up the views and creates the loading dialog used by runSql, export and AI requests.
     * Registering the list for a context menu makes long presses call onCreateContextMenu.
     */
    private void initView() {
        loadingDialog = new LoadingDialog(this);
        web_view_container = (FrameLayout) findViewById(R.id.web_view_container);
        tableListView = (ListView) findViewById(R.id.mListView);
        mTitleLayout = (LinearLayout) findViewById(R.id.titleLayout);
        textViewQueryResult = (TextView) findViewById(R.id.textViewQueryResult);
        textViewQueryResult.setMovementMethod(ScrollingMovementMethod.getInstance());
        editTextQuery = (EditText) findViewById(R.id.editTextQuery);
        registerForContextMenu(tableListView);
    }

    /**
     * Builds the three-item row menu only when a result is present. The item ids 0, 1 and 2 are
     * the cases onContextItemSelected switches on, and info.position indexes TableItemList
     * directly, relying on the shown rows being its prefix.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (TableItemList != null && TableItemList.size() > 0) {
            // The pressed row is kept in a field because the item callback receives only the
            // MenuItem.
            selectTableItem = TableItemList.get(info.position);
            System.out.println("AdapterContextMenuInfo info.position=" + info.position);
            System.out.println("selectTableItem tablename=" + selectTableItem.tablename);
            System.out.println("selectTableItem tablename getColumns=" + selectTableItem.getColumns().toString());
            menu.add(0, 0, 0, "INSERT INTO");
            menu.add(0, 1, 0, "UPDATE");
            menu.add(0, 2, 0, "DELETE");
        }
    }

    /** A cell as a literal in generated SQL text: single quotes doubled, a null cell as NULL. */
    static String sqlLiteral(String value) {
        // Examples: "abc" gives 'abc', "it's" gives 'it''s', and null gives NULL without quotes.
        // Numbers are quoted too, so "5" gives '5'.
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }

    /**
     * Offers INSERT, UPDATE and DELETE for one row and only writes the generated statement into
     * the editor; the user must run it with the run item. A null list or an out-of-range position
     * returns without a dialog. The first column serves as the row key for UPDATE and DELETE, so
     * the row needs at least one column.
     */
    private void showRowEditMenu(int position) {
        if (TableItemList == null || position < 0 || position >= TableItemList.size()) {
            return;
        }
        final TableItem row = TableItemList.get(position);
        String tname = row.getTablename();
        // A row with no table name gets a placeholder word that the user must replace.
        final String table = TextUtils.isEmpty(tname) ? "表名" : tname;

        CharSequence[] menuItems = new CharSequence[]{"插入 (INSERT)", "修改 (UPDATE)", "删除 (DELETE)"};
        new AlertDialog.Builder(this)
                .setTitle("编辑该行")
                .setItems(menuItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // INSERT INTO table (col1, col2, col3) VALUES ('val1', 'val2', 'val3')
                            StringBuilder cols = new StringBuilder();
                            StringBuilder vals = new StringBuilder();
                            // Columns and values are joined in the same order, with commas only
                            // between items. A row id=1, name=O'Neil in table t gives INSERT INTO
                            // t (id,name) VALUES ('1','O''Neil');.
                            for (int i = 0; i < row.getColumns().size(); i++) {
                                if (i > 0) {
                                    cols.append(",");
                                    vals.append(",");
                                }
                                cols.append(row.getColumns().get(i).getColumnname());
                                vals.append(sqlLiteral(row.getColumns().get(i).getContent()));
                            }
                            String sql = "INSERT INTO " + table + " (" + cols + ") VALUES (" + vals + ");";
                            editTextQuery.setText(sql);
                        } else if (which == 1) {
                            // UPDATE table SET col1='val1', col2='val2' WHERE col1='val1'
                            StringBuilder sets = new StringBuilder();
                            // Every column, the key column included, is set to its current value,
                            // so the generated text changes nothing until the user edits it. For
                            // id=1, name=a it gives UPDATE t SET id='1',name='a' WHERE id='1'.
                            for (int i = 0; i < row.getColumns().size(); i++) {
                                if (i > 0) {
                                    sets.append(",");
                                }
                                sets.append(row.getColumns().get(i).getColumnname())
                                        .append("=").append(sqlLiteral(row.getColumns().get(i).getContent()));
                            }
                            // the first column is used to match the row
                            String pkCol = row.getColumns().get(0).getColumnname();
                            String pkVal = row.getColumns().get(0).getContent();
                            String sql = "UPDATE " + table + " SET " + sets + " WHERE " + pkCol + "=" + sqlLiteral(pkVal);
                            editTextQuery.setText(sql);
                        } else {
                            // DELETE FROM table WHERE col1='val1'
                            String pkCol = row.getColumns().get(0).getColumnname();
                            String pkVal = row.getColumns().get(0).getContent();
                            String sql = "DELETE FROM " + table + " WHERE " + pkCol + "=" + sqlLiteral(pkVal);
                            editTextQuery.setText(sql);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Handles the items added by onCreateContextMenu, using the row that method stored. It builds
     * the same INSERT, UPDATE and DELETE texts as showRowEditMenu, with the first column as the
     * key, and only puts them in the editor. Every id returns true, so no context item reaches the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The table name falls back to the same placeholder word used in showRowEditMenu.
        String tname = selectTableItem.getTablename();
        String table = TextUtils.isEmpty(tname) ? "表名" : tname;
        switch (item.getItemId()) {
            case 0:
                //insert into
                if (selectTableItem != null) {
                    StringBuilder sb = new StringBuilder();
                    StringBuilder filed = new StringBuilder();
                    // The column list and the value list are built in two passes over the same
                    // columns, each adding a comma after every entry except the last.
                    for (int i = 0; i < selectTableItem.getColumns().size(); i++) {
                        if (i == selectTableItem.getColumns().size() - 1) {
                            filed.append(selectTableItem.getColumns().get(i).getColumnname());
                        } else {
                            filed.append(selectTableItem.getColumns().get(i).getColumnname() + ",");
                        }
                    }
                    StringBuilder value = new StringBuilder();
                    for (int i = 0; i < selectTableItem.getColumns().size(); i++) {
                        if (i == selectTableItem.getColumns().size() - 1) {
                            value.append(sqlLiteral(selectTableItem.getColumns().get(i).getContent()));
                        } else {
                            value.append(sqlLiteral(selectTableItem.getColumns().get(i).getContent()) + ",");
                        }
                    }
                    sb.append("INSERT INTO " + table + " (" + filed.toString() + ") VALUES (");
                    sb.append(value);
                    sb.append(");");
                    editTextQuery.setText(sb.toString());
                }
                return true;
            case 1:
                //update
                if (selectTableItem != null) {
                    StringBuilder sb = new StringBuilder();
                    StringBuilder value = new StringBuilder();
                    for (int i = 0; i < selectTableItem.getColumns().size(); i++) {
                        if (i == selectTableItem.getColumns().size() - 1) {
                            value.append(selectTableItem.getColumns().get(i).getColumnname() + "=" + sqlLiteral(selectTableItem.getColumns().get(i).getContent()));
                        } else {
                            value.append(selectTableItem.getColumns().get(i).getColumnname() + "=" + sqlLiteral(selectTableItem.getColumns().get(i).getContent()) + ",");
                        }
                    }
                    sb.append("UPDATE " + table + " SET " + value.toString() + " WHERE " + selectTableItem.getColumns().get(0).getColumnname()
                            + "=" + sqlLiteral(selectTableItem.getColumns().get(0).getContent()));
                    editTextQuery.setText(sb.toString());
                }
                return true;
            case 2:
                //delete
                if (selectTableItem != null) {
                    String sql = "DELETE FROM " + table + " WHERE " + selectTableItem.getColumns().get(0).getColumnname()
                            + "=" + sqlLiteral(selectTableItem.getColumns().get(0).getContent());
                    editTextQuery.setText("" + sql);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }


    /**
     * Opens a bottom dialog for asking the AI service to write SQL. Run requires login and
     * unexpired status, then sends the question, app version, stored openId and sqltype, and shows
     * the reply in the answer field. Copy puts the answer on the clipboard, clear empties only the
     * question, and cancel closes the dialog.
     */
    private void showAI() {
        View contentView = getLayoutInflater().inflate(R.layout.dialog_ai, null);
        // This id is looked up in the dialog's own view, so it is the dialog's question field, not
        // the activity's SQL editor that shares the id.
        final EditText editQuestion = (EditText) contentView.findViewById(R.id.editTextQuery);
        final EditText editAnswer = (EditText) contentView.findViewById(R.id.editAnswer);
        AIBottomDialog dialog = new AIBottomDialog(TableActivity.this, contentView, new int[]{R.id.tv_run, R.id.tv_copy, R.id.tv_clear, R.id.tv_cancel});
        dialog.setOnBottomItemClickListener(new AIBottomDialog.OnBottomItemClickListener() {
            @Override
            public void onBottomItemClick(AIBottomDialog dialog, View v) {
                switch (v.getId()) {
                    case R.id.tv_run:
                        if (new UserData(TableActivity.this).getDate("isLogin", "0").equals("1")) {
                            if (Utils.isNotExpired(TableActivity.this)) {
                                // The question is read when run is pressed, so later edits are
                                // used on the next run. An empty question only shows a toast.
                                final String hint = editQuestion.getText().toString();
                                if (!TextUtils.isEmpty(hint)) {
                                    loadingDialog.setLoadingText("请求中...");
                                    loadingDialog.show();
                                    Task.callInBackground(new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            try {
                                                // The hint is URL-encoded as UTF-8, while the
                                                // version, openid and sqltype are appended
                                                // unencoded.
                                                String json = HttpToolkit.getResult("http://service.example/nfc/mysql/aimysql.php?version=" + Utils.getAppVersion(TableActivity.this) + "&openid=" + new UserData(TableActivity.this).getDate("openId", "0") + "&hint=" + URLEncoder.encode(hint, "UTF-8") + "&sqltype=" + sqltype);
                                                return json;
                                            } catch (Exception e) {
                                                return e.getMessage();
                                            }
                                        }
                                    }).continueWith(new Continuation<String, Object>() {
                                        @Override
                                        public Object then(Task<String> task) throws Exception {
                                            loadingDialog.dismissLoadingDialog();
                                            // Unlike the detection reply, this one keeps its HTML
                                            // styling, because the Spanned is set directly into
                                            // the answer field.
                                            if (task != null && !TextUtils.isEmpty(task.getResult())) {
                                                //显示内容
                                                editAnswer.setText(Html.fromHtml(task.getResult()));
                                            }
                                            return null;
                                        }
                                    }, Task.UI_THREAD_EXECUTOR);
                                } else {
                                    Toast.makeText(TableActivity.this, "请输入需求", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                payforever();
                            }
                        } else {
                            LoginWX();
                        }

                        break;
                    case R.id.tv_copy:
                        if (!TextUtils.isEmpty(editAnswer.getText().toString())) {
                            // Copies the answer field's current text, so any edits the user made
                            // to it are included.
                            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("text", editAnswer.getText().toString());
                            cm.setPrimaryClip(clip);
                            Toast.makeText(TableActivity.this, "结果已复制", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(TableActivity.this, "没有发现内容", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.tv_clear:
                        editQuestion.setText("");
                        break;
                    case R.id.tv_cancel:
                        dialog.dismiss();
                        break;
                }

            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.bottmShow();
    }

    /**
     * Short toast helper, used mainly by the payment messages in mHandler.
     */
    private void showToast(String st) {
        Toast.makeText(this, st, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the user to log in and, on confirm, sends a WeChat OAuth request for the
     * snsapi_userinfo scope through the app-wide API object; this method does not wait for the
     * outcome.
     */
    private void LoginWX() {
        new AlertDialog.Builder(TableActivity.this)
                .setTitle("温馨提示")
                .setMessage("请先登陆")
                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("微信登陆", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // The WeChat app must be installed before any request is sent. A
                            // missing app or an exception from the SDK call ends in a short toast.
                            if (AppApplication.getIWXAPI().isWXAppInstalled()) {
                                // send oauth request
                                final SendAuth.Req req = new SendAuth.Req();
                                req.scope = "snsapi_userinfo";
                                req.state = "none";
                                AppApplication.getIWXAPI().sendReq(req);
                            } else {
                                Toast.makeText(TableActivity.this, "未安装微信", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(TableActivity.this, "启动微信失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).create().show();
    }


    /**
     * Created as a field initializer during activity construction, so the handler uses the main
     * thread's looper and every case runs on the UI thread. Worker threads and network helpers
     * post here, and the codes chain: 4 and 6 start WeChat and Alipay payments, 7 checks the
     * Alipay result and sends 12 on success, 12 marks the user VIP and refreshes login data, and
     * 71 stores that login data.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 71:
                    // The login reply is expected as the "result" string in the message bundle. A
                    // status other than "200", or any parse failure, shows the same failure toast
                    // and stores nothing.
                    Bundle data = msg.getData();
                    try {
                        System.out.println("reee=" + data.getString("result"));
                        JSONObject jobj = new JSONObject(data.getString("result"));
                        if (jobj.optString("status").equals("200")) {
                            JSONObject singleJobj = jobj.optJSONObject("data");
                            // All five fields are read before any is saved, and getString throws
                            // on a missing key, so a partial reply saves nothing. The isLogin "1"
                            // saved below is what the run and AI gates check.
                            String nickName = singleJobj.getString("nickName");   //昵称
                            String avatarUrl = singleJobj.getString("avatarUrl");   //头像地址
                            String openId = singleJobj.getString("openId");   //openid
                            String vip = singleJobj.getString("vip");     //是否会员 1会员；0未会员
                            String expire = singleJobj.getString("expire");    //到期时间
                            //保存登录信息
                            new UserData(TableActivity.this).saveDate("nickName", nickName);
                            new UserData(TableActivity.this).saveDate("avatarUrl", avatarUrl);
                            new UserData(TableActivity.this).saveDate("openId", openId);
                            new UserData(TableActivity.this).saveDate("vip", vip);
                            new UserData(TableActivity.this).saveDate("isLogin", "1");
                            new UserData(TableActivity.this).saveDate("expire", expire);
                            // The VIP greeting appears only when vip is "1"; other values are
                            // still saved.
                            if (vip.equals("1")) {
                                Toast.makeText(TableActivity.this, "欢迎尊敬的VIP会员用户", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(TableActivity.this, "登陆失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {

                        Toast.makeText(TableActivity.this, "登陆失败", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 12:
                    try {
                        showToast("支付成功");
                        //更新VIP状态
                        new UserData(TableActivity.this).saveDate("vip", "1");
                        Toast.makeText(TableActivity.this, "支付成功!", Toast.LENGTH_LONG).show();
                        // VIP is first set locally. Then, when an openId is stored, the login
                        // endpoint is queried again with it, and the reply arrives as message 71,
                        // which overwrites vip, expire and the other saved fields.
                        String openId = new UserData(TableActivity.this).getDate("openId", "");
                        if (!TextUtils.isEmpty(openId)) {
                            NetworkUtil.sendWxAPI(mHandler, "http://service.example/nfc/mysql/login.php?code=" + "&version=" + Utils.getAppVersion(TableActivity.this) + "&openId=" + openId, 71);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case 4:
                    try {
                        // Parses the order JSON fetched by payforever into a PayReq. A missing
                        // field throws and shows an order error toast instead of sending the
                        // request.
                        JSONObject dataObj = new JSONObject(json);
                        PayReq req = new PayReq();
                        req.appId = dataObj.getString("appid");
                        req.partnerId = dataObj.getString("partnerid");
                        req.prepayId = dataObj.getString("prepayid");
                        req.nonceStr = dataObj.getString("noncestr");
                        req.timeStamp = dataObj.getString("timestamp");
                        req.packageValue = dataObj.getString("package");
                        req.sign = dataObj.getString("sign");
                        req.extData = "appbtdownload"; // optional
                        showToast("前往支付...");
                        AppApplication.getIWXAPI().sendReq(req);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast("获取订单出错3...");
                    }
                    break;
                case 5:
                    showToast("获取订单失败");
                    break;
                //支付宝
                case 6: {
                    showToast("前往支付...");
                    // payV2 blocks until the payment UI finishes, so it runs on a new thread, and
                    // its result map comes back as message 7 for handling on the UI thread.
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(TableActivity.this);
                            // The second argument asks the SDK to show its own loading indicator
                            // while paying.
                            Map<String, String> result = alipay.payV2(json, true);
                            System.out.println("orderInfo=" + result.toString());
                            Message msg = new Message();
                            msg.what = 7;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };

                    // 必须异步调用
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();

                }
                break;
                case 7: {
                    // The raw result map is wrapped by PayResult. Only the status string decides
                    // success, and success is forwarded as message 12.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    System.out.println("order resultInfo=" + resultInfo);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        mHandler.sendEmptyMessage(12);
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        showToast("支付失败，请重试");
                    }
                }
                break;
                case 8:
                    showToast("添加vip失败，联系客服");
                    break;
                case 9:
                    showToast("添加VIP成功");
                    break;
            }
        }
    };


    /**
     * Opens the membership purchase dialog. It resets to WeChat and plan 1, lets the radio group
     * switch plan and price, and on confirm fetches an order for the chosen channel on a worker
     * thread. The outcome reaches mHandler as 4 or 6 for a non-empty reply, or 5 otherwise.
     */
    private void payforever() {
        payType = 0;
        vipType = 1;
        View contentView = getLayoutInflater().inflate(R.layout.dialog_pay_type, null);
        final ImageView mIvWeichatSelect = (ImageView) contentView.findViewById(R.id.iv_buy_weichat_select);
        final ImageView mIvAliSelect = (ImageView) contentView.findViewById(R.id.iv_buy_alipay_select);
        RadioGroup rg = (RadioGroup) contentView.findViewById(R.id.rggroup);
        final TextView txtmoney = (TextView) contentView.findViewById(R.id.txtmoney);

        TextView txtnick = (TextView) contentView.findViewById(R.id.txtnick);
        ImageView ivCourseimage = (ImageView) contentView.findViewById(R.id.iv_course_image);
        // Shows the stored nickname and expiry so the user sees their current status before
        // paying.
        txtnick.setText(new UserData(TableActivity.this).getDate("nickName", "") + " " + "到期时间:" + new UserData(TableActivity.this).getDate("expire", ""));
        TextView txtdescription = (TextView) contentView.findViewById(R.id.txtdescription);
        final TextView txtmoney2 = (TextView) contentView.findViewById(R.id.txtmoney2);
        // setFlags replaces all paint flags, so anti-aliasing is combined with the strike-through
        // to keep the crossed-out price smooth.
        txtmoney2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG |
                Paint.ANTI_ALIAS_FLAG);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override

            public void onCheckedChanged(RadioGroup group, int checkedId) {


                // Each plan sets vipType and shows its price from the money1, money12 or money99
                // preference, falling back to a built-in default. Only vipType, not the displayed
                // price, is sent with the order request.
                switch (checkedId) {
                    case R.id.rb1: {
                        vipType = 1;
                        txtmoney.setText(new UserData(TableActivity.this).getDate("money1", "5.00"));
                        txtmoney2.setText("原价¥:10.00");
                        break;
                    }
                    case R.id.rb2: {
                        vipType = 12;
                        txtmoney.setText(new UserData(TableActivity.this).getDate("money12", "30.00"));
                        txtmoney2.setText("原价¥:60.00");
                        break;
                    }
                    case R.id.rb3: {
                        vipType = 99;
                        txtmoney.setText(new UserData(TableActivity.this).getDate("money99", "100.00"));
                        txtmoney2.setText("原价¥:100.00");
                        break;
                    }
                }

            }

        });
        txtdescription.setText("您的支持是对我们最大的鼓励！为了APP持续更新维护与AI智能功能改进欢迎投食！如遇充值遇到问题欢迎截图发邮箱留言support@mail.example");

        txtmoney.setText(new UserData(TableActivity.this).getDate("money1", "5.00"));
        // The four ids tell the dialog which views report clicks to the listener below.
        AIBottomDialog dialog = new AIBottomDialog(TableActivity.this, contentView, new int[]{R.id.ll_pay_weichat, R.id.ll_pay_ali, R.id.tv_confirm, R.id.tv_cancel});
        dialog.setOnBottomItemClickListener(new AIBottomDialog.OnBottomItemClickListener() {
            @Override
            public void onBottomItemClick(AIBottomDialog dialog, View v) {

                switch (v.getId()) {
                    case R.id.ll_pay_ali:
                        // The icons change only when the channel actually switches, so repeated
                        // taps on the current channel do nothing.
                        if (PAY_TYPE_ALIBABA != payType) {
                            mIvWeichatSelect.setImageDrawable(getResources().getDrawable(R.mipmap.paytype_unselect));
                            mIvAliSelect.setImageDrawable(getResources().getDrawable(R.mipmap.paytype_select));
                            payType = PAY_TYPE_ALIBABA;
                        }
                        break;

                    case R.id.ll_pay_weichat:
                        if (payType != PAY_TYPE_WECHAT) {
                            mIvWeichatSelect.setImageDrawable(getResources().getDrawable(R.mipmap.paytype_select));
                            mIvAliSelect.setImageDrawable(getResources().getDrawable(R.mipmap.paytype_unselect));
                            payType = PAY_TYPE_WECHAT;
                        }
                        break;

                    case R.id.tv_confirm:
                        // The dialog closes before the order request, so later failures can only
                        // be reported by toast.
                        dialog.cancel();
                        if (payType == PAY_TYPE_WECHAT) {
                            // WeChat orders need the WeChat app installed; otherwise only a toast
                            // appears and no request is made.
                            if (AppApplication.getIWXAPI().isWXAppInstalled()) {
                                showToast("获取订单中...");
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This url is a local variable that shadows the connection
                                        // url field.
                                        String url = "http://service.example/nfc/mysql/getOrder.php?type=" + vipType + "&version=" + Utils.getAppVersion(TableActivity.this) + "&openid=" + new UserData(TableActivity.this).getDate("openId", "");
                                        try {
                                            // Exceptions are printed and not rethrown. The
                                            // non-empty check on json below then picks message 4
                                            // or 5.
                                            json = HttpToolkit.getResult(url);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        System.out.println("order info=" + json);
                                        if (!TextUtils.isEmpty(json)) {
                                            mHandler.sendEmptyMessage(4);
                                        } else {
                                            mHandler.sendEmptyMessage(5);
                                        }
                                    }
                                }).start();
                            } else {
                                Toast.makeText(TableActivity.this, "未安装微信!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Alipay needs its app installed. The order reply is passed unchanged
                            // to message 6, which hands it to payV2.
                            if (CheckApkExist.checkAliPayInstalled(TableActivity.this)) {
                                showToast("获取订单中...");
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String url = "http://service.example/nfc/mysql/alipay/test/alipayOrder.php?type=" + vipType + "&openid=" + new UserData(TableActivity.this).getDate("openId", "") + "&version=" + Utils.getAppVersion(TableActivity.this);
                                        try {
                                            json = HttpToolkit.getResult(url);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        System.out.println("order info=" + json);
                                        if (!TextUtils.isEmpty(json)) {
                                            mHandler.sendEmptyMessage(6);
                                        } else {
                                            mHandler.sendEmptyMessage(5);
                                        }
                                    }
                                }).start();
                            } else {
                                Toast.makeText(TableActivity.this, "未安装支付宝!", Toast.LENGTH_SHORT).show();
                            }
                        }

                        break;

                    // Cancel only closes the dialog; payType and vipType keep their values until
                    // the next payforever call resets them.
                    case R.id.tv_cancel:
                        Toast.makeText(TableActivity.this, "取消支付!", Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                        break;
                }
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.bottmShow();
    }

}
