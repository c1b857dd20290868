/*
 * Dialog that edits a stored DbModel as a SQL Server connection: onCreate fills five fields from
 * the record, and three buttons cancel, save or test. Save and test both stop at the first empty
 * field with a toast, then build a jTDS JDBC URL from host, port and database name. Save writes
 * the values onto the same bean, stores it through RealmHelper.updateDbModel and sends a local
 * REFRESHMENULIST broadcast carrying the bean before closing. Test runs
 * SqlserverDBUtil.testConnection on a background thread behind a loading dialog, shows the outcome
 * on the UI thread, and stores nothing.
 */
package com.dorletec.mysql;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import java.util.concurrent.Callable;

/**
 * SQLServer数据库设置弹窗
 */

public class SQLServerDBEditDialog extends AlertDialog implements View.OnClickListener {

    Context mContext;
    DbModel bean;
    EditText et_name, et_ip, et_port, et_user, et_password;
    Button mBtnCancel, mBtnConnect, mBtnTest;
    /**
     * Shown while a test connection runs and dismissed when its continuation starts.
     */
    LoadingDialog loadingDialog;

    /**
     * These fields are overwritten from the inputs before each save or test; the background
     * callable reads url, user and password from here.
     */
    private String url = "jdbc:mysql://";
    private String ip = "203.0.113.10";
    private String port = "203.0.113.10";
    private String dbname = "nf6";
    /**
     * autoReconnect and characterEncoding have no input field, so these values are written into
     * the bean unchanged on every save.
     */
    private String autoReconnect = "false";
    private String characterEncoding = "utf8";
    private String user = "root";
    private String password = "PASSWORD_PLACEHOLDER";

    /**
     * bean must be non-null: onCreate reads it to fill the fields, and a save updates this same
     * object.
     */
    public SQLServerDBEditDialog(Context context, DbModel bean) {
        super(context);
        this.mContext = context;
        this.bean = bean;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editsqldbdialog);
        loadingDialog = new LoadingDialog(getContext());
        et_name = (EditText) findViewById(R.id.et_name);
        et_name.setText(bean.getDbname());
        et_ip = (EditText) findViewById(R.id.et_ip);
        et_ip.setText(bean.getIp());
        et_port = (EditText) findViewById(R.id.et_port);
        et_port.setText(bean.getPort());
        et_user = (EditText) findViewById(R.id.et_user);
        et_user.setText(bean.getUser());
        et_password = (EditText) findViewById(R.id.et_password);
        et_password.setText(bean.getPassword());
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the EditTexts inside an
        // AlertDialog.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Back and outside touches do not close the dialog; only Cancel or a successful save does.
        setCancelable(false);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);
        mBtnConnect = (Button) findViewById(R.id.btn_connect);
        mBtnConnect.setOnClickListener(this);
        mBtnTest = (Button) findViewById(R.id.btn_test);
        mBtnTest.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                this.dismiss();
                break;
            case R.id.btn_connect:
                // Checks run in field order and only the first empty field is reported; the
                // password must also be non-empty.
                if (TextUtils.isEmpty(et_name.getText().toString())) {
                    Toast.makeText(mContext, "数据库名不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_ip.getText().toString())) {
                    Toast.makeText(mContext, "主机不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_port.getText().toString())) {
                    Toast.makeText(mContext, "端口不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_user.getText().toString())) {
                    Toast.makeText(mContext, "用户名不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_password.getText().toString())) {
                    Toast.makeText(mContext, "密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                dbname = et_name.getText().toString();
                ip = et_ip.getText().toString();
                port = et_port.getText().toString();
                user = et_user.getText().toString();
                password = et_password.getText().toString();
                url = "jdbc:jtds:sqlserver://"+ip+":"+ port+";databaseName="+ dbname;
                System.out.println("url="+url);
                bean.setDbname(dbname);
                bean.setIp(ip);
                bean.setPort(port);
                bean.setUser(user);
                // The type is fixed to sqlserver whatever the record held before.
                bean.setDatabasetype("sqlserver");
                bean.setPassword(password);
                bean.setAutoReconnect(autoReconnect);
                bean.setCharacterEncoding(characterEncoding);
                bean.setUrl(url);
                // updateDbModel uses copyToRealmOrUpdate, so the stored record with the bean's key
                // is replaced by these values.
                RealmHelper.getInstance().updateDbModel(bean);
                //刷新
                Intent intent = new Intent();
                // Listeners registered for REFRESHMENULIST through LocalBroadcastManager receive
                // the updated bean.
                intent.setAction("REFRESHMENULIST");
                intent.putExtra("DbModel",bean);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                this.dismiss();
                break;
            case R.id.btn_test:
                if (TextUtils.isEmpty(et_name.getText().toString())) {
                    Toast.makeText(mContext, "数据库名不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_ip.getText().toString())) {
                    Toast.makeText(mContext, "主机不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_port.getText().toString())) {
                    Toast.makeText(mContext, "端口不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_user.getText().toString())) {
                    Toast.makeText(mContext, "用户名不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_password.getText().toString())) {
                    Toast.makeText(mContext, "密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                dbname = et_name.getText().toString();
                ip = et_ip.getText().toString();
                port = et_port.getText().toString();
                user = et_user.getText().toString();
                password = et_password.getText().toString();
                // Test uses the typed values without writing them to the bean or the database.
                loadingDialog.setLoadingText("测试连接中...");
                loadingDialog.show();
                url = "jdbc:jtds:sqlserver://"+ip+":"+ port+";databaseName="+ dbname;
                System.out.println("url="+url);
                // The connection attempt runs off the UI thread, since a JDBC connect blocks while
                // it reaches the server.
                Task.callInBackground(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return SqlserverDBUtil.testConnection(url, user, password);
                    }
                }).continueWith(new Continuation<String, Object>() {
                    @Override
                    public Object then(Task<String> task) throws Exception {
                        // Dismissed first, so the loading dialog closes on every outcome,
                        // including the silent return below.
                        loadingDialog.dismissLoadingDialog();
                        // A null task or an empty result shows no dialog at all.
                        if (null==task || TextUtils.isEmpty(task.getResult()))
                            return null;
                        // Exactly "1" counts as success; any other text is treated as an error
                        // message and appended to the failure dialog.
                        if (task.getResult().equals("1")){
                            AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                                    .setMessage("测试连接成功！")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                            alertDialog.show();
                        }else {
                            AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                                    .setTitle("连接失败")
                                    .setMessage("请确保表名、主机、用户、密码是否正确\n" + task.getResult())
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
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
                break;
            default:
                break;
        }
    }

}
