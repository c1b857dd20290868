/*
 * Collects PostgreSQL connection details in a dialog, checks them on a background thread through
 * PostgreSQLDBUtil.testConnection, and then, on the UI thread, either reports the outcome or, for
 * the connect button, saves the details as a DbModel. The test and connect branches share the same
 * field validation, the same url build and the same failure dialog, and differ only in what a
 * result of "1" leads to. The views are bound in onCreate, so onClick relies on it having run. The
 * fields ip, port, dbname, user, password and url are shared state that every press rewrites and
 * that the background work reads. After a failure, an optional check posts the error text to a web
 * service and shows the advice it returns, but only when a stored login flag and an expiry check
 * both pass.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * The dialog is its own click listener, and every click on the tips text and the three buttons is
 * routed through the single onClick switch.
 */
public class PostgreSQLDialog extends AlertDialog implements View.OnClickListener{
    EditText et_name;
    EditText et_ip;
    EditText et_port;
    EditText et_user;
    EditText et_password;
    TextView txt_tips;

    Button mBtnCancel;
    Button mBtnConnect;
    Button mBtnTest;
    /**
     * Created once in onCreate and reused for the test, connect and error-check steps, with its
     * text changed before each show.
     */
    LoadingDialog loadingDialog;
    Context mContext;
    String connString="jdbc:postgresql://localhost:5432/database_name";//连接字段
    private String url = "jdbc:postgresql://";
    private String ip = "192.168.1.7";
    private String port = "5432";
    private String dbname = "test";
    /**
     * Neither this nor characterEncoding is changed anywhere in this class, so each saved DbModel
     * carries these two defaults, "false" and "utf8", unchanged.
     */
    private String autoReconnect = "false";
    private String characterEncoding = "utf8";
    private String user = "sa";
    private String password = "PASSWORD_PLACEHOLDER";
    /**
     * Keeps the constructor context for the toasts and broadcasts in the button branches, while
     * the nested dialogs use getContext().
     */
    public PostgreSQLDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.postgresqldialog);
        loadingDialog = new LoadingDialog(getContext());
        et_name = (EditText)this.findViewById(R.id.et_name);
        et_ip = (EditText)this.findViewById(R.id.et_ip);
        et_port = (EditText)this.findViewById(R.id.et_port);
        et_user = (EditText)this.findViewById(R.id.et_user);
        et_password = (EditText)this.findViewById(R.id.et_password);
        // AlertDialog sets FLAG_ALT_FOCUSABLE_IM by default, and that flag keeps the soft keyboard
        // from opening for EditTexts placed in a custom layout, so it is cleared here to let the
        // user type into the five fields.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // With cancelling turned off, back and outside taps do nothing; the dialog closes only
        // through the cancel button or a successful connect.
        this.setCancelable(false);
        txt_tips = (TextView)this.findViewById(R.id.txt_tips);
        mBtnCancel = (Button)this.findViewById(R.id.btn_cancel);
        txt_tips.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mBtnConnect = (Button)this.findViewById(R.id.btn_connect);
        mBtnConnect.setOnClickListener(this);
        mBtnTest = (Button)this.findViewById(R.id.btn_test);
        mBtnTest.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The branches for test and connect run the same validation and testConnection call; they
        // diverge only after a result of "1" comes back.
        switch (view.getId()){
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_test:
                // Fields are checked in a fixed order, name, host, port, user, password, and only
                // the first empty one is reported before returning. Whitespace-only input passes,
                // because TextUtils.isEmpty checks only null or zero length.
                if(TextUtils.isEmpty(et_name.getText().toString())){
                    Toast.makeText(mContext,"数据库名不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(et_ip.getText().toString())){
                    Toast.makeText(mContext,"主机不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(et_port.getText().toString())){
                    Toast.makeText(mContext,"端口不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(et_user.getText().toString())){
                    Toast.makeText(mContext,"用户名不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(et_password.getText().toString())){
                    Toast.makeText(mContext,"密码不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The validated values overwrite the default fields, so the background callable
                // and the success handler both read what the user typed.
                dbname = et_name.getText().toString();
                ip = et_ip.getText().toString();
                port = et_port.getText().toString();
                user = et_user.getText().toString();
                password = et_password.getText().toString();
                loadingDialog.setLoadingText("测试连接中...");
                loadingDialog.show();
                url = "jdbc:postgresql://" + ip+":"+port+"/"+ dbname;
                System.out.println("url="+url);
                // The callable reads the url, user and password fields at the moment it runs on
                // the background pool; it does not take a copy at submission time.
                Task.callInBackground(new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        return PostgreSQLDBUtil.testConnection(url,
                                user, password);
                    }
                }).continueWith(new Continuation<String, Object>() {
                    @Override
                    public Object then(Task<String> task) throws Exception {
                        // The continuation runs on Task.UI_THREAD_EXECUTOR, so it can close the
                        // loading dialog and build new dialogs directly. The loader is closed
                        // first, whatever the result.
                        loadingDialog.dismissLoadingDialog();
                        // A null or empty result shows nothing: the loader closes and the user
                        // sees no message.
                        if(null!=task&&!TextUtils.isEmpty(task.getResult())){
                            // testConnection signals success with the exact string "1"; any other
                            // non-empty string is treated as an error and shown as the error code.
                            if(task.getResult().equals("1")){
                                new AlertDialog.Builder(getContext())
                                        .setMessage("测试连接成功！")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                            }
                            else {
                                new AlertDialog.Builder(getContext())
                                        .setTitle("连接失败")
                                        .setMessage("错误代码："+task.getResult())
                                        .setPositiveButton("智能检测错误", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // This local UserData shadows the user name field;
                                                // it is used only to read the stored flags.
                                                UserData user = new UserData(getContext());
                                                String isLogin;
                                                isLogin = user.getDate("isLogin","0");
                                                // Three gates in order: without a stored login flag
                                                // of "1" a WXLOGIN broadcast is sent; if
                                                // Utils.isNotExpired fails a ZANZHU broadcast is
                                                // sent; only when both pass does the web request
                                                // run. Handling of these two broadcasts lies outside
                                                // this class.
                                                if(isLogin.equals("1")){
                                                    if(Utils.isNotExpired(getContext())){
                                                        if (!TextUtils.isEmpty(task.getResult())) {
                                                            loadingDialog.setLoadingText("检测中...");
                                                            loadingDialog.show();
                                                            // Inside this callable, task still refers to the
                                                            // testConnection task from the outer continuation,
                                                            // so its error text is the one sent as the hint.
                                                            Task.callInBackground(new Callable<String>() {
                                                                @Override
                                                                public String call() throws Exception {
                                                                    try {
                                                                        // The connection error text is sent, URL-encoded, as the hint
                                                                        // parameter, and the openid falls back to "test"
                                                                        // when none is stored.
                                                                        String aiResult = HttpToolkit.getResult("http://vendor.example/nfc/mysql/aimysqlcheck.php?version=" + Utils.getAppVersion(getContext()) + "&openid=" + new UserData(getContext()).getDate("openId", "test") + "&hint=" + URLEncoder.encode(task.getResult(), "UTF-8") + "&sqltype=PostgreSQL");
                                                                        return aiResult;
                                                                    }catch (Exception e){
                                                                        // Any failure of the request or the encoding becomes
                                                                        // its exception message, which the next step then
                                                                        // shows as if it were advice. A null message counts
                                                                        // as empty and shows nothing.
                                                                        return e.getMessage();
                                                                    }
                                                                }
                                                            }).continueWith(new Continuation<String, Object>() {
                                                                @Override
                                                                public Object then(Task<String> task) throws Exception {
                                                                    // Here the parameter task is the web request's task
                                                                    // and shadows the outer one.
                                                                    loadingDialog.dismissLoadingDialog();
                                                                    if (null != task && !TextUtils.isEmpty(task.getResult())) {
                                                                        // The reply is parsed as HTML, and joining the
                                                                        // result with a String calls toString on it, so
                                                                        // markup tags are dropped and only the plain text
                                                                        // reaches the message dialog.
                                                                        Utils.showMessageDialog(getContext(), "AI给出修改建议：\n" + Html.fromHtml(task.getResult()));
                                                                    }
                                                                    return null;
                                                                }
                                                            }, Task.UI_THREAD_EXECUTOR);
                                                        } else {
                                                            Toast.makeText(getContext(), "没有错误提示", Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                    else {
                                                        Intent intent = new Intent();
                                                        intent.setAction("ZANZHU");
                                                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                                    }
                                                }
                                                else {
                                                    Intent intent = new Intent();
                                                    intent.setAction("WXLOGIN");
                                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                                }
                                            }
                                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                            }
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);

                break;
            // Same validation, url build and testConnection call as the test branch, but a result
            // of "1" saves the connection and closes this dialog.
            case R.id.btn_connect:
                if(TextUtils.isEmpty(et_name.getText().toString())){
                    Toast.makeText(mContext,"数据库名不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(et_ip.getText().toString())){
                    Toast.makeText(mContext,"主机不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(et_port.getText().toString())){
                    Toast.makeText(mContext,"端口不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(et_user.getText().toString())){
                    Toast.makeText(mContext,"用户名不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(et_password.getText().toString())){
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
                url = "jdbc:postgresql://" + ip+":"+port+"/"+ dbname;
                System.out.println("url="+url);
                // As in the test branch, the callable reads the shared fields when it runs, so
                // they hold the values validated just above.
                Task.callInBackground(new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        return PostgreSQLDBUtil.testConnection(url,
                                user, password);
                    }
                }).continueWith(new Continuation<String, Object>() {
                    @Override
                    public Object then(Task<String> task) throws Exception {
                        loadingDialog.dismissLoadingDialog();
                        if(null!=task&&!TextUtils.isEmpty(task.getResult())){
                            // The save happens only on an exact "1"; any other result leaves
                            // storage unchanged and opens the failure dialog below.
                            if(task.getResult().equals("1")){
                                Toast.makeText(getContext(),"新建成功！",Toast.LENGTH_LONG).show();
                                final DbModel dbModel = new DbModel();
                                // The id comes from RealmHelper.getMaxId() at save time; how it
                                // relates to existing ids depends on that method.
                                dbModel.setId(RealmHelper.getInstance().getMaxId());
                                dbModel.setDbname(dbname);
                                dbModel.setIp(ip);
                                dbModel.setPort(port);
                                dbModel.setUser(user);
                                // The type is fixed to "postgresql" for every connection this
                                // dialog saves.
                                dbModel.setDatabasetype("postgresql");
                                dbModel.setPassword(password);
                                dbModel.setAutoReconnect(autoReconnect);
                                dbModel.setCharacterEncoding(characterEncoding);
                                dbModel.setUrl(url);
                                // The insert comes before the broadcast, so the same dbModel
                                // object that is stored is also attached to the REFRESHMENULIST
                                // intent.
                                RealmHelper.getInstance().insertDbModel(dbModel);
                                Intent intent = new Intent();
                                intent.setAction("REFRESHMENULIST");
                                intent.putExtra("DbModel",dbModel);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                // Closing here happens only after the save and broadcast, leaving
                                // nothing of the dialog on screen once the new entry is announced.
                                dismiss();
                            }
                            else {
                                // This failure dialog matches the one in the test branch and goes
                                // through the same login and expiry gates before it sends the web
                                // request.
                                new AlertDialog.Builder(getContext())
                                        .setTitle("连接失败")
                                        .setMessage("错误代码："+task.getResult())
                                        .setPositiveButton("智能检测错误", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                UserData user = new UserData(getContext());
                                                String isLogin;
                                                isLogin = user.getDate("isLogin","0");
                                                if(isLogin.equals("1")){
                                                    if(Utils.isNotExpired(getContext())){
                                                        if (!TextUtils.isEmpty(task.getResult())) {
                                                            loadingDialog.setLoadingText("检测中...");
                                                            loadingDialog.show();
                                                            Task.callInBackground(new Callable<String>() {
                                                                @Override
                                                                public String call() throws Exception {
                                                                    try {
                                                                        // This is the same request as in the test branch,
                                                                        // with the openid default and the URL-encoded error
                                                                        // text as the hint.
                                                                        String aiResult = HttpToolkit.getResult("http://vendor.example/nfc/mysql/aimysqlcheck.php?version=" + Utils.getAppVersion(getContext()) + "&openid=" + new UserData(getContext()).getDate("openId", "test") + "&hint=" + URLEncoder.encode(task.getResult(), "UTF-8") + "&sqltype=PostgreSQL");
                                                                        return aiResult;
                                                                    }catch (Exception e){
                                                                        return e.getMessage();
                                                                    }
                                                                }
                                                            }).continueWith(new Continuation<String, Object>() {
                                                                @Override
                                                                public Object then(Task<String> task) throws Exception {
                                                                    loadingDialog.dismissLoadingDialog();
                                                                    if (null != task && !TextUtils.isEmpty(task.getResult())) {
                                                                        Utils.showMessageDialog(getContext(), "AI给出修改建议：\n" + Html.fromHtml(task.getResult()));
                                                                    }
                                                                    return null;
                                                                }
                                                            }, Task.UI_THREAD_EXECUTOR);
                                                        } else {
                                                            Toast.makeText(getContext(), "没有错误提示", Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                    else {
                                                        Intent intent = new Intent();
                                                        intent.setAction("ZANZHU");
                                                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                                    }
                                                }
                                                else {
                                                    Intent intent = new Intent();
                                                    intent.setAction("WXLOGIN");
                                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                                }
                                            }
                                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();

                            }
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);

                break;
            // Tapping the tips text opens PrivacyPolicyActivity with the title "PostgreSQL", which
            // that activity maps to its bundled PostgreSQL help page.
            case R.id.txt_tips:
                Intent intentBrowser = new Intent(getContext(),
                        PrivacyPolicyActivity.class);
                intentBrowser.putExtra("title","PostgreSQL");
                getContext().startActivity(intentBrowser);
                break;
        }
    }
}
