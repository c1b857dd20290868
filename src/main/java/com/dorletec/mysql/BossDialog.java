/*
 * Dialog that collects MySQL connection settings, builds a JDBC URL from them and passes it with
 * the user and password to DBUtil.testConnection on a background thread. The test button only
 * reports the outcome. On a result of "1", the connect button saves the settings as a DbModel
 * through RealmHelper, broadcasts REFRESHMENULIST with that model and closes the dialog. Any other
 * non-empty result opens a failure dialog. Its positive button can send the error text to a remote
 * check service and show the reply. The form values and the two listener-driven option strings are
 * instance fields that the click handlers write and the background callables and continuations
 * later read.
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

/**
 * 新增数据库的弹窗
 */
public class BossDialog extends AlertDialog implements View.OnClickListener{

    TextView txt_tips;
    Button mBtnCancel;
    Button mBtnConnect;
    Button mBtnTest;
    Context mContext;
    RadioGroup charsetRadioGroup;
    CheckBox cb_autoconnect;
    /**
     * Rebuilt from the form on every connect or test click before anything reads it.
     */
    private String url="jdbc:mysql://";
    /**
     * These defaults are replaced by the EditText contents in both click branches before any
     * connection attempt, so they never reach the URL or the saved model.
     */
    private String ip="203.0.113.10";
    private String port="203.0.113.10";
    private String dbname="nfuu";
    /**
     * Only the checkbox listener changes this, so if the box is never toggled the URL and saved
     * model carry "false".
     */
    private String autoReconnect="false";
    /**
     * Changed only by the radio group listener; it stays "utf8" unless the gbk button is picked.
     */
    private String characterEncoding="utf8";
    private String user="root";
    private String password="123";
    EditText et_ip;
    EditText et_port;
    EditText et_name;
    EditText et_user;
    EditText et_password;
    /**
     * Created in onCreate, so the click handlers depend on onCreate having run; every path below
     * shows and dismisses this single instance.
     */
    LoadingDialog loadingDialog;
    /**
     * The context is kept for toasts and local broadcasts issued from the click handlers.
     */
    public BossDialog(Context context)
    {
        super(context);
        mContext=context;

    }
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setContentView(R.layout.addboss);
        // One loading dialog is reused for the connection test and for the later error check, with
        // its text swapped before each show.
        loadingDialog=new LoadingDialog(getContext());
        charsetRadioGroup=(RadioGroup)findViewById(R.id.rgzifu);
        // Only rb_utf and rb_gbk are handled; any other checked id leaves the previous encoding in
        // place.
        charsetRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.rb_utf)
                {
                    characterEncoding="utf8";
                }else if (checkedId==R.id.rb_gbk)
                {
                    characterEncoding="gbk";
                }
            }
        });
        cb_autoconnect=(CheckBox)findViewById(R.id.cb_autoconnect);
        cb_autoconnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Stored as the strings "true" or "false" because the value is pasted directly
                // into the URL query and saved as text in the model.
                if (isChecked) {
                    autoReconnect="true";
                } else {
                    autoReconnect="false";
                }
            }
        });

        et_name=(EditText)findViewById(R.id.et_name);
        et_ip=(EditText)findViewById(R.id.et_ip);
        et_port=(EditText)findViewById(R.id.et_port);
        et_user=(EditText)findViewById(R.id.et_user);
        et_password=(EditText)findViewById(R.id.et_password);
        //让弹窗里的输入框可以弹出软键盘
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        //实现点击弹窗外区域，窗口不消失
        setCancelable(false);
        txt_tips=(TextView)findViewById(R.id.txt_tips);
        mBtnCancel=(Button)findViewById(R.id.btn_cancel);
        // Tapping the tips text opens PrivacyPolicyActivity instead of acting on the form.
        txt_tips.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mBtnConnect=(Button)findViewById(R.id.btn_connect);
        mBtnConnect.setOnClickListener(this);
        mBtnTest=(Button)findViewById(R.id.btn_test);
        mBtnTest.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        // All clickable views share this handler, so each branch is chosen by view id.
        switch (view.getId())
        {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.txt_tips:
                Intent intent=new Intent(getContext(),PrivacyPolicyActivity.class);
                // The activity receives "MySQL" under the "title" extra.
                intent.putExtra("title","MySQL");
                getContext().startActivity(intent);
                break;
            case R.id.btn_connect:
                // Fields are checked in the order name, host, port, user, password, and only the
                // first empty one is reported. TextUtils.isEmpty checks length only, so
                // whitespace-only input passes.
                if (TextUtils.isEmpty(et_name.getText().toString()))
                {
                    Toast.makeText(mContext,"数据库名不能为空",Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(et_ip.getText().toString()))
                {
                    Toast.makeText(mContext,"主机不能为空",Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(et_port.getText().toString()))
                {
                    Toast.makeText(mContext,"端口不能为空",Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(et_user.getText().toString()))
                {
                    Toast.makeText(mContext,"用户名不能为空",Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(et_password.getText().toString()))
                {
                    Toast.makeText(mContext,"密码不能为空",Toast.LENGTH_SHORT).show();
                }else
                {
                    // The background callable and continuation read these fields, not the
                    // EditTexts, so they see whatever the most recent click stored.
                    dbname=et_name.getText().toString();
                    ip=et_ip.getText().toString();
                    port=et_port.getText().toString();
                    user=et_user.getText().toString();
                    password=et_password.getText().toString();
                    loadingDialog.setLoadingText("创建连接中...");
                    loadingDialog.show();
                    url= "jdbc:mysql://" + ip + ":" + port + "/" + dbname + "?useUnicode=true&useSSL=true&verifyServerCertificate=false&enabledTLSProtocols=TLSv1.2,TLSv1.3&autoReconnect="+autoReconnect+"&characterEncoding="+characterEncoding;
                    System.out.println("url="+url);
                    // callInBackground keeps the connection attempt off the UI thread. Passing
                    // UI_THREAD_EXECUTOR to continueWith runs the result handling on the main
                    // thread, which the toasts and dialogs require.
                    Task.callInBackground(new Callable<String>(){
                        @Override
                        public String call() throws Exception {
                            // The string result is interpreted below: "1" means success, and any
                            // other non-empty text is treated as an error code.
                            return DBUtil.testConnection(url,user,password);
                        }
                    }).continueWith(new Continuation<String, Object>() {
                        @Override
                        public Object then(Task<String> task) throws Exception {
                            //Realm保存连接信息
                            loadingDialog.dismissLoadingDialog();
                            // A null or empty result, including the null that a task failed by an
                            // exception returns from getResult, closes the loading dialog and
                            // leaves the form open with no message.
                            if (task!=null&&!TextUtils.isEmpty(task.getResult()))
                            {
                                if (task.getResult().equals("1"))
                                {
                                    Toast.makeText(getContext(),"新建成功！",Toast.LENGTH_LONG).show();
                                    DbModel model=new DbModel();
                                    // The id comes from RealmHelper's getMaxId before insertion.
                                    model.setId(RealmHelper.getInstance().getMaxId());
                                    model.setDbname(dbname);
                                    model.setIp(ip);
                                    model.setPort(port);
                                    model.setUser(user);
                                    // The database type is fixed to "mysql" for every entry
                                    // created here.
                                    model.setDatabasetype("mysql");
                                    model.setPassword(password);
                                    model.setAutoReconnect(autoReconnect);
                                    model.setCharacterEncoding(characterEncoding);
                                    // The full URL is stored alongside its separate parts, so it
                                    // already contains the chosen reconnect and encoding options.
                                    model.setUrl(url);
                                    RealmHelper.getInstance().insertDbModel(model);
                                    //发送广播刷新菜单列表
                                    Intent intent=new Intent();
                                    // Receivers registered locally for REFRESHMENULIST get the new
                                    // model under the "DbModel" extra. LocalBroadcastManager
                                    // delivers it only within this app's process.
                                    intent.setAction("REFRESHMENULIST");
                                    intent.putExtra("DbModel",model);
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                    // Dismissed only after the save and broadcast, so a failed
                                    // connection keeps the entered values for another try.
                                    dismiss();
                                }else
                                {
                                    // The error text is shown as the message, and the positive
                                    // button offers a remote check of that text.
                                    new AlertDialog.Builder(getContext()).setTitle("连接失败").setMessage("错误代码：" + task.getResult()).setPositiveButton("智能检测错误", new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Three gates apply in order: the stored isLogin value
                                            // must be "1", Utils.isNotExpired must hold, and the
                                            // error text must be non-empty. Each failing gate
                                            // sends a different broadcast or toast instead of
                                            // making the request.
                                            if (new UserData(getContext()).getDate("isLogin","0").equals("1"))
                                            {
                                                if (Utils.isNotExpired(getContext()))
                                                {
                                                    // task here is the outer connection-test task
                                                    // captured by this listener, so its result is the
                                                    // error text shown in the dialog.
                                                    if (!TextUtils.isEmpty(task.getResult()))
                                                    {
                                                        loadingDialog.setLoadingText("检测中...");
                                                        loadingDialog.show();
                                                        Task.callInBackground(new Callable<String>(){
                                                            @Override
                                                            public String call() throws Exception {
                                                                try {
                                                                    // The query carries the app version, the stored
                                                                    // openId (falling back to "test"), the error text
                                                                    // and the SQL type. URLEncoder makes the driver
                                                                    // message usable as a query value; for example, a
                                                                    // space becomes + and a colon becomes %3A.
                                                                    return HttpToolkit.getResult("http://api.example/nfc/mysql/aimysqlcheck.php?version=" + Utils.getAppVersion(getContext()) + "&openid=" + new UserData(getContext()).getDate("openId","test") + "&hint=" + URLEncoder.encode(task.getResult(), "UTF-8") + "&sqltype=MySQL");
                                                                }catch (Exception e)
                                                                {
                                                                    // Any exception is turned into its message, which
                                                                    // then goes through the same display path as a
                                                                    // server reply. A null message is dropped by the
                                                                    // emptiness check below.
                                                                    return e.getMessage();
                                                                }
                                                            }
                                                        }).continueWith(new Continuation<String, Object>() {
                                                            @Override
                                                            public Object then(Task<String> task) throws Exception {
                                                                // This parameter shadows the outer task, so
                                                                // getResult here is the service reply, not the
                                                                // connection error.
                                                                loadingDialog.dismissLoadingDialog();
                                                                if (task!=null&&!TextUtils.isEmpty(task.getResult()))
                                                                {
                                                                    // Html.fromHtml parses the reply as HTML.
                                                                    // Concatenating it with a String calls toString, so
                                                                    // only its plain text reaches the message dialog.
                                                                    Utils.showMessageDialog(getContext(),"AI给出修改建议：\n" + Html.fromHtml(task.getResult()));
                                                                }
                                                                // Continuations here return null because nothing is
                                                                // chained after them.
                                                                return null;
                                                            }
                                                        },Task.UI_THREAD_EXECUTOR);
                                                    }else
                                                    {
                                                        Toast.makeText(getContext(),"没有错误提示",Toast.LENGTH_LONG).show();
                                                    }
                                                }else
                                                {
                                                    // 已过期，先去赞助，不然不能检测错误
                                                    Intent intent=new Intent();
                                                    // ZANZHU is sent locally for a receiver elsewhere in
                                                    // the app to handle.
                                                    intent.setAction("ZANZHU");
                                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                                }
                                            }else
                                            {
                                                // Reached when isLogin is not "1": the WXLOGIN
                                                // broadcast is sent and no check request is made.
                                                Intent intent=new Intent();
                                                intent.setAction("WXLOGIN");
                                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                            }
                                        }
                                    }).setNegativeButton("取消", new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Cancel only closes the failure dialog; the form
                                            // dialog stays open with its values.
                                            dialogInterface.dismiss();
                                        }
                                    }).create().show();
                                }
                            }
                            return null;
                        }
                    },Task.UI_THREAD_EXECUTOR);
                }
                break;
            // Uses the same validation, URL building and failure handling as btn_connect. A "1"
            // result only shows a confirmation: nothing is saved, no broadcast is sent and this
            // dialog stays open.
            case R.id.btn_test:
                if (TextUtils.isEmpty(et_name.getText().toString()))
                {
                    Toast.makeText(mContext,"数据库名不能为空",Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(et_ip.getText().toString()))
                {
                    Toast.makeText(mContext,"主机不能为空",Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(et_port.getText().toString()))
                {
                    Toast.makeText(mContext,"端口不能为空",Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(et_user.getText().toString()))
                {
                    Toast.makeText(mContext,"用户名不能为空",Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(et_password.getText().toString()))
                {
                    Toast.makeText(mContext,"密码不能为空",Toast.LENGTH_SHORT).show();
                }else
                {
                    dbname=et_name.getText().toString();
                    ip=et_ip.getText().toString();
                    port=et_port.getText().toString();
                    user=et_user.getText().toString();
                    password=et_password.getText().toString();
                    // Only the loading text differs from the connect branch before the background
                    // test starts.
                    loadingDialog.setLoadingText("测试连接中...");
                    loadingDialog.show();
                    url= "jdbc:mysql://" + ip + ":" + port + "/" + dbname + "?useUnicode=true&useSSL=true&verifyServerCertificate=false&enabledTLSProtocols=TLSv1.2,TLSv1.3&autoReconnect="+autoReconnect+"&characterEncoding="+characterEncoding;
                    System.out.println("url="+url);
                    Task.callInBackground(new Callable<String>(){
                        @Override
                        public String call() throws Exception {
                            return DBUtil.testConnection(url,user,password);
                        }
                    }).continueWith(new Continuation<String, Object>() {
                        @Override
                        public Object then(Task<String> task) throws Exception {
                            loadingDialog.dismissLoadingDialog();
                            if (task!=null&&!TextUtils.isEmpty(task.getResult()))
                            {
                                if (task.getResult().equals("1"))
                                {
                                    // The confirmation dialog's single button just dismisses it.
                                    new AlertDialog.Builder(getContext()).setMessage("测试连接成功！").setPositiveButton("确定", new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).create().show();
                                }else
                                {
                                    // Same failure dialog and check flow as in the connect branch,
                                    // reading the outer test task's error text.
                                    new AlertDialog.Builder(getContext()).setTitle("连接失败").setMessage("错误代码：" + task.getResult()).setPositiveButton("智能检测错误", new OnClickListener()
                                            {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (new UserData(getContext()).getDate("isLogin","0").equals("1"))
                                            {
                                                if (Utils.isNotExpired(getContext()))
                                                {
                                                    if (!TextUtils.isEmpty(task.getResult()))
                                                    {
                                                        loadingDialog.setLoadingText("检测中...");
                                                        loadingDialog.show();
                                                        Task.callInBackground(new Callable<String>(){
                                                            // Runs off the UI thread; exceptions from encoding
                                                            // or the request become the returned message.
                                                            @Override
                                                            public String call() throws Exception {
                                                                try {
                                                                    return HttpToolkit.getResult("http://api.example/nfc/mysql/aimysqlcheck.php?version=" + Utils.getAppVersion(getContext()) + "&openid=" + new UserData(getContext()).getDate("openId","test") + "&hint=" + URLEncoder.encode(task.getResult(), "UTF-8") + "&sqltype=MySQL");
                                                                }catch (Exception e)
                                                                {
                                                                    return e.getMessage();
                                                                }
                                                            }
                                                        }).continueWith(new Continuation<String, Object>() {
                                                            @Override
                                                            public Object then(Task<String> task) throws Exception {
                                                                // Hides the loading dialog before showing any reply;
                                                                // an empty reply shows nothing.
                                                                loadingDialog.dismissLoadingDialog();
                                                                if (task!=null&&!TextUtils.isEmpty(task.getResult()))
                                                                {
                                                                    Utils.showMessageDialog(getContext(),"AI给出修改建议：\n" + Html.fromHtml(task.getResult()));
                                                                }
                                                                return null;
                                                            }
                                                        },Task.UI_THREAD_EXECUTOR);
                                                    }else
                                                    {
                                                        Toast.makeText(getContext(),"没有错误提示",Toast.LENGTH_LONG).show();
                                                    }
                                                }else
                                                {
                                                    // 已过期，先去赞助，不然不能检测错误
                                                    Intent intent=new Intent();
                                                    intent.setAction("ZANZHU");
                                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                                }
                                            }else
                                            {
                                                Intent intent=new Intent();
                                                intent.setAction("WXLOGIN");
                                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                            }
                                        }
                                    }).setNegativeButton("取消", new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).create().show();
                                }
                            }
                            return null;
                        }
                    },Task.UI_THREAD_EXECUTOR);
                }
                break;
                // Clicks from any other view are ignored.
                default:
                    break;
        }
    }
}
