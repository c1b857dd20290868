/*
 * Shows two stored preferences, the needmima flag and the page size, in a dialog that cannot be
 * cancelled, and saves each change as soon as it is made. The stored values from UserData check
 * the matching radio buttons before any listener is attached, so that pre-selection does not write
 * back to storage. Since every choice is saved when it is picked, the cancel and confirm buttons
 * both just close the dialog.
 */
package com.dorletec.mysql;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;

public class SettingDialog extends AlertDialog implements View.OnClickListener {
    Button mBtnCancel, mBtnConnect;
    RadioGroup rg,rg2;
    RadioButton rb_jizhu,rb_need;
    TextView tv_mulu;
    RadioButton rb1,rb3,rb5;
    Context mContext;
    UserData data;

    public SettingDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settingdialog);
        rg = (RadioGroup) findViewById(R.id.rg);
        rg2 = (RadioGroup) findViewById(R.id.rg2);
        rb_jizhu = (RadioButton) findViewById(R.id.rb_jizhu);
        rb_need = (RadioButton) findViewById(R.id.rb_need);
        tv_mulu = (TextView) findViewById(R.id.tv_mulu);
        // Shows the absolute path of the app's external files directory for reference only.
        File file = getContext().getExternalFilesDir("");
        String path = file.getAbsolutePath();
        tv_mulu.setText(path);
        rb1 = (RadioButton) findViewById(R.id.rb1);
        rb3 = (RadioButton) findViewById(R.id.rb3);
        rb5 = (RadioButton) findViewById(R.id.rb5);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        setCancelable(false);
        data = new UserData(mContext);
        // A missing value counts as "0"; any stored value other than "0" checks the second button.
        String jizhu = data.getDate("needmima","0");
        if (jizhu.equals("0")){
            rb_jizhu.setChecked(true);
        }else {
            rb_need.setChecked(true);
        }
        // A missing value defaults to 50. Only 50, 100 or 500 check a button, and any other stored
        // number leaves the group with none selected.
        int page = data.getInt("pagenum",50);
        if (page == 50){
            rb1.setChecked(true);
        }
        if (page == 100){
            rb3.setChecked(true);
        }
        if (page == 500){
            rb5.setChecked(true);
        }

        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);
        mBtnConnect = (Button) findViewById(R.id.btn_connect);
        mBtnConnect.setOnClickListener(this);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Writes "0" or "1" at once when the selection changes; an unknown id writes
                // nothing.
                switch (checkedId){
                    case R.id.rb_jizhu:
                        data.saveDate("needmima","0");
                        break;
                    case R.id.rb_need:
                        data.saveDate("needmima","1");
                        break;
                }
            }
        });
        rg2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each button maps to a fixed page size, for example the third one saves 500.
                switch (checkedId){
                    case R.id.rb1:
                        data.saveInt("pagenum",50);
                        break;
                    case R.id.rb3:
                        data.saveInt("pagenum",100);
                        break;
                    case R.id.rb5:
                        data.saveInt("pagenum",500);
                        break;
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            // Confirm only closes the dialog, since the choices were already saved when they were
            // made.
            case R.id.btn_connect:
                dismiss();
                break;
            default:
                break;
        }
    }
}
