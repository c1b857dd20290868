/*
 * Shows saved database connections in a menu list, headed by a built-in local SQLite practice
 * entry, and the tables of the chosen connection in a second list. Choosing a connection, by a tap
 * or by initList, loads its tables in a background Bolts task. That task picks a per-type helper
 * from the stored database type, then, on the UI thread, either sets a new TableAdapter or shows
 * the error text in an alert. Tapping a table starts TableActivity with the current connection's
 * details as extras. dbModelList, dbTableList, currentDbModel and deletemodel are shared by the
 * list listeners, the load tasks and the context menu, so a row position means something only
 * against the list its adapter was built from.
 */
package com.dorletec.mysql;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ListFragment extends Fragment {
    /**
     * Id given to the built-in practice row by getListWithPractice; the context menu checks it to
     * skip that row, so a saved connection with this id would also get no menu.
     */
    public static final int PRACTICE_DB_ID = -1;

    /**
     * Backs the menu list; after onCreateView, index 0 is the practice entry, so positions run one
     * ahead of RealmHelper's list. It is replaced, not refilled, each time the menu is rebuilt.
     */
    List<DbModel> dbModelList = new ArrayList<DbModel>();
    /**
     * Backs the table list. Load tasks reassign it on a background thread and read it back on the
     * UI thread, and the table-tap handler indexes it by row, so it must be the list the current
     * TableAdapter holds.
     */
    List<DbTable> dbTableList = new ArrayList<DbTable>();

    ListView menuListView;
    ListView dataListView;
    /**
     * Row captured in onCreateContextMenu and read in onContextItemSelected, so the menu must be
     * built before an item is chosen; it is also the row that gets edited.
     */
    public DbModel deletemodel;
    LoadingDialog loadingDialog;
    MenuAdapter menuAdapter;
    TableAdapter tableAdapter;
    /**
     * Connection whose tables are shown; null after RefreshList, in which case table taps send
     * empty strings and the type "mysql".
     */
    DbModel currentDbModel;

    /**
     * Builds a fresh list: a practice entry with id PRACTICE_DB_ID at index 0, then every model
     * RealmHelper returns, e.g. two saved connections give three rows.
     */
    private List<DbModel> getListWithPractice() {
        List<DbModel> result = new ArrayList<DbModel>();
        DbModel practice = new DbModel();
        practice.setId(PRACTICE_DB_ID);
        practice.setDbname("本地练习库");
        practice.setDatabasetype("sqlite");
        practice.setUrl("sqlite://practice");
        result.add(practice);
        result.addAll(RealmHelper.getInstance().getDbModelList());
        return result;
    }

    /**
     * Rebuilds the menu and loads tables for dbModel without any password prompt. Unlike a menu
     * tap, currentDbModel switches before the load, so a failed load leaves it set to dbModel
     * while the table pane stays empty.
     */
    public void initList(DbModel dbModel) {
        dbModelList.clear();
        dbModelList = getListWithPractice();
        menuAdapter = new MenuAdapter(dbModelList, getContext());
        // 选中当前数据库对应的项
        for (int i = 0; i < dbModelList.size(); i++) {
            // If several rows share the id, the last match stays selected; if none matches, no
            // selection is set.
            if (dbModelList.get(i).getId() == dbModel.getId()) {
                menuAdapter.setSelectedPosition(i);
            }
        }
        menuListView.setAdapter(menuAdapter);

        currentDbModel = dbModel;

        loadingDialog.setLoadingText("加载表...");
        loadingDialog.show();

        // Details are copied into final locals, as the anonymous callable can only capture finals,
        // and so it never reads currentDbModel while running.
        final String url = currentDbModel.getUrl();
        System.out.println("url=" + url);
        final String user = currentDbModel.getUser();
        final String password = currentDbModel.getPassword();
        final String sqltype = currentDbModel.getDatabasetype();
        // Cleared on the UI thread before the background load, and the shown adapter is told, so
        // the pane is empty while loading. The load then replaces the reference rather than
        // filling this list.
        dbTableList.clear();
        if (tableAdapter != null) tableAdapter.notifyDataSetChanged();
        Task.callInBackground(new Callable<String>() {
            public String call() throws Exception {
                try {
                    // Types match as exact lowercase strings. A type outside the five listed
                    // leaves dbTableList as the cleared list and still returns "1", so an empty
                    // table pane is shown.
                    if("sqlite".equals(sqltype)){
                        dbTableList = SQLiteDBUtil.getTables(getContext());
                    }else if (sqltype.equals("mysql")) {
                        dbTableList = DBUtil.getTables(url, user, password);
                    }
                    if (sqltype.equals("sqlserver")) {
                        dbTableList = SqlserverDBUtil.getTables(url, user, password);
                    }
                    if (sqltype.equals("oracle")) {
                        dbTableList = OracleDBUtil.getTables(url, user, password);
                    }
                    if (sqltype.equals("postgresql")) {
                        dbTableList = PostgreSQLDBUtil.getTables(url, user, password);
                    }
                    // "1" is the success marker. On failure the exception message (or, without
                    // one, the exception itself) is returned instead and shown as the dialog text.
                    return "1";
                } catch (Exception e) {
                    return TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
                }
            }
        }).continueWith(new Continuation<String, Object> () {
            @Override
            public Object then(Task<String> task) throws Exception {
                // Runs on UI_THREAD_EXECUTOR, so the adapter and dialogs below may touch views;
                // the loading dialog closes first on every path.
                loadingDialog.dismissLoadingDialog();
                // Only a missing task lands here. The loading dialog is closed and the emptied
                // table list is shown, but no error is shown.
                if (task == null || TextUtils.isEmpty(task.getResult())) {
                    return null;
                }
                if (task.getResult().equals("1")) {
                    // A new adapter is needed because the old one still holds the list that was
                    // cleared, not the reference the background load assigned.
                    tableAdapter = new TableAdapter(dbTableList, getContext());
                    dataListView.setAdapter(tableAdapter);
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext()).
                            setTitle("连接失败").
                            setMessage(task.getResult()).
                            setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    alertDialog.show();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Re-reads saved connections into the existing menu adapter and empties the table pane. Does
     * nothing until onCreateView has made menuAdapter; currentDbModel is cleared, so no connection
     * counts as shown.
     */
    public void RefreshList(){
        if(menuAdapter != null){
            currentDbModel = null;
            dbModelList = getListWithPractice();
            menuAdapter.refresh(dbModelList);
            // Clearing and setting a fresh adapter together keeps table taps from indexing rows of
            // a connection no longer current.
            dbTableList.clear();
            tableAdapter = new TableAdapter(dbTableList, getContext());
            dataListView.setAdapter(tableAdapter);
        }
    }

    /**
     * Inflates the two lists, wires the tap handlers and fills the menu; no tables load until a
     * row is tapped or initList is called.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        menuListView = (ListView) view.findViewById(R.id.menuListView);
        dataListView = (ListView) view.findViewById(R.id.dataListView);

        dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes dbTableList, which lines up with the rows because every path
                // that sets a TableAdapter builds it from the current dbTableList.
                String tablename = dbTableList.get(position).getTablename();
                Intent intent = new Intent(getContext(), TableActivity.class);
                intent.putExtra("tablename", tablename);
                // With no current connection each extra still gets a value: empty strings for the
                // connection fields and "mysql" for the type.
                intent.putExtra("url",currentDbModel != null ? currentDbModel.getUrl() : "");
                intent.putExtra("user",currentDbModel != null ? currentDbModel.getUser() : "");
                intent.putExtra("password",currentDbModel != null ? currentDbModel.getPassword() : "");
                intent.putExtra("sqltype",currentDbModel != null ? currentDbModel.getDatabasetype() : "mysql");
                getContext().startActivity(intent);
            }
        });

        // One LoadingDialog is shared by every load path, and each sets its text before showing
        // it.
        loadingDialog = new LoadingDialog(getContext());

        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The current model switches only once the tapped model's tables load, so table
                // taps keep using the model whose tables are shown.
                final DbModel tappedModel = dbModelList.get(position);
                final String sqltype = tappedModel.getDatabasetype();
                // SQLite rows go straight to initList, which skips the password prompt and
                // switches currentDbModel at once.
                if("sqlite".equals(sqltype)){
                    initList(tappedModel);
                    return;
                }
                final String url = tappedModel.getUrl();
                System.out.println("url=" + url);
                final String user = tappedModel.getUser();
                final String password = tappedModel.getPassword();

                UserData userData = new UserData(getContext());
                // The "needmima" setting, read with default "0", decides whether a password prompt
                // guards each non-SQLite tap; only "1" turns it on.
                String needMima = userData.getDate("needmima", "0");
                if(needMima.equals("1")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final LinearLayout liner = new LinearLayout(getContext());
                    liner.setOrientation(LinearLayout.VERTICAL);
                    TextView label = new TextView(getContext());
                    label.setText("数据库->"+tappedModel.getDbname()+"->用户："+user);
                    liner.addView(label);
                    final EditText input = new EditText(getContext());
                    input.setHint("输入密码");
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    liner.addView(input);
                    builder.setView(liner);
                    builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // The typed text must equal the password stored with the connection;
                            // it is only compared, and the load still uses the stored password.
                            if (input.getText().toString().equals(password)) {
                                loadingDialog.setLoadingText("加载表...");
                                loadingDialog.show();
                                dbTableList.clear();
                                if (tableAdapter != null) tableAdapter.notifyDataSetChanged();
                                Task.callInBackground(new Callable<String>() {
                                    public String call() throws Exception {
                                        try {
                                            if("sqlite".equals(sqltype)){
                                                dbTableList = SQLiteDBUtil.getTables(getContext());
                                            }else  if (sqltype.equals("mysql")) {
                                                dbTableList = DBUtil.getTables(url, user, password);
                                            }
                                            if (sqltype.equals("sqlserver")) {
                                                dbTableList = SqlserverDBUtil.getTables(url, user, password);
                                            }
                                            if (sqltype.equals("oracle")) {
                                                dbTableList = OracleDBUtil.getTables(url, user, password);
                                            }
                                            if (sqltype.equals("postgresql")) {
                                                dbTableList = PostgreSQLDBUtil.getTables(url, user, password);
                                            }
                                            return "1";
                                        } catch (Exception e) {
                                            return TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
                                        }
                                    }
                                }).continueWith(new Continuation<String, Object> () {
                                    @Override
                                    public Object then(Task<String> task) throws Exception {
                                        loadingDialog.dismissLoadingDialog();
                                        if (task == null || TextUtils.isEmpty(task.getResult())) {
                                            return null;
                                        }
                                        if (task.getResult().equals("1")) {
                                            tableAdapter = new TableAdapter(dbTableList, getContext());
                                            dataListView.setAdapter(tableAdapter);
                                            // On success the highlight moves to the tapped row and
                                            // the prompt is dismissed; a failed load keeps the
                                            // earlier highlight and shows the error alert instead.
                                            menuAdapter.setSelectedPosition(position);
                                            currentDbModel = tappedModel;
                                            dialog.dismiss();
                                        } else {
                                            AlertDialog alertDialog = new AlertDialog.Builder(getContext()).
                                                    setTitle("连接失败").
                                                    setMessage(task.getResult()).
                                                    setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).create();
                                            alertDialog.show();
                                        }
                                        return null;
                                    }
                                },Task.UI_THREAD_EXECUTOR);
                            } else {
                                // A wrong password starts no load, leaving the shown tables and
                                // the selection as they were.
                                Toast.makeText(getContext(),"密码跟新建连接时输入的密码不匹配！",Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }else{
                    // Without the prompt the same sequence runs directly: show the loading dialog,
                    // empty the pane, fetch in the background, then apply on the UI thread.
                    loadingDialog.setLoadingText("加载表...");
                    loadingDialog.show();
                    dbTableList.clear();
                    if (tableAdapter != null) tableAdapter.notifyDataSetChanged();
                    Task.callInBackground(new Callable<String>() {
                        public String call() throws Exception {
                            try {
                                if("sqlite".equals(sqltype)){
                                    dbTableList = SQLiteDBUtil.getTables(getContext());
                                } else if (sqltype.equals("mysql")) {
                                    dbTableList = DBUtil.getTables(url, user, password);
                                }
                                if (sqltype.equals("sqlserver")) {
                                    dbTableList = SqlserverDBUtil.getTables(url, user, password);
                                }
                                if (sqltype.equals("oracle")) {
                                    dbTableList = OracleDBUtil.getTables(url, user, password);
                                }
                                if (sqltype.equals("postgresql")) {
                                    dbTableList = PostgreSQLDBUtil.getTables(url, user, password);
                                }
                                return "1";
                            } catch (Exception e) {
                                return TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
                            }
                        }
                    }).continueWith(new Continuation<String, Object> () {
                        @Override
                        public Object then(Task<String> task) throws Exception {
                            loadingDialog.dismissLoadingDialog();
                            if (task == null || TextUtils.isEmpty(task.getResult())) {
                                return null;
                            }
                            if (task.getResult().equals("1")) {
                                tableAdapter = new TableAdapter(dbTableList, getContext());
                                dataListView.setAdapter(tableAdapter);
                                // Same success handling as the prompted path, with no prompt to
                                // dismiss.
                                menuAdapter.setSelectedPosition(position);
                                currentDbModel = tappedModel;
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).
                                        setTitle("连接失败").
                                        setMessage(task.getResult()).
                                        setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create();
                                alertDialog.show();
                            }
                            return null;
                        }
                    },Task.UI_THREAD_EXECUTOR);
                }
            }
        });

        // The menu is filled here, before any row is chosen, so saved connections appear as soon
        // as the view is created.
        dbModelList = getListWithPractice();
        menuAdapter = new MenuAdapter(dbModelList, getContext());
        menuListView.setAdapter(menuAdapter);
        //注册上下文菜单
        registerForContextMenu(menuListView);
        return view;
    }


    /**
     * 上下文菜单的弹出
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because only menuListView, an AdapterView, is registered for a context
        // menu; info.position indexes dbModelList, whose row 0 is the practice entry.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        deletemodel = dbModelList.get(info.position);
        // 本地练习库不弹出菜单
        if(deletemodel != null && deletemodel.getId() == PRACTICE_DB_ID)
            return;
        // Ids 0 and 1 are the values onContextItemSelected switches on; the practice row gets no
        // items, so it can be neither deleted nor edited.
        menu.add(0, 0, 0, "删除");
        menu.add(0, 1, 0, "编辑");
    }

    /**
     * 长按菜单项时的响应
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // Deletes by id from storage, then RefreshList rebuilds the menu and empties the
                // table pane, even when another connection's tables were shown.
                RealmHelper.getInstance().deleteDbModel(deletemodel.getId());
                RefreshList();
                break;
            case 1:
                // Only mysql and sqlserver connections have an edit dialog; choosing edit for any
                // other type does nothing.
                if (deletemodel.getDatabasetype().equals("mysql")) {
                    DBEditDialog dbEditDialog = new DBEditDialog(getContext(), deletemodel);
                    dbEditDialog.setCancelable(true);
                    dbEditDialog.setCanceledOnTouchOutside(true);
                    dbEditDialog.show();
                } else if (deletemodel.getDatabasetype().equals("sqlserver")) {
                    SQLServerDBEditDialog dbEditDialog = new SQLServerDBEditDialog(getContext(), deletemodel);
                    dbEditDialog.setCancelable(true);
                    dbEditDialog.setCanceledOnTouchOutside(true);
                    dbEditDialog.show();
                }
                break;
        }
        // Returns true for every item id, so the menu event always counts as handled here.
        return true;
    }

    /**
     * 设置fragment可见状态
     * @param isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only passes the flag to the superclass; a change in visibility triggers no loading here.
        super.setUserVisibleHint(isVisibleToUser);
    }
}
