/*
 * A dialog that edits one saved MySQL connection setting, a DbModel passed in by the caller.
 * onCreate copies the model's values into the inputs and registers listeners that keep the
 * characterEncoding and autoReconnect fields in step with the radio group and checkbox. The test
 * button checks the inputs, builds a JDBC URL and calls DBUtil.testConnection on a background
 * thread, then reports the result on the UI thread. The connect button checks the same inputs,
 * writes them back into the model, saves it through RealmHelper, broadcasts it locally and closes
 * the dialog. Tapping the tips text shows a help message about the URL format.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import java.util.concurrent.Callable;

public class DBEditDialog extends AlertDialog implements View.OnClickListener {


    Context mContext;

    TextView txt_tips;
    EditText et_name;
    EditText et_ip;
    EditText et_port;
    EditText et_user;
    EditText et_password;
    CheckBox cb_autoconnect;
    Button mBtnCancel;
    Button mBtnTest;
    Button mBtnConnect;

    RadioGroup rgzifu;
    RadioButton rb_gbk;
    RadioButton rb_utf;

    /**
     * Both buttons rebuild this from the inputs before use, so its starting value is never sent
     * anywhere.
     */
    private String url = "jdbc:mysql://";
    private String ip = "203.0.113.10";
    private String port = "203.0.113.10";
    private String dbname = "nf6";
    /**
     * Kept as strings because both are pasted directly into the URL query. onCreate and the
     * listeners overwrite them, and the defaults apply only when nothing changes them.
     */
    private String autoReconnect = "false";
    private String characterEncoding = "utf8";
    private String user = "root";
    private String password = "YOUR_PASSWORD";
    LoadingDialog loadingDialog;
    /**
     * The model being edited. The connect button changes this instance in place and then saves and
     * broadcasts it.
     */
    DbModel bean;


    public DBEditDialog(Context context, DbModel bean) {
        super(context);
        this.mContext = context;
        this.bean = bean;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editdbdialog);
        loadingDialog = new LoadingDialog(getContext());
        rgzifu = (RadioGroup) findViewById(R.id.rgzifu);
        rb_gbk = (RadioButton) findViewById(R.id.rb_gbk);
        rb_utf = (RadioButton) findViewById(R.id.rb_utf);

        // Only the exact value "utf8" selects UTF-8. Any other stored value, such as "gbk" or
        // "UTF8", checks the GBK button and sets the field to gbk. A null encoding would make
        // equals throw here.
        if (bean.getCharacterEncoding().equals("utf8")) {
            rb_utf.setChecked(true);
        } else {
            rb_gbk.setChecked(true);
            // The field already defaults to utf8, so it only needs setting in the GBK branch.
            characterEncoding = "gbk";
        }

        rgzifu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_utf) {
                    characterEncoding = "utf8";
                } else if (checkedId == R.id.rb_gbk) {
                    characterEncoding = "gbk";
                }
            }
        });

        cb_autoconnect = (CheckBox) findViewById(R.id.cb_autoconnect);

        // Same pattern as the encoding: only the exact string "true" turns auto-reconnect on, and
        // anything else leaves the field at its "false" default.
        if(bean.getAutoReconnect().equals("true")){
            cb_autoconnect.setChecked(true);
            autoReconnect = "true";
        }else{
            cb_autoconnect.setChecked(false);
        }

        cb_autoconnect.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    autoReconnect = "true";
                } else {
                    autoReconnect = "false";
                }
            }
        });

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

        // AlertDialog can carry this flag, which keeps the soft keyboard from showing. Clearing it
        // lets the keyboard appear for the EditText fields.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The back key and outside taps do not close the dialog, so only the cancel and connect
        // buttons dismiss it.
        setCancelable(false);

        txt_tips = (TextView) findViewById(R.id.txt_tips);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        txt_tips.setOnClickListener(this);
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
                dismiss();
                break;
            case R.id.btn_test:
                // The fields are checked in the order name, host, port, user, password. The first
                // empty one shows a toast and returns, leaving the stored fields and the model
                // unchanged. A non-empty password is required, so an account without a password
                // cannot be tested here.
                if (TextUtils.isEmpty(et_name.getText().toString())) {
                    Toast.makeText(mContext, "数据库名不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(et_ip.getText().toString())){
                    Toast.makeText(mContext, "主机不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(et_port.getText().toString())){
                    Toast.makeText(mContext, "端口不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(et_user.getText().toString())){
                    Toast.makeText(mContext, "用户名不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(et_password.getText().toString())){
                    Toast.makeText(mContext, "密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The text is copied into fields because the background Callable below reads url,
                // user and password from the dialog itself.
                dbname = et_name.getText().toString();
                ip = et_ip.getText().toString();
                port = et_port.getText().toString();
                user = et_user.getText().toString();
                password = et_password.getText().toString();

                loadingDialog.setLoadingText("测试连接中...");
                loadingDialog.show();
                url = "jdbc:mysql://"+ip+":"+port+"/"+dbname+"?useSSL=true&verifyServerCertificate=false&enabledTLSProtocols=TLSv1.2,TLSv1.3&autoReconnect="+autoReconnect+"&characterEncoding="+characterEncoding;
                System.out.println("url="+url);
                // The connection attempt is network I/O, so it runs on a Bolts background thread
                // and not on Android's main thread.
                Task.callInBackground(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // testConnection returns "1" on success and the exception message on any
                        // failure.
                        String result = DBUtil.testConnection(url, user, password);
                        return result;
                    }
                }).continueWith(new Continuation<String, Object>() {
                    // The continuation runs on Task.UI_THREAD_EXECUTOR, so dismissing the loading
                    // dialog and showing new dialogs happens on the main thread.
                    @Override
                    public Object then(Task<String> task) throws Exception {
                        loadingDialog.dismissLoadingDialog();
                        // If the result is null or empty, for example a failure whose exception
                        // had no message, only the loading dialog closes and no result dialog
                        // appears.
                        if(task!=null){
                            if(!TextUtils.isEmpty(task.getResult())){
                                // "1" is the success marker from testConnection. Any other
                                // non-empty text is treated as the error message and shown after
                                // the hint.
                                if(task.getResult().equals("1")){
                                    new AlertDialog.Builder(getContext()).setMessage("测试连接成功！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                                }else{
                                    new AlertDialog.Builder(getContext()).setTitle("连接失败").setMessage("请确保表名、主机、用户、密码是否正确\n"+task.getResult()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                                }
                            }
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);

                break;
            // Unlike the test button, this saves the settings as typed without trying to connect
            // first.
            case R.id.btn_connect:
                if (TextUtils.isEmpty(et_name.getText().toString())) {
                    Toast.makeText(mContext, "数据库名不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(et_ip.getText().toString())){
                    Toast.makeText(mContext, "主机不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(et_port.getText().toString())){
                    Toast.makeText(mContext, "端口不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(et_user.getText().toString())){
                    Toast.makeText(mContext, "用户名不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(et_password.getText().toString())){
                    Toast.makeText(mContext, "密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                dbname = et_name.getText().toString();
                ip = et_ip.getText().toString();
                port = et_port.getText().toString();
                user = et_user.getText().toString();
                password = et_password.getText().toString();
                url = "jdbc:mysql://"+ip+":"+port+"/"+dbname+"?useSSL=true&verifyServerCertificate=false&enabledTLSProtocols=TLSv1.2,TLSv1.3&autoReconnect="+autoReconnect+"&characterEncoding="+characterEncoding;
                System.out.println("url="+url);

                // The model is updated in place before saving, so the same instance carries the
                // new values, including the rebuilt URL, into the broadcast.
                bean.setDbname(dbname);
                bean.setIp(ip);
                bean.setPort(port);
                bean.setUser(user);
                bean.setPassword(password);
                bean.setAutoReconnect(autoReconnect);
                bean.setCharacterEncoding(characterEncoding);
                bean.setUrl(url);
                // The edited model is saved through the shared RealmHelper instance before any
                // listener is told about it.
                RealmHelper.getInstance().updateDbModel(bean);

                Intent mIntent = new Intent();
                // Receivers must register for this exact action string through
                // LocalBroadcastManager to see the edited model, which travels under the "DbModel"
                // extra key.
                mIntent.setAction("REFRESHMENULIST");
                mIntent.putExtra("DbModel", bean);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(mIntent);

                // The dialog closes only after the save and the broadcast, so a validation failure
                // above keeps it open with the user's input.
                dismiss();

                break;
            case R.id.txt_tips:
                new AlertDialog.Builder(getContext()).setMessage("mysql JDBC格式如下：jdbc:mysql://[host:port]/[database]" +
                        "\n数据库表名(database)请注意是要填写正确是你在服务器MySQL里创建数据库的名字,不要随便填写." +
                        "\n本地测试可以在电脑上启动mysql，host输入localhost或者127.0.0.1，保持手机跟电脑同一wifi网络下。远程连接数据库需要填写远程IP，服务器的mysql的账户要先设置允许远程访问。" +
                        "\n您输入的账户信息只保存在手机本地,不会上传到我们的服务器.如不放心,可只做本地化测试.").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
                break;
        }
    }
}
