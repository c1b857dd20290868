/*
 * Downloads an update package from a URL while a progress dialog is shown, then hands the saved
 * file to the system installer. showNoticeDialog stores the title, URL and message, opens a
 * non-cancelable dialog and starts a background thread. That thread streams the file to disk and
 * reports through mHandler, which updates the bar on the main thread and calls installApk when the
 * download completes. The thread and the handler share the progress field, the cancelUpdate flag
 * and the save path. installApk rebuilds the file name from the URL the same way the thread does.
 */
package com.dorletec.mysql;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class UpdateManager
{
    private Context mContext;
    private TextView mTextView;
    private Dialog mDownloadDialog;
    /* 下载包安装路径 */
    private String mSavePath;

    /**
     * Written by the download thread before each DOWNLOAD message and read when the handler runs,
     * so the bar shows whatever value is current at that moment.
     */
    private int progress = 0;//进度条进度
    /**
     * Set by the dialog's cancel button on the main thread and checked by the download loop after
     * each write; volatile makes the change visible to that loop.
     */
    private volatile boolean cancelUpdate = false;//标记是否取消下载

    /**
     * Codes the download thread posts to mHandler: DOWNLOAD is sent once per chunk, while
     * DOWNLOAD_FINISH or DOWNLOAD_FAILED ends a run.
     */
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private static final int DOWNLOAD_FAILED = 3;
    HashMap<String,String> mHashMap;
    private ProgressBar mProgress;//更新进度条
    public AlertDialog.Builder builder;

    private String downloadurl="";
    private String title="";
    private String content="";

    public UpdateManager(Context context)
    {
        this.mContext = context;
    }

    /**
     * The three values must be stored before showDownloadDialog, because the thread started there
     * reads downloadurl right away.
     */
    public void showNoticeDialog(String title,String downloadurl,String content)
    {
        this.title=title;
        this.downloadurl = downloadurl;
        this.content = content;
        showDownloadDialog();
    }


    private void showDownloadDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(content);
        // Back presses and outside taps do not close it, so the cancel button, which also stops
        // the download, is the only way to close it early.
        builder.setCancelable(false);
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.softupdate_progress, null);
        mProgress = (ProgressBar)v.findViewById(R.id.update_progress);
        mTextView = (TextView)v.findViewById(R.id.textView1);
        builder.setView(v);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // Dismissing alone would leave the thread writing; the flag makes the loop exit at
                // its next check without sending DOWNLOAD_FINISH, so nothing gets installed.
                cancelUpdate = true;
            }
        });
        mDownloadDialog = builder.create();
        mDownloadDialog.show();
        // mProgress and mTextView are assigned above, before the thread starts, because the
        // handler writes to them as soon as the first chunk arrives.
        downloadApk();
    }


    private void downloadApk()
    {
        new downloadApkThread().start();
    }


    private class downloadApkThread extends Thread
    {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream ins = null;
            FileOutputStream fos = null;
            try
            {
                // Without mounted external storage the thread reports failure at once, even on
                // Android 7.0 and later, where the file would go to internal storage.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    // 7.0起经FileProvider安装，存到应用私有目录，其他应用无法替换；更早的安装器读不到私有目录
                    mSavePath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? mContext.getFilesDir() + "/download" : sdpath + "download";
                    System.out.println("path==="+mSavePath);

                    URL url = new URL(downloadurl);
                    conn = (HttpURLConnection)url.openConnection();
                    conn.connect();

                    int length = conn.getContentLength();
                    ins = conn.getInputStream();
                    File file = new File(mSavePath);
                    if (!file.exists())
                    {
                        // mkdir creates only the last folder; its parent, the app files directory
                        // or the storage root, already exists in both cases.
                        file.mkdir();
                    }


                    // The saved name is the text after the last slash of the URL, so a URL ending
                    // in "/app.apk" saves as app.apk; installApk derives the same name the same
                    // way.
                    String apkFile = downloadurl.substring(downloadurl.lastIndexOf("/")+1,downloadurl.length());
                    Log.e("alexlee", "app_name:"+apkFile );

                    File ApkFile = new File(mSavePath, apkFile);

                    fos = new FileOutputStream(ApkFile);
                    int count = 0;
                    byte buf[] = new byte[1024];

                    do
                    {
                        // read fills up to 1024 bytes and returns -1 at end of stream, and that
                        // return value is what ends the loop below.
                        int numread = ins.read(buf);
                        count += numread;
                        // Percentage of the reported content length; for example 512000 of 1024000
                        // bytes gives 0.5 × 100 = 50. The float division keeps the fraction, which
                        // integer division would cut to 0 before the multiply.
                        progress = (int) (((float)count / length) * 100);
                        //更新进度
                        mHandler.sendEmptyMessage(DOWNLOAD);
                        // End of stream is checked before the write, so every real chunk has
                        // already been written on an earlier pass.
                        if (numread <= 0)
                        {
                            //下载完成
                            mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        fos.write(buf, 0, numread);
                    }
                    while (!cancelUpdate);//点击取消就停止下载.
                }
                else
                {
                    mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
            }
            finally
            {
                // Streams and the connection are closed on every path, including cancel and
                // failure, before the dialog is dismissed.
                try { if (fos != null) fos.close(); } catch (IOException e) { }
                try { if (ins != null) ins.close(); } catch (IOException e) { }
                if (conn != null) conn.disconnect();
            }
            //取消下载对话框显示
            mDownloadDialog.dismiss();
        }

    }


    /**
     * The no-argument Handler binds to the looper of the thread that constructs UpdateManager;
     * constructing it on the main thread is what lets these cases touch the views.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case DOWNLOAD:
                    //设置进度条
                    mProgress.setProgress(progress);
                    // Shows text such as "50/%" next to the bar.
                    mTextView.setText(progress+"/%");

                    break;
                case DOWNLOAD_FINISH:
                    // From Android 8.0 the user must allow this app to install unknown apps;
                    // without that permission only a toast appears and the downloaded file is left
                    // where it is.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (mContext.getPackageManager().canRequestPackageInstalls()) {
                            installApk();
                        } else {
                            Toast.makeText(mContext,"应用缺少安装未知软件权限",Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        installApk();
                    }

                    break;
                case DOWNLOAD_FAILED:
                    Toast.makeText(mContext,"更新下载失败",Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Relies on mSavePath, which the download thread sets before it sends DOWNLOAD_FINISH, the
     * only message that leads here.
     */
    private void installApk()  {
        try {
            String apkFile = downloadurl.substring(downloadurl.lastIndexOf("/")+1,downloadurl.length());
            File ApkFile = new File(mSavePath, apkFile);
            // If the file is missing, nothing happens and no message is shown.
            if (ApkFile.exists()) {

                Intent UpdateIntent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK lets the installer start even when mContext is not an Activity.
                UpdateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    Uri contentUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".myfileprovider", ApkFile);
                    UpdateIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    UpdateIntent.setDataAndType(contentUri,"application/vnd.android.package-archive");
                }
                else
                {
                    UpdateIntent.setDataAndType(Uri.fromFile(ApkFile),"application/vnd.android.package-archive");
                }
                mContext.startActivity(UpdateIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
