/*
 * Collects SQL Server connection settings in a dialog that cannot be cancelled, and tries a
 * connection on a background thread before it either reports the outcome or saves the settings.
 * The test and connect buttons both copy the edit texts into the instance fields and build the
 * jTDS url from them. The background callable and the UI-thread continuation then read those same
 * fields, so the fields must be set before the task starts. When a test or connect fails, the user
 * can start an error check; depending on stored login and expiry state, it either sends the error
 * text to a web service or broadcasts a local intent. A successful connect stores a new record and
 * broadcasts it.
 */
package com.dorletec.mysql;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

public class SQLServerDialog extends AlertDialog implements View.OnClickListener {
    EditText et_name,et_ip,et_port,et_user,et_password;
    CheckBox cb_autoconnect;
    Button mBtnCancel, mBtnConnect, mBtnTest;
    TextView txt_tips;
    Context mContext;
    /**
     * Only a prefix until a button press rebuilds it from ip, port and dbname just before each
     * connection attempt.
     */
    private String url = "jdbc:jtds:sqlserver://";
    /**
     * The defaults of these connection fields are replaced by the edit text contents once
     * validation passes, and the saved record uses those replaced values.
     */
    private String ip = "192.168.1.7";
    private String port = "1433";

    private String dbname = "test";
    /**
     * Kept as the string "true" or "false" because it is copied straight onto the saved record;
     * the checkbox listener toggles it.
     */
    private String autoReconnect = "false";
    /**
     * The radio group assigns only "utf8" or "gbk". The value is saved with the record but never
     * put into the url.
     */
    private String characterEncoding = "utf8";
    private String user = "sa";
    private String password = "password_placeholder";
    RadioGroup charsetGroup;
    /**
     * One spinner is shared by the test, connect and error-check tasks; each continuation
     * dismisses it before showing any result.
     */
    LoadingDialog loadingDialog;
    /**
     * mContext keeps the caller's context for toasts and for the broadcast sent after a save.
     */
    public SQLServerDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first, or every findViewById below returns null.
        setContentView(R.layout.sqlserverdialog);
        loadingDialog = new LoadingDialog(getContext());
        charsetGroup = (RadioGroup) findViewById(R.id.rgzifu);
        // Only the two known button ids change the encoding; any other id keeps the last value, so
        // it stays utf8 until a choice is made.
        charsetGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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
        cb_autoconnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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
        et_ip = (EditText) findViewById(R.id.et_ip);
        et_port = (EditText) findViewById(R.id.et_port);
        et_user = (EditText) findViewById(R.id.et_user);
        et_password = (EditText) findViewById(R.id.et_password);
        // An AlertDialog normally keeps the soft keyboard from opening; clearing this flag lets
        // the edit texts receive typed input.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Back presses and outside taps cannot close the dialog; only the cancel button or a
        // successful connect dismisses it.
        setCancelable(false);
        txt_tips = (TextView) findViewById(R.id.txt_tips);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        // The tips text acts as a link that opens the policy screen.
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
            // Test path: validate the fields, then connect once without saving anything.
            case R.id.btn_test:
                // Checks run in field order and stop at the first empty field with its own toast;
                // whitespace-only text passes, since isEmpty tests only the length.
                if (TextUtils.isEmpty(et_name.getText().toString())){
                    Toast.makeText(mContext,"数据库名不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_ip.getText().toString())){
                    Toast.makeText(mContext,"主机不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_port.getText().toString())){
                    Toast.makeText(mContext,"端口不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_user.getText().toString())){
                    Toast.makeText(mContext,"用户名不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_password.getText().toString())){
                    Toast.makeText(mContext,"密码不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Copied into fields so the background callable and the later continuation read
                // the same values that were validated.
                dbname = et_name.getText().toString();
                ip = et_ip.getText().toString();
                port = et_port.getText().toString();
                user = et_user.getText().toString();
                password = et_password.getText().toString();
                loadingDialog.setLoadingText("测试连接中...");
                loadingDialog.show();
                url = "jdbc:jtds:sqlserver://"+ip+":"+port+";databaseName="+dbname;
                System.out.println("url="+url);
                // The connection attempt runs off the main thread; UI_THREAD_EXECUTOR on
                // continueWith brings the result back to the main thread, where the spinner and
                // dialogs may be touched.
                Task.callInBackground(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return SqlserverDBUtil.testConnection(url, user, password);
                    }
                }).continueWith(new Continuation<String, Object>() {

                    @Override
                    public Object then(Task<String> task) throws Exception {
                        loadingDialog.dismissLoadingDialog();
                        // A result of "1" means success, and any other non-empty string is shown
                        // as the error code; a null or empty result only closes the spinner.
                        if (task != null && !TextUtils.isEmpty(task.getResult())){
                            if (task.getResult().equals("1")) {
                                new AlertDialog.Builder(getContext())
                                        .setMessage("测试连接成功！")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create()
                                        .show();
                            }else {
                                new AlertDialog.Builder(getContext())
                                        .setTitle("连接失败")
                                        .setMessage("错误代码：" + task.getResult())
                                        .setPositiveButton("智能检测错误", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The check is gated in steps: without the isLogin
                                                // flag "1" a WXLOGIN broadcast is sent, a logged-in
                                                // user who fails isNotExpired gets a ZANZHU
                                                // broadcast, and only the remaining users reach the
                                                // web query.
                                                if (new UserData(getContext()).getDate("isLogin", "0").equals("1")) {
                                                    if (Utils.isNotExpired(getContext())) {
                                                        if (!TextUtils.isEmpty(task.getResult())) {
                                                            loadingDialog.setLoadingText("检测中...");
                                                            loadingDialog.show();
                                                            Task.callInBackground(new Callable<String>() {
                                                                @Override
                                                                public String call() throws Exception {
                                                                    try {
                                                                        // This local url shadows the field, so the JDBC url
                                                                        // stored on the dialog is not changed. The error
                                                                        // string is appended, URL-encoded, as the hint parameter.
                                                                        String url = "http://service.example/nfc/mysql/aimysqlcheck.php?version="
                                                                                + Utils.getAppVersion(getContext())
                                                                                + "&openid=" + new UserData(getContext()).getDate("openId", "test")
                                                                        + "&hint=" + URLEncoder.encode(task.getResult(), "UTF-8")
                                                                                +"&sqltype=SQLServer";
                                                                        // Any exception in building the query or in the
                                                                        // request is caught and its message returned, so the
                                                                        // continuation displays that message in the same
                                                                        // dialog.
                                                                        return HttpToolkit.getResult(url);
                                                                    } catch (Exception e) {
                                                                        return e.getMessage();
                                                                    }
                                                                }
                                                            }).continueWith(new Continuation<String, Object>() {
                                                                @Override
                                                                public Object then(Task<String> task1) throws Exception {
                                                                    loadingDialog.dismissLoadingDialog();
                                                                    // The reply is parsed as HTML before display, so
                                                                    // markup from the service is rendered rather than
                                                                    // shown as text; an empty reply only closes the
                                                                    // spinner.
                                                                    if (task1 != null && !TextUtils.isEmpty(task1.getResult())) {
                                                                        Utils.showMessageDialog(getContext(), "AI给出修改建议：\n" + Html.fromHtml(task1.getResult()));
                                                                    }
                                                                    return null;
                                                                }
                                                            }, Task.UI_THREAD_EXECUTOR);
                                                        } else {
                                                            Toast.makeText(getContext(), "没有错误提示", Toast.LENGTH_LONG).show();
                                                        }
                                                    } else {
                                                        Intent intent = new Intent();
                                                        intent.setAction("ZANZHU");
                                                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                                    }
                                                } else {
                                                    Intent intent = new Intent();
                                                    intent.setAction("WXLOGIN");
                                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                                }
                                            }
                                        })
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        }
                        return null;
                    }
                },Task.UI_THREAD_EXECUTOR);
                break;
            // Connect path: the same validation and connection test as the test path, but on
            // success the connection is saved.
            case R.id.btn_connect:

                if (TextUtils.isEmpty(et_name.getText().toString())){
                    Toast.makeText(mContext,"数据库名不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_ip.getText().toString())){
                    Toast.makeText(mContext,"主机不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_port.getText().toString())){
                    Toast.makeText(mContext,"端口不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_user.getText().toString())){
                    Toast.makeText(mContext,"用户名不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_password.getText().toString())){
                    Toast.makeText(mContext,"密码不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                dbname = et_name.getText().toString();
                ip = et_ip.getText().toString();
                port = et_port.getText().toString();
                user = et_user.getText().toString();
                password = et_password.getText().toString();
                loadingDialog.setLoadingText("创建连接中...");
                loadingDialog.show();
                url = "jdbc:jtds:sqlserver://"+ip+":"+port+";databaseName="+dbname;
                System.out.println("url="+url);
                Task.callInBackground(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return SqlserverDBUtil.testConnection(url, user, password);
                    }
                }).continueWith(new Continuation<String, Object>() {

                    @Override
                    public Object then(Task<String> task) throws Exception {
                        loadingDialog.dismissLoadingDialog();
                        if (task != null && !TextUtils.isEmpty(task.getResult())){
                            // The record is built from the fields that were just validated and
                            // tested, so its url matches the one that succeeded.
                            if (task.getResult().equals("1")) {
                                Toast.makeText(getContext(),"新建成功！",Toast.LENGTH_LONG).show();
                                DbModel dbModel = new DbModel();
                                dbModel.setId(RealmHelper.getInstance().getMaxId());
                                dbModel.setDbname(dbname);
                                dbModel.setIp(ip);
                                dbModel.setPort(port);
                                dbModel.setUser(user);
                                dbModel.setDatabasetype("sqlserver");
                                dbModel.setPassword(password);
                                dbModel.setAutoReconnect(autoReconnect);
                                dbModel.setCharacterEncoding(characterEncoding);
                                dbModel.setUrl(url);
                                RealmHelper.getInstance().insertDbModel(dbModel);
                                Intent intent = new Intent();
                                intent.setAction("REFRESHMENULIST");
                                // The whole record travels in the broadcast, which requires
                                // DbModel to be Parcelable or Serializable for putExtra to accept
                                // it.
                                intent.putExtra("DbModel",dbModel);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                // Only a successful connect closes the dialog; a failure leaves it
                                // open so the user can edit the fields and retry.
                                dismiss();
                            }else {
                                // Offers the same error dialog and gated check as the test path.
                                new AlertDialog.Builder(getContext())
                                        .setTitle("连接失败")
                                        .setMessage("错误代码：" + task.getResult())
                                        .setPositiveButton("智能检测错误", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (new UserData(getContext()).getDate("isLogin", "0").equals("1")) {
                                                    if (Utils.isNotExpired(getContext())) {
                                                        if (!TextUtils.isEmpty(task.getResult())) {
                                                            loadingDialog.setLoadingText("检测中...");
                                                            loadingDialog.show();
                                                            Task.callInBackground(new Callable<String>() {
                                                                @Override
                                                                public String call() throws Exception {
                                                                    try {
                                                                        String url = "http://service.example/nfc/mysql/aimysqlcheck.php?version="
                                                                                + Utils.getAppVersion(getContext())
                                                                                + "&openid=" + new UserData(getContext()).getDate("openId", "test")
                                                                                + "&hint=" + URLEncoder.encode(task.getResult(), "UTF-8")
                                                                        +"&sqltype=SQLServer";
                                                                        return HttpToolkit.getResult(url);
                                                                    } catch (Exception e) {
                                                                        return e.getMessage();
                                                                    }
                                                                }
                                                            }).continueWith(new Continuation<String, Object>() {
                                                                @Override
                                                                public Object then(Task<String> task1) throws Exception {
                                                                    loadingDialog.dismissLoadingDialog();
                                                                    if (task1 != null && !TextUtils.isEmpty(task1.getResult())) {
                                                                        Utils.showMessageDialog(getContext(), "AI给出修改建议：\n" + Html.fromHtml(task1.getResult()));
                                                                    }
                                                                    return null;
                                                                }
                                                            }, Task.UI_THREAD_EXECUTOR);
                                                        } else {
                                                            Toast.makeText(getContext(), "没有错误提示", Toast.LENGTH_LONG).show();
                                                        }
                                                    } else {
                                                        Intent intent = new Intent();
                                                        intent.setAction("ZANZHU");
                                                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                                    }
                                                } else {
                                                    Intent intent = new Intent();
                                                    intent.setAction("WXLOGIN");
                                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                                }
                                            }
                                        })
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .create()
                                        .show();

                            }
                        }
                        return null;
                    }
                },Task.UI_THREAD_EXECUTOR);
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.txt_tips:
                // Opens the policy screen with the title "SQLServer"; this dialog stays open
                // underneath.
                Intent intent = new Intent(getContext(),PrivacyPolicyActivity.class);
                intent.putExtra("title","SQLServer");
                getContext().startActivity(intent);
                break;
            default:
                break;
        }
    }
}
