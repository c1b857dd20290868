/*
 * Lets the user edit one Collection's map, boss name, position and refresh minutes. onCreate
 * copies the current values into four inputs. Save checks them, writes them back onto the same
 * Collection object, stores it through RealmHelper and broadcasts REFRESHBOSSLIST so a boss list
 * can reload. Cancel only closes the dialog.
 */
package com.dorletec.mysql;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 编辑Boss的弹窗：地图、Boss名、位置、刷新分钟
 */
public class EditBossDialog extends AlertDialog implements View.OnClickListener {

    Context mContext;
    Collection collection;
    EditText et_map;
    EditText et_boss;
    EditText et_position;
    EditText et_minute;
    Button mBtnCancel;
    Button mBtnSave;

    /**
     * Keeps the passed Collection itself, so Save changes that object in place.
     */
    public EditBossDialog(Context context, Collection collection) {
        super(context);
        mContext = context;
        this.collection = collection;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.editbossdialog);
        et_map = (EditText) findViewById(R.id.et_map);
        et_boss = (EditText) findViewById(R.id.et_boss);
        et_position = (EditText) findViewById(R.id.et_position);
        et_minute = (EditText) findViewById(R.id.et_minute);
        et_map.setText(collection.getMapName());
        et_boss.setText(collection.getBossName());
        et_position.setText(collection.getBosspostion());
        et_minute.setText(String.valueOf(collection.getRefreshMinute()));
        //让弹窗里的输入框可以弹出软键盘
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Back and outside taps no longer close the dialog; only the two buttons do.
        setCancelable(false);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);
        mBtnSave = (Button) findViewById(R.id.btn_save);
        mBtnSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_save:
                // Trimmed so an entry like " 15 " passes the digit check. Map and boss name are
                // not trimmed, so input made only of spaces counts as non-empty.
                String minute = et_minute.getText().toString().trim();
                if (TextUtils.isEmpty(et_map.getText().toString())) {
                    Toast.makeText(mContext, "地图不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(et_boss.getText().toString())) {
                    Toast.makeText(mContext, "Boss名不能为空", Toast.LENGTH_SHORT).show();
                } else if (!minute.matches("\\d{1,4}") || Integer.parseInt(minute) == 0) {
                    Toast.makeText(mContext, "刷新分钟须为正整数", Toast.LENGTH_SHORT).show();
                } else {
                    collection.setMapName(et_map.getText().toString());
                    collection.setBossName(et_boss.getText().toString());
                    collection.setBosspostion(et_position.getText().toString());
                    collection.setRefreshMinute(Integer.parseInt(minute));
                    // The fields are set before this call so the stored copy gets the new values,
                    // and the broadcast follows the save.
                    RealmHelper.getInstance().updateCollection(collection);
                    Intent intent = new Intent();
                    intent.setAction("REFRESHBOSSLIST");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    dismiss();
                }
                break;
            default:
                break;
        }
    }
}
